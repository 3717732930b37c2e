/*
 * Stand-in for the applandeo material-calendar-view CalendarView. The registry only serves that
 * library as a Kotlin rewrite whose CalendarView is final, which lib3c_calendar cannot extend. This
 * plain version shows a month page (header with previous/next arrows, weekday bar, day grid) and
 * has only the members lib3c_calendar uses.
 */
package com.applandeo.materialcalendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applandeo.materialcalendarview.listeners.OnCalendarPageChangeListener;
import com.applandeo.materialcalendarview.utils.AppearanceUtils;
import com.applandeo.materialcalendarview.utils.CalendarProperties;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows one month as a fixed six-row grid under a header and weekday bar, refilled by showPage
 * from the first-page date in the properties, which the arrows shift by one month; unlike the
 * library's swipeable month pager, it has no swiping and no day selection.
 */
public class CalendarView extends LinearLayout
{
    protected ImageButton mPreviousButton;
    protected ImageButton mForwardButton;
    private final CalendarProperties properties;
    private TextView label;
    private LinearLayout pages;
    private Calendar minimumDate;
    private Calendar maximumDate;
    private OnCalendarPageChangeListener onForward;
    private OnCalendarPageChangeListener onPrevious;

    /**
     * Layout attributes reach only the LinearLayout here, so calendar attributes set in XML are
     * ignored, unlike the library's view, which reads them.
     */
    public CalendarView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        properties = new CalendarProperties();
        build();
    }

    protected CalendarView(Context context, CalendarProperties calendarProperties)
    {
        super(context);
        properties = calendarProperties;
        build();
    }

    private void build()
    {
        setOrientation(VERTICAL);
        Context context = getContext();

        LinearLayout header = new LinearLayout(context);
        header.setTag(AppearanceUtils.HEADER);
        header.setGravity(Gravity.CENTER_VERTICAL);
        mPreviousButton = new ImageButton(context);
        mPreviousButton.setTag(AppearanceUtils.PREVIOUS);
        mPreviousButton.setBackground(null);
        mPreviousButton.setOnClickListener(v -> changePage(-1, onPrevious));
        label = new TextView(context);
        label.setTag(AppearanceUtils.HEADER_LABEL);
        label.setGravity(Gravity.CENTER);
        mForwardButton = new ImageButton(context);
        mForwardButton.setTag(AppearanceUtils.FORWARD);
        mForwardButton.setBackground(null);
        mForwardButton.setOnClickListener(v -> changePage(1, onForward));
        header.addView(mPreviousButton);
        header.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(mForwardButton);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout bar = new LinearLayout(context);
        bar.setTag(AppearanceUtils.ABBREVIATIONS);
        for (int i = 0; i < 7; i++)
            bar.addView(cell(context), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        pages = new LinearLayout(context);
        pages.setOrientation(VERTICAL);
        pages.setTag(AppearanceUtils.PAGES);
        for (int week = 0; week < 6; week++)
        {
            LinearLayout row = new LinearLayout(context);
            for (int i = 0; i < 7; i++)
                row.addView(cell(context), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            pages.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        AppearanceUtils.setAbbreviationsLabels(this, properties.getAbbreviationsLabelsColor(), properties.getFirstPageCalendarDate().getFirstDayOfWeek());
        showPage();
    }

    private static TextView cell(Context context)
    {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        int padding = (int) (6 * context.getResources().getDisplayMetrics().density);
        tv.setPadding(0, padding, 0, padding);
        return tv;
    }

    /**
     * Only the arrows change pages here, so the listeners fire on clicks alone, whereas the
     * library also fires them on a swipe.
     */
    private void changePage(int months, OnCalendarPageChangeListener listener)
    {
        properties.getFirstPageCalendarDate().add(Calendar.MONTH, months);
        showPage();
        if (listener != null)
            listener.onChange();
    }

    /**
     * Shows the month of the current page: days of the other months and out of the minimum to
     * maximum range greyed, today highlighted.
     */
    private void showPage()
    {
        Calendar page = getCurrentPageDate();
        label.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(page.getTime()));
        Calendar day = (Calendar) page.clone();
        int offset = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        day.add(Calendar.DAY_OF_MONTH, -offset);
        Calendar today = Calendar.getInstance();
        for (int week = 0; week < 6; week++)
        {
            LinearLayout row = (LinearLayout) pages.getChildAt(week);
            for (int i = 0; i < 7; i++)
            {
                TextView tv = (TextView) row.getChildAt(i);
                tv.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                if (day.get(Calendar.MONTH) != page.get(Calendar.MONTH) || (minimumDate != null && day.before(minimumDate)) || (maximumDate != null && day.after(maximumDate)))
                    tv.setTextColor(properties.getAnotherMonthsDaysLabelsColor());
                else if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))
                    tv.setTextColor(properties.getTodayLabelColor());
                else
                    tv.setTextColor(properties.getDaysLabelsColor());
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Colours set after construction apply from the first display.
        showPage();
    }

    public CalendarProperties getCalendarProperties()
    {
        return properties;
    }

    public void setOnForwardPageChangeListener(OnCalendarPageChangeListener listener)
    {
        onForward = listener;
    }

    public void setOnPreviousPageChangeListener(OnCalendarPageChangeListener listener)
    {
        onPrevious = listener;
    }

    /**
     * A copy of the first day of the month shown.
     */
    public Calendar getCurrentPageDate()
    {
        return (Calendar) properties.getFirstPageCalendarDate().clone();
    }

    public void setMinimumDate(Calendar date)
    {
        minimumDate = date;
        showPage();
    }

    public void setMaximumDate(Calendar date)
    {
        maximumDate = date;
        showPage();
    }
}
