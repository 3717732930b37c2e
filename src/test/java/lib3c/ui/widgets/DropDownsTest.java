/*
 * Tests the three popup selectors: lib3c_drop_down, lib3c_drop_days and lib3c_drop_time. Each test
 * clicks a selector to open its PopupWindow, digs into the popup's content views and acts on them,
 * then checks the listener's arguments, the selector's text and that the popup has closed. Before
 * each test, setUp gives a themed activity whose content is an empty FrameLayout that add fills.
 * The popup is taken from Robolectric's record of the latest popup shown, so it has to be fetched
 * right after the click that opens it.
 */
package lib3c.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lib3c.lib3c_strings;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DropDownsTest {
    private AppCompatActivity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        activity = themed_activity.create();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /**
     * Attaches the view to the activity's root at 400 px wide and wrap-content high, and returns
     * it typed as passed in, so a call can wrap the constructor.
     */
    private <T extends View> T add(T v) {
        root.addView(v, new FrameLayout.LayoutParams(400, FrameLayout.LayoutParams.WRAP_CONTENT));
        return v;
    }

    /**
     * Robolectric's application shadow keeps the most recently shown PopupWindow. Any popup opened
     * later replaces this result.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void dropDownPopupListsNamesAndIconsAndAPickSelects() {
        lib3c_drop_down dd = add(new lib3c_drop_down(activity));
        dd.setEntries(new String[] { "bar", "dot", "ring" });
        dd.setEntryIcons(new int[] { R.drawable.holo_plus, R.drawable.holo_minus, R.drawable.marker });
        final int[] picked = { -1 };
        dd.setOnItemSelectedListener((d, position) -> picked[0] = position);
        // Selecting index 1 makes the selector's text that entry's name.
        dd.setSelected(1);
        assertEquals("dot", dd.getText().toString());

        dd.performClick();
        PopupWindow pw = popup();
        assertTrue(pw.isShowing());
        // The popup content is a LinearLayout whose first child is the ListView of entries.
        ListView lv = (ListView) ((LinearLayout) pw.getContentView()).getChildAt(0);
        Adapter a = lv.getAdapter();
        assertEquals(3, a.getCount());
        // Row 2 is built through the adapter, so the name and icon can be checked without laying
        // out the list.
        View row = a.getView(2, null, lv);
        assertEquals("ring", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        ImageView icon = row.findViewById(R.id.img);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNotNull(icon.getDrawable());
        // the current choice is the marked row
        assertEquals(lib3c_settings.getBackColor(), ((android.graphics.drawable.ColorDrawable) a.getView(1, null, lv).getBackground()).getColor());

        // A click on position 2 with id 2 has to reach the listener, move the selection and text
        // to "ring", and dismiss the popup.
        lv.performItemClick(row, 2, 2);
        assertEquals(2, picked[0]);
        assertEquals(2, dd.getSelected());
        assertEquals("ring", dd.getText().toString());
        assertFalse(pw.isShowing());

        // text set from outside selects the matching entry; an index out of range clears
        dd.setText("bar");
        // The text "bar" matches entry 0.
        assertEquals(0, dd.getSelected());
        // With three entries, index 5 is past the end: the selection reads −1 and the text becomes
        // empty.
        dd.setSelected(5);
        assertEquals(-1, dd.getSelected());
        assertEquals("", dd.getText().toString());
    }

    @Test
    public void dropDaysTogglesRowsAndOkReportsTheMask() {
        lib3c_drop_days days = add(new lib3c_drop_days(activity));
        final int[] reported = { -1 };
        days.setOnOKListener((d, selected) -> reported[0] = selected);
        // Bit n of the mask stands for weekday n. 0b1010 sets bits 1 and 3, so the text joins
        // weekdays 1 and 3 with a comma and a space.
        days.setSelectedDays(0b1010);
        assertEquals(lib3c_strings.getWeekDay(1) + ", " + lib3c_strings.getWeekDay(3), days.getText().toString());

        days.performClick();
        PopupWindow pw = popup();
        LinearLayout content = (LinearLayout) pw.getContentView();
        ListView lv = (ListView) content.getChildAt(0);
        // Adapter row 0 is weekday 0, matching bit 0 of the mask. The row's first child is its
        // check box.
        LinearLayout monday = (LinearLayout) lv.getAdapter().getView(0, null, lv);
        lib3c_check_box box = (lib3c_check_box) monday.getChildAt(0);
        assertFalse(box.isChecked());
        // the box itself ignores touches; the row toggles it
        assertFalse(box.isClickable());
        monday.performClick();
        assertTrue(box.isChecked());

        ((LinearLayout) content.getChildAt(1)).getChildAt(0).performClick();
        // The OK button is the first child of the popup content's second child. Clicking it
        // reports the old mask with bit 0 added: 0b1010 | 0b0001 = 0b1011. It also closes the
        // popup and rewrites the text, which now starts with weekday 0.
        assertEquals(0b1011, reported[0]);
        assertFalse(pw.isShowing());
        assertTrue(days.getText().toString().startsWith(lib3c_strings.getWeekDay(0) + ", "));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void dropTimeShowsAmPmAndOkCommitsThePicker() {
        // Forces the 12-hour setting, so the shown time carries an AM/PM marker.
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "12");
        lib3c_drop_time time = add(new lib3c_drop_time(activity));
        // The deprecated Date constructor takes the year less 1900 and a zero-based month. Only
        // the hour 15 and the minute 5 matter here.
        Date when = new Date(2026 - 1900, 0, 1, 15, 5);
        final int[] reported = { -1, -1 };
        time.setOnTimeChanged((t, hour, minute) -> { reported[0] = hour; reported[1] = minute; });
        time.setCurrentTime(when);
        // 15:05 in 12-hour form is 03:05 PM. The pattern accepts the marker spellings that
        // different locale data produce.
        assertTrue(time.getText().toString().matches("03:05 (PM|pm|p\\.m\\.)"));

        time.performClick();
        PopupWindow pw = popup();
        TimePicker tp = pw.getContentView().findViewById(R.id.tp_time);
        // The picker opens on the selector's current hour, in 24-hour form.
        assertEquals(15, (int) tp.getCurrentHour());
        tp.setCurrentHour(7);
        tp.setCurrentMinute(30);
        // OK passes the picker's hour and minute to the listener, writes them back into the Date
        // and dismisses the popup.
        pw.getContentView().findViewById(R.id.button_ok).performClick();
        assertEquals(7, reported[0]);
        assertEquals(30, reported[1]);
        // the Date is changed in place
        assertEquals(7, when.getHours());
        // 7:30 in 12-hour form is 07:30 with an AM marker.
        assertTrue(time.getText().toString().matches("07:30 (AM|am|a\\.m\\.)"));
        assertFalse(pw.isShowing());
    }
}
