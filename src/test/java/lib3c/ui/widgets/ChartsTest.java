/*
 * Lays out the pie, circle and histogram views at a fixed size and draws each onto a canvas that
 * records what it is asked to draw instead of painting it. The records are lists in draw order, so
 * each assertion depends on the order in which a view issues its arc, rect and text calls. setUp
 * runs before every test: it hands lib3c_2 the application context and clears the settings cache,
 * so theme-dependent colours are read afresh each time.
 */
package lib3c.ui.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lib3c.lib3c_2;
import lib3c.settings.lib3c_settings;
import lib3c.ui.widgets.data.lib3c_chart_item;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChartsTest {
    /** Canvas keeping what the charts draw: arc sweeps, bar tops and colours, texts. */
    static class RecordingCanvas extends Canvas {
        final ArrayList<Float> sweeps = new ArrayList<>();
        final ArrayList<Float> tops = new ArrayList<>();
        /**
         * Arcs and rects both append to colors, so this list interleaves the two kinds in call
         * order. Only one kind is drawn per chart in these tests.
         */
        final ArrayList<Integer> colors = new ArrayList<>();
        final ArrayList<String> texts = new ArrayList<>();
        @Override public void drawArc(RectF oval, float start, float sweep, boolean center, Paint paint) { sweeps.add(sweep); colors.add(paint.getColor()); }
        @Override public void drawRect(RectF r, Paint paint) { tops.add(r.top); colors.add(paint.getColor()); }
        @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
    }

    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        lib3c_2.setAppContext(ctx);
        lib3c_settings.clearSettingsCache();
    }

    /**
     * EXACTLY specs force the view to exactly w by h. Layout then puts it at the origin, and one
     * draw pass goes onto a new recording canvas.
     */
    private static RecordingCanvas draw(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        RecordingCanvas c = new RecordingCanvas();
        v.draw(c);
        return c;
    }

    @Test
    public void pieSlicesAreSharesAndLargestIsInTheMiddle() {
        lib3c_pie_chart_view pie = new lib3c_pie_chart_view(ctx, null);
        ArrayList<lib3c_chart_item> items = new ArrayList<>(Arrays.asList(new lib3c_chart_item(0, 1, "a"), new lib3c_chart_item(0, 3, "b")));
        pie.setData(items, true);
        RecordingCanvas c = draw(pie, 400, 400);
        // Values 1 and 3 add up to 4, giving sweeps of 360·1/4 = 90 and 360·3/4 = 270 degrees, in
        // item order.
        assertEquals(Arrays.asList(90f, 270f), c.sweeps);
        // theme palette written into the items
        boolean light = lib3c_settings.getLightTheme();
        // The items were made with colour 0. After setData with the flag true, item 1 is expected
        // to hold the histogram palette colour for index 1 under the current theme.
        assertEquals(lib3c_histogram_view.getColor(1, light), items.get(1).Color);
        // The centre shows the largest item, b, and its share 3/4 formatted to two decimals as
        // 75.00%.
        assertEquals(Arrays.asList("b", "75.00%"), c.texts);
    }

    @Test
    public void circleRingsAreCountsOfMaxAndFirstItemIsInTheMiddle() {
        lib3c_circle_chart_view circle = new lib3c_circle_chart_view(ctx, null);
        circle.setMax(200);
        circle.setData(new ArrayList<>(Arrays.asList(new lib3c_chart_item(0xff00ff00, 50, "used"), new lib3c_chart_item(0xff0000ff, 300, "over"))), false);
        RecordingCanvas c = draw(circle, 400, 400);
        // With max 200, the value 50 sweeps 360·50/200 = 90 degrees, and 300 sweeps 540, past a
        // full turn, so the sweep is not clamped to 360.
        assertEquals(Arrays.asList(90f, 540f), c.sweeps);
        // Here the items keep the colours they were given, because setData got false.
        assertEquals(Arrays.asList(0xff00ff00, 0xff0000ff), c.colors);
        // The centre text is the first item and its share, 50/200 = 25.00%, even though the second
        // item is larger.
        assertEquals(Arrays.asList("used", "25.00%"), c.texts);
        // no max: full rings, 0%
        circle.setMax(0);
        c = draw(circle, 400, 400);
        // With max 0, each ring is drawn as a full 360 degrees instead of a ratio.
        assertEquals(Arrays.asList(360f, 360f), c.sweeps);
        assertEquals("0.00%", c.texts.get(1));
    }

    @Test
    public void histogramSumsByKeySortsAndScalesToTheTallestBar() {
        lib3c_histogram_view h = new lib3c_histogram_view(ctx, null);
        ArrayList<ArrayList<long[]>> data = new ArrayList<>();
        // Each series is a list of {key, value} pairs. Key 300 appears in both series.
        data.add(new ArrayList<>(Arrays.asList(new long[]{300, 10}, new long[]{100, 50})));
        data.add(new ArrayList<>(Arrays.asList(new long[]{300, 30}, new long[]{200, 40})));
        // the sub entry at the same position is taken off: key 300 of series 0 loses 20
        ArrayList<ArrayList<long[]>> sub = new ArrayList<>();
        sub.add(new ArrayList<>(Arrays.asList(new long[]{300, 20})));
        HashMap<Long, Integer> colors = new HashMap<>();
        colors.put(200L, 0xff123456);
        h.setTimes(data, sub, colors);
        RecordingCanvas c = draw(h, 300, 100);
        // keys 100, 200, 300 give 50, 40, 20 over a height of 100
        assertArrayEquals(new Object[]{0f, 20f, 60f}, c.tops.toArray());
        // The second recorded colour is the bar for key 200, which the colours map overrides.
        assertEquals(0xff123456, (int) c.colors.get(1));
        // nothing drawn without a positive value
        h.setGPUTimes(new long[]{0, 0}, null);
        // setGPUTimes replaces the earlier data. Times that are all zero leave no bar at all.
        assertTrue(draw(h, 300, 100).tops.isEmpty());
    }
}
