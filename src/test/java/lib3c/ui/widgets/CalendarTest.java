/*
 * Builds a themed lib3c_calendar and checks its starting colours. It then pages it with the
 * previous and next arrows and checks that each arrow loses its drawable once another step would
 * pass the minimum or maximum month. The arrows and the header label are found by the tags
 * AppearanceUtils gives them. The bounds are set before any click, because the arrow checks after
 * the clicks depend on them.
 */
package lib3c.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.applandeo.materialcalendarview.utils.AppearanceUtils;

import lib3c.settings.lib3c_settings;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CalendarTest {
    @Test
    public void arrowsHideBeyondTheMinimumAndMaximumMonths() {
        AppCompatActivity activity = themed_activity.create();
        lib3c_calendar cal = new lib3c_calendar(activity, (AttributeSet) null);
        ImageButton prev = cal.findViewWithTag(AppearanceUtils.PREVIOUS);
        ImageButton next = cal.findViewWithTag(AppearanceUtils.FORWARD);
        // themed: usage colour for today, the next arrow starts hidden
        assertEquals(lib3c_settings.getUsageColor(), cal.getCalendarProperties().getTodayLabelColor());
        // A hidden arrow shows up here as a null drawable on its ImageButton. Before any bounds
        // are set, the previous arrow already has a drawable.
        assertNull(next.getDrawable());
        assertNotNull(prev.getDrawable());
        // The header colour follows the light-theme setting: opaque white with a light theme,
        // opaque black otherwise.
        assertEquals(lib3c_settings.getLightTheme() ? 0xffffffff : 0xff000000, cal.getCalendarProperties().getHeaderColor());

        // The bounds lie one month either side of the current month, so from the starting page
        // exactly one step is allowed each way.
        Calendar min = Calendar.getInstance();
        min.add(Calendar.MONTH, -1);
        Calendar max = Calendar.getInstance();
        max.add(Calendar.MONTH, 1);
        cal.setMinimumDate(min);
        cal.setMaximumDate(max);
        // one month back: the page starts before the minimum, so no previous arrow; next is there
        prev.performClick();
        assertNull(prev.getDrawable());
        assertNotNull(next.getDrawable());
        // back to this month, then the next one: the month after it is past the maximum
        next.performClick();
        assertNotNull(prev.getDrawable());
        next.performClick();
        assertNull(next.getDrawable());
        // Trace of the clicks: start on the current month, back to month −1, forward to month 0,
        // forward to month +1. That last page is the month of max.
        Calendar page = cal.getCurrentPageDate();
        assertEquals(max.get(Calendar.MONTH), page.get(Calendar.MONTH));
        TextView label = cal.findViewWithTag(AppearanceUtils.HEADER_LABEL);
        // The header label stays visible through all the paging.
        assertEquals(View.VISIBLE, label.getVisibility());
    }
}
