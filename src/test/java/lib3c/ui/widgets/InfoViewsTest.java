/*
 * Closes a lib3c_info_view and a lib3c_select_info_view and checks three things: each hides, each
 * records the choice under "info_view_show_" plus the resource name of its id, and a later banner
 * with the same id comes up with no children and no height. Before anything else, the static
 * settings store is closed and cleared by reflection, so preferences are read and written for the
 * current application. The preference is written off the main thread, so the test polls for it
 * before relying on it.
 */
package lib3c.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lib3c.lib3c_2;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InfoViewsTest {
    /**
     * Depth-first search that returns the first TextView at or below v, or null when there is
     * none.
     */
    private static TextView findText(View v) {
        if (v instanceof TextView) return (TextView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                TextView t = findText(vg.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void closedBannersSlideOutAndStayHidden() throws Exception {
        lib3c_2.setAppContext(RuntimeEnvironment.getApplication());
        // a store left open by an earlier test belongs to another app instance
        java.lang.reflect.Field store = lib3c_settings.class.getDeclaredField("sharedPrefs");
        store.setAccessible(true);
        // The store is a static field, so it can outlive one test. A non-null store is closed
        // before being cleared.
        if (store.get(null) != null) ((lib3c.settings.db.lib3c_shared_prefs) store.get(null)).close();
        store.set(null, null);
        AppCompatActivity activity = themed_activity.create();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // The preference key is built from the full resource name of tv_center, the id the banner
        // gets from its attributes.
        String name = activity.getResources().getResourceName(R.id.tv_center);

        // The attribute set gives the banner its id and its text as resource references, as an
        // inflated layout would.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, "@id/tv_center").addAttribute(android.R.attr.text, "@string/text_hide_item").build();
        lib3c_info_view info = new lib3c_info_view(activity, attrs);
        root.addView(info);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.text_hide_item), findText(info).getText().toString());
        // A positive height shows the banner was laid out open before it is closed.
        assertTrue(info.getHeight() > 0);

        // the close icon stores the choice and shrinks the banner away
        info.onClick(info);
        // Idling the main looper for a second of simulated time lets the shrinking run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the choice is written in the background
        for (int i = 0; i < 200 && lib3c_settings.getUIPrefs("info_view_show_" + name, true); i++)
            Thread.sleep(10);
        // After at most 200 polls 10 ms apart, about two seconds, the flag has to read false. True
        // is only the default returned while the key is absent.
        assertFalse(lib3c_settings.getUIPrefs("info_view_show_" + name, true));
        assertEquals(View.GONE, info.getVisibility());
        // inflated again it is empty and takes no room, whatever is asked of it
        lib3c_info_view again = new lib3c_info_view(activity, attrs);
        root.addView(again);
        again.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        // Having no children and no height means the new banner never built its content.
        assertEquals(0, again.getChildCount());
        assertEquals(0, again.getHeight());

        // the select banner works the same way
        AttributeSet sattrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, "@id/tv_left").build();
        lib3c_select_info_view select = new lib3c_select_info_view(activity, sattrs);
        root.addView(select);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, select.getVisibility());
        // The select banner's close control is the child with id img.
        select.findViewById(R.id.img).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, select.getVisibility());
        // Waits for the select banner's flag, keyed by tv_left's resource name, so the next
        // instance reads it as closed.
        for (int i = 0; i < 200 && lib3c_settings.getUIPrefs("info_view_show_" + activity.getResources().getResourceName(R.id.tv_left), true); i++)
            Thread.sleep(10);
        lib3c_select_info_view hidden = new lib3c_select_info_view(activity, sattrs);
        root.addView(hidden);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, hidden.getChildCount());
        assertEquals(0, hidden.getHeight());
    }
}
