/*
 * Extends the library calendar view so every constructor runs init, which sets a themed background
 * and recolors the header, bars, pages and labels from the light or dark setting and the usage
 * color. init also puts a themed icon on the previous arrow and leaves the forward arrow empty.
 * The view registers itself for page changes in both directions, so each page turn runs onChange.
 * onChange shows or hides each arrow by comparing the current page with the bounds recorded by
 * setMinimumDate and setMaximumDate, so bounds must be set through these overrides for the arrows
 * to follow them.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.listeners.OnCalendarPageChangeListener;
import com.applandeo.materialcalendarview.utils.AppearanceUtils;
import com.applandeo.materialcalendarview.utils.CalendarProperties;

import java.util.Calendar;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_calendar extends CalendarView implements OnCalendarPageChangeListener {
    
    /**
     * Bounds kept only for onChange; each stays null until its setter runs.
     */
    private Calendar maxDate;
    private Calendar minDate;


    public lib3c_calendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public lib3c_calendar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected lib3c_calendar(Context context, CalendarProperties calendarProperties) {
        super(context, calendarProperties);
        init();
    }

    public void init() {
        // Background from the theme attribute
        int[] themeAttrs = new int[]{ R.attr.elevatedBackground };
        // Resolves the elevatedBackground attribute against the current theme; a missing attribute
        // gives resource id 0.
        TypedArray a = getContext().obtainStyledAttributes(themeAttrs);
        int resid1 = a.getResourceId(0, 0);
        a.recycle();
        setBackgroundResource(resid1);
        
        // Apply theme and usage colors to the calendar
        CalendarProperties properties = getCalendarProperties();
        if (properties != null) {
            // In the layout editor the settings are not read, and dark colors with a fixed usage
            // color are used instead.
            boolean light = !isInEditMode() && lib3c_settings.getLightTheme();
            int color = isInEditMode() ? 0xff33b5e5 : lib3c_settings.getUsageColor();
            properties.setHeaderColor(color & (light ? 0x80ffffff : 0xff888888));
            properties.setAbbreviationsBarColor(color & (light ? 0x40ffffff : 0xffaaaaaa));
            properties.setPagesColor(light ? 0xffffffff : 0xff000000);
            properties.setHeaderColor(light ? 0xffffffff : 0xff000000);
            properties.setPreviousButtonSrc(null);
            properties.setEventsEnabled(true);
            properties.setTodayLabelColor(color);
            properties.setDaysLabelsColor(light ? 0xff000000 : 0xffffffff);
            properties.setHeaderLabelColor(light ? 0xff000000 : 0xffffffff);
            properties.setAnotherMonthsDaysLabelsColor(0xff808080);
            properties.setAbbreviationsLabelsColor(light ? 0xff000000 : 0xffffffff);
            properties.setHighlightedDaysLabelsColor(color);

            // Pushes the property values set above onto the calendar's views, which are looked up
            // from the root view.
            AppearanceUtils.setHeaderColor(getRootView(), properties.getHeaderColor());
            AppearanceUtils.setHeaderVisibility(getRootView(), properties.getHeaderVisibility());
            AppearanceUtils.setAbbreviationsBarVisibility(getRootView(), properties.getAbbreviationsBarVisibility());
            AppearanceUtils.setNavigationVisibility(getRootView(), properties.getNavigationVisibility());
            AppearanceUtils.setHeaderLabelColor(getRootView(), properties.getHeaderLabelColor());
            AppearanceUtils.setAbbreviationsBarColor(getRootView(), properties.getAbbreviationsBarColor());
            AppearanceUtils.setAbbreviationsLabels(getRootView(), properties.getAbbreviationsLabelsColor(), properties.getFirstPageCalendarDate().getFirstDayOfWeek());
            AppearanceUtils.setPagesColor(getRootView(), properties.getPagesColor());
        }
        
        // Use themed icon for the previous arrow, and hide the next arrow
        mPreviousButton.setImageResource(lib3c_ui_utils.getResourceId(getContext(), R.attr.menu_previous));
        // Resource id 0 clears the image, so the forward arrow is blank until the first onChange
        // decides otherwise.
        mForwardButton.setImageResource(0);
        
        // Add a page change listener to hide arrows if at start/end
        this.setOnForwardPageChangeListener(this);
        // onChange is not run here, so the arrows keep this starting state until the first page
        // turn.
        this.setOnPreviousPageChangeListener(this);
    }

    @Override
    public void setMaximumDate(Calendar date) {
        // Stored so onChange can compare pages against it, and the superclass still receives the
        // same date.
        maxDate = date;
        super.setMaximumDate(date);
    }

    @Override
    public void setMinimumDate(Calendar date) {
        minDate = date;
        super.setMinimumDate(date);
    }
    
    @Override
    public void onChange() {
        // Calendar.before and Calendar.after return false for a null argument, so an unset bound
        // always leaves its arrow shown.
        Calendar today = getCurrentPageDate();
        // Hide previous arrow when the page is before the minimum date
        if (today.before(minDate))
            mPreviousButton.setImageResource(0);
        else
            mPreviousButton.setImageResource(lib3c_ui_utils.getResourceId(getContext(), R.attr.menu_previous));
        // Hide next arrow when the next page is after the maximum date
        today.add(Calendar.MONTH, 1);
        // The page date has just moved one month ahead: with a page date of 1 Feb and a maximum of
        // 15 Mar it is now 1 Mar, which is not after the maximum, so the arrow stays; from the 1
        // Mar page it becomes 1 Apr and the arrow is cleared.
        if (today.after(maxDate))
            mForwardButton.setImageResource(0);
        else
            mForwardButton.setImageResource(lib3c_ui_utils.getResourceId(getContext(), R.attr.menu_next));
    }
}
