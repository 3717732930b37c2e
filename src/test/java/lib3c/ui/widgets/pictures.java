/*
 * Creates each widget the way a caller would, fills it with sample data and adds it to a vertical
 * column inside a ScrollView. Each is then drawn into a bitmap in Robolectric's native graphics
 * mode and written as PNG. Widgets are added to the column before they are saved, so the looper
 * idle inside save lays them out at the column's width. Content views of popups are not in the
 * column and get measured by save itself. The last save draws the whole scroll view with every
 * widget in place.
 */
package lib3c.ui.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import lib3c.lib3c_2;
import lib3c.ui.R;
import lib3c.ui.adapters.lib3c_tab_adapter;
import lib3c.ui.adapters.lib3c_tab_info;
import lib3c.ui.browse.widgets.lib3c_browse_detailed;
import lib3c.ui.browse.widgets.lib3c_browse_edit_item;
import lib3c.ui.browse.widgets.lib3c_browse_new_fav_item;
import lib3c.ui.widgets.data.lib3c_chart_item;

/**
 * Pictures of the lib3c widgets (not a test: surefire runs it only by name, with
 * -Dtest=lib3c.ui.widgets.pictures). Each widget is made as its callers make it, laid out 360dp
 * wide and saved as target/widget-NAME.png; an open popup is saved as well.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class, qualifiers = "w360dp-h740dp")
public class pictures {
    private AppCompatActivity activity;
    private LinearLayout column;

    /**
     * Full column width and wrap-content height.
     */
    private <T extends View> T add(T v) {
        column.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return v;
    }

    /**
     * Full column width and a fixed height given in dp, converted to pixels with the display
     * density. The chart views and the easy button use it.
     */
    private <T extends View> T add(T v, int heightDp) {
        column.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (heightDp * activity.getResources().getDisplayMetrics().density)));
        return v;
    }

    /**
     * Idling the main looper first lets pending layout run. A view that still has width 0, such as
     * a popup's content, is measured at 720 px wide with unbounded height and laid out at that
     * size. The bitmap is at least 1×1, because createBitmap rejects a zero width or height. The
     * target directory has to exist already, since FileOutputStream does not create directories.
     */
    private static void save(View view, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File out = new File("target", "widget-" + name + ".png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("  saved " + out.getPath());
    }

    /**
     * Returns the content of the latest popup shown, so it has to be called right after the click
     * that opens it.
     */
    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @SuppressWarnings("deprecation")
    @Test
    public void run() throws Exception {
        activity = themed_activity.create();
        column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.addView(column);
        activity.setContentView(scroll);

        // drop-downs
        lib3c_drop_down dd = add(new lib3c_drop_down(activity));
        dd.setEntries(new String[] { "Bar", "Dot", "Ring" });
        dd.setEntryIcons(new int[] { R.drawable.holo_plus, R.drawable.holo_minus, R.drawable.marker });
        dd.setSelected(1);
        lib3c_drop_days days = add(new lib3c_drop_days(activity));
        // 0b0011111 sets bits 0 to 4, the first five weekdays.
        days.setSelectedDays(0b0011111);
        lib3c_drop_time time = add(new lib3c_drop_time(activity));
        time.setCurrentTime(new Date(2026 - 1900, 0, 1, 7, 30));
        save(dd, "drop_down");
        // Each click opens that selector's popup, which is saved before the next click opens
        // another.
        dd.performClick();
        save(popup(), "drop_down-open");
        days.performClick();
        save(popup(), "drop_days-open");
        time.performClick();
        save(popup(), "drop_time-open");

        // value bars
        lib3c_seek_value_bar bar = add(new lib3c_seek_value_bar(activity));
        bar.setStep(25);
        // The range and step come before the value of 250 and the default of 500.
        bar.setValueRange(0, 1000);
        bar.setValue(250);
        bar.setDefaultValue(500);
        save(bar, "seek_value_bar");
        // root_available is a static flag, set true only around the frequency and voltage bars and
        // put back to false after them.
        lib3c_2.root_available = true;
        lib3c_frequency freq = add(new lib3c_frequency(activity));
        // The frequency shown is one of the listed entries.
        freq.setFrequencies(new int[] { 300000, 600000, 1200000, 1800000 });
        freq.setFrequency(1200000);
        save(freq, "frequency");
        lib3c_voltage_bar volt = add(new lib3c_voltage_bar(activity));
        volt.setMVRange(700, 1300);
        volt.setTitle(1200000, 1100, 1050);
        volt.setMV(1050);
        save(volt, "voltage_bar");
        lib3c_2.root_available = false;

        // charts
        lib3c_pie_chart_view pie = add(new lib3c_pie_chart_view(activity, null), 200);
        // The items carry colour 0, and the flag is true. ChartsTest expects this to fill in the
        // palette colours.
        pie.setData(new ArrayList<>(Arrays.asList(new lib3c_chart_item(0, 30, "Apps"), new lib3c_chart_item(0, 50, "Media"), new lib3c_chart_item(0, 20, "Free"))), true);
        lib3c_circle_chart_view circle = add(new lib3c_circle_chart_view(activity, null), 200);
        // With max 100, the values 70 and 40 read as 70% and 40% of a ring.
        circle.setMax(100);
        circle.setData(new ArrayList<>(Arrays.asList(new lib3c_chart_item(0, 70, "CPU"), new lib3c_chart_item(0, 40, "GPU"))), true);
        lib3c_histogram_view histogram = add(new lib3c_histogram_view(activity, null), 120);
        histogram.setGPUTimes(new long[] { 10, 40, 25, 5, 60 }, null);
        // All three charts are in the column before the first save, so each is laid out at its
        // fixed height.
        save(pie, "pie_chart");
        save(circle, "circle_chart");
        save(histogram, "histogram");

        // browse rows
        lib3c_browse_edit_item edit = add(new lib3c_browse_edit_item(activity, R.drawable.icon, "notes.txt", true, true, true));
        lib3c_browse_detailed detailed = add(new lib3c_browse_detailed(activity, R.drawable.icon, "photo.jpg", false));
        // The size, permissions, owner and modified time fill the detail fields of the row.
        detailed.setSize(2048000);
        detailed.setPermissions("rw-r--r--");
        detailed.setOwner("media_rw");
        detailed.setModified(1765700000000L);
        lib3c_browse_new_fav_item fav = add(new lib3c_browse_new_fav_item(activity, R.drawable.icon));
        save(edit, "browse_edit_item");
        save(detailed, "browse_detailed");
        save(fav, "browse_new_fav_item");

        // switch button, easy button, bordered text, info banner
        lib3c_switch_button sw = add(new lib3c_switch_button(activity));
        sw.setText("Wi-Fi");
        sw.setChecked(true);
        // The icon, title and text come from attributes as resource references, with a height of
        // 96 dp.
        lib3c_easy_button easy = add(new lib3c_easy_button(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/icon")
                .addAttribute(android.R.attr.title, "@string/text_new").addAttribute(android.R.attr.text, "@string/text_select_info").build()), 96);
        AttributeSet bordered = Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "@string/text_new").build();
        lib3c_bordered_text bt = add(new lib3c_bordered_text(activity, bordered));
        AttributeSet info_attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, "@id/tv_right").addAttribute(android.R.attr.text, "@string/text_select_info").build();
        // Its shown or hidden state is stored under tv_right's resource name, as InfoViewsTest
        // shows for other ids.
        lib3c_info_view info = add(new lib3c_info_view(activity, info_attrs));
        save(sw, "switch_button");
        save(easy, "easy_button");
        save(bt, "bordered_text");
        save(info, "info_view");

        // colour widgets
        LinearLayout colours = new LinearLayout(activity);
        // side is 160 dp in pixels. The wheel is a side-by-side square, and the gradient and alpha
        // strips are a quarter and a fifth of that width.
        int side = (int) (160 * activity.getResources().getDisplayMetrics().density);
        lib3c_color_view wheel = new lib3c_color_view(activity);
        // All three colour views start from the same colour, so the strips show that colour's
        // brightness and alpha ranges.
        wheel.setInitialColor(0xff33b5e5);
        colours.addView(wheel, new LinearLayout.LayoutParams(side, side));
        lib3c_color_gradient gradient = new lib3c_color_gradient(activity);
        gradient.setInitialColor(0xff33b5e5);
        colours.addView(gradient, new LinearLayout.LayoutParams(side / 4, side));
        lib3c_color_alpha alpha = new lib3c_color_alpha(activity);
        alpha.setInitialColor(0xff33b5e5);
        colours.addView(alpha, new LinearLayout.LayoutParams(side / 5, side));
        add(colours);
        // The row is added to the column before it is saved.
        save(colours, "colours");

        // calendar
        lib3c_calendar calendar = add(new lib3c_calendar(activity, (AttributeSet) null));
        save(calendar, "calendar");

        // pager tab strip over a fragment pager
        LinearLayout pagerBox = new LinearLayout(activity);
        pagerBox.setOrientation(LinearLayout.VERTICAL);
        lib3c_pager_tab_strip strip = new lib3c_pager_tab_strip(activity);
        pagerBox.addView(strip, new LinearLayout.LayoutParams(-1, -2));
        lib3c_view_pager pager = new lib3c_view_pager(activity);
        // The pager gets an id before its adapter is set.
        pager.setId(R.id.ll_sub_sub);
        pagerBox.addView(pager, new LinearLayout.LayoutParams(-1, side / 2));
        add(pagerBox);
        ArrayList<lib3c_tab_info> tabs = new ArrayList<>();
        lib3c_tab_adapter adapter = new lib3c_tab_adapter(activity, tabs);
        pager.setAdapter(adapter);
        strip.setViewPager(pager);
        // Tabs are added after the strip is bound to the pager. The adapter starts from the empty
        // tabs list.
        for (String title : new String[] { "Apps", "Files", "Logs" })
            adapter.addTab(new lib3c_tab_info(title, title, Fragment.class, null));
        // Page 1, Files, becomes current, so the strip is drawn with a middle tab selected.
        pager.setCurrentItem(1);
        save(pagerBox, "pager_tab_strip");

        // The whole scroll view goes last, drawing every widget in the column together.
        save(scroll, "all");
    }
}
