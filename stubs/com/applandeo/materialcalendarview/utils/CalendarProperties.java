/*
 * Stand-in for the applandeo material-calendar-view CalendarProperties. The registry only serves
 * that library as a Kotlin rewrite whose CalendarView is final, which lib3c_calendar cannot extend;
 * this plain version holds only the settings lib3c_calendar reads and writes.
 */
package com.applandeo.materialcalendarview.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Calendar;

/**
 * Plain holder of the calendar's settings; its first-page date starts on day 1 of the current
 * month, and CalendarView moves it in place.
 */
public class CalendarProperties
{
    private int headerColor = 0xff228b22;
    private int headerLabelColor = 0xffffffff;
    private int abbreviationsBarColor = 0xffffffff;
    private int abbreviationsLabelsColor = 0xff000000;
    private int pagesColor = 0xffffffff;
    private int daysLabelsColor = 0xff000000;
    private int todayLabelColor = 0xff228b22;
    private int anotherMonthsDaysLabelsColor = 0xffa9a9a9;
    private int highlightedDaysLabelsColor = 0xff228b22;
    private Drawable previousButtonSrc;
    private boolean eventsEnabled;
    private final Calendar firstPageCalendarDate = Calendar.getInstance();

    public CalendarProperties()
    {
        firstPageCalendarDate.set(Calendar.DAY_OF_MONTH, 1);
    }

    public int getHeaderColor() { return headerColor; }
    public void setHeaderColor(int color) { headerColor = color; }
    /**
     * Visibilities here are fixed at VISIBLE, while the library lets the header, weekday bar and
     * navigation visibility be set.
     */
    public int getHeaderVisibility() { return View.VISIBLE; }
    public int getAbbreviationsBarVisibility() { return View.VISIBLE; }
    public int getNavigationVisibility() { return View.VISIBLE; }
    public int getHeaderLabelColor() { return headerLabelColor; }
    public void setHeaderLabelColor(int color) { headerLabelColor = color; }
    public int getAbbreviationsBarColor() { return abbreviationsBarColor; }
    public void setAbbreviationsBarColor(int color) { abbreviationsBarColor = color; }
    public int getAbbreviationsLabelsColor() { return abbreviationsLabelsColor; }
    public void setAbbreviationsLabelsColor(int color) { abbreviationsLabelsColor = color; }
    public int getPagesColor() { return pagesColor; }
    public void setPagesColor(int color) { pagesColor = color; }
    public int getDaysLabelsColor() { return daysLabelsColor; }
    public void setDaysLabelsColor(int color) { daysLabelsColor = color; }
    public int getTodayLabelColor() { return todayLabelColor; }
    public void setTodayLabelColor(int color) { todayLabelColor = color; }
    public int getAnotherMonthsDaysLabelsColor() { return anotherMonthsDaysLabelsColor; }
    public void setAnotherMonthsDaysLabelsColor(int color) { anotherMonthsDaysLabelsColor = color; }
    public int getHighlightedDaysLabelsColor() { return highlightedDaysLabelsColor; }
    public void setHighlightedDaysLabelsColor(int color) { highlightedDaysLabelsColor = color; }
    public Drawable getPreviousButtonSrc() { return previousButtonSrc; }
    public void setPreviousButtonSrc(Drawable drawable) { previousButtonSrc = drawable; }
    public boolean getEventsEnabled() { return eventsEnabled; }
    public void setEventsEnabled(boolean enabled) { eventsEnabled = enabled; }
    public Calendar getFirstPageCalendarDate() { return firstPageCalendarDate; }
}
