/*
 * Stand-in for the applandeo material-calendar-view listener of the same name. The registry only
 * serves that library as a Kotlin rewrite whose CalendarView is final, which lib3c_calendar cannot
 * extend; this plain version has only what lib3c_calendar uses.
 */
package com.applandeo.materialcalendarview.listeners;

public interface OnCalendarPageChangeListener
{
    void onChange();
}
