/*
 * Stand-in for the applandeo material-calendar-view AppearanceUtils. The registry only serves that
 * library as a Kotlin rewrite whose CalendarView is final, which lib3c_calendar cannot extend; this
 * plain version colours and shows the parts of the stand-in CalendarView, found by their tags.
 */
package com.applandeo.materialcalendarview.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Each setter looks up one part of the calendar by its tag and changes it, doing nothing when the
 * root is null or no view carries that tag; the library finds these parts by view ID instead.
 */
public class AppearanceUtils
{
    public static final String HEADER = "calendarHeader";
    public static final String HEADER_LABEL = "currentDateLabel";
    public static final String PREVIOUS = "previousButton";
    public static final String FORWARD = "forwardButton";
    public static final String ABBREVIATIONS = "abbreviationsBar";
    public static final String PAGES = "calendarPages";

    private static View find(View root, String tag)
    {
        return root == null ? null : root.findViewWithTag(tag);
    }

    public static void setHeaderColor(View root, int color)
    {
        View v = find(root, HEADER);
        if (v != null) v.setBackgroundColor(color);
    }

    public static void setHeaderVisibility(View root, int visibility)
    {
        View v = find(root, HEADER);
        if (v != null) v.setVisibility(visibility);
    }

    public static void setNavigationVisibility(View root, int visibility)
    {
        for (String tag : new String[] { PREVIOUS, FORWARD })
        {
            View v = find(root, tag);
            if (v != null) v.setVisibility(visibility);
        }
    }

    public static void setHeaderLabelColor(View root, int color)
    {
        View v = find(root, HEADER_LABEL);
        if (v instanceof TextView) ((TextView) v).setTextColor(color);
    }

    public static void setAbbreviationsBarVisibility(View root, int visibility)
    {
        View v = find(root, ABBREVIATIONS);
        if (v != null) v.setVisibility(visibility);
    }

    public static void setAbbreviationsBarColor(View root, int color)
    {
        View v = find(root, ABBREVIATIONS);
        if (v != null) v.setBackgroundColor(color);
    }

    /**
     * Weekday initials in the bar, starting with the given first day of the week.
     */
    public static void setAbbreviationsLabels(View root, int color, int firstDayOfWeek)
    {
        View v = find(root, ABBREVIATIONS);
        if (!(v instanceof ViewGroup)) return;
        String[] names = new DateFormatSymbols().getShortWeekdays();
        ViewGroup bar = (ViewGroup) v;
        for (int i = 0; i < bar.getChildCount() && i < 7; i++)
        {
            TextView label = (TextView) bar.getChildAt(i);
            int day = (firstDayOfWeek - Calendar.SUNDAY + i) % 7 + Calendar.SUNDAY;
            label.setText(names[day].substring(0, 1));
            label.setTextColor(color);
        }
    }

    public static void setPagesColor(View root, int color)
    {
        View v = find(root, PAGES);
        if (v != null) v.setBackgroundColor(color);
    }
}
