/*
 * Tests the seek value bar, the frequency picker and the voltage bar inside a themed activity by
 * calling their setters, invoking the seek bar callbacks directly and pressing their plus, minus
 * and reset buttons. Both the values the widgets show and the values reported to their listeners
 * are checked. Reports from the value and voltage bars arrive only after a background step, so
 * await keeps the main looper running until the expected report is in. The root flag is static:
 * the frequency and voltage tests switch it on, and tearDown switches it off again for later
 * tests.
 */
package lib3c.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lib3c.lib3c_2;
import lib3c.lib3c_strings;
import lib3c.ui.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ValueBarsTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = themed_activity.create();
    }

    @After
    public void tearDown() {
        // root_available is static, so leaving it on would change how widgets in later tests are
        // built.
        lib3c_2.root_available = false;
    }

    /** Runs the main looper until the background part of a lib3c_task has reported back. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 500 rounds of 10 ms, about 5 s, before the final assert fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void seekValueBarStepsClampsAndReportsAfterTheBackgroundHandler() throws Exception {
        lib3c_seek_value_bar bar = new lib3c_seek_value_bar(activity);
        bar.setUnit("ms");
        bar.setStep(25);
        bar.setValueRange(100, 1000);
        bar.setValue(260);
        SeekBar seek = (SeekBar) bar.getChildAt(2);
        Button manual = (Button) bar.getChildAt(4);
        assertEquals("260ms", manual.getText().toString());
        // (1000 − 100) / 25 = 36 steps across the range.
        assertEquals(36, seek.getMax());
        // 260 sits 160 above the minimum, and 160 / 25 = 6.4 truncates to step 6, while the button
        // still shows the exact 260.
        assertEquals(6, seek.getProgress());
        // a key press moves whole steps, a twentieth of the 36 (not 25 steps of 25)
        assertEquals(2, seek.getKeyProgressIncrement());

        // a drag shows and reports value = min + progress * step, and applies it on release
        final ArrayList<Integer> changing = new ArrayList<>(), changed = new ArrayList<>();
        bar.setOnValueChanging((b, v) -> changing.add(v));
        bar.setOnValueChanged((b, v) -> changed.add(v));
        // The background handler swaps 1000 for 900 and passes every other value through
        // unchanged.
        bar.setOnValueChangedBackground((b, v) -> v == 1000 ? 900 : v);
        // Progress 4 gives 100 + 4 × 25 = 200.
        bar.onProgressChanged(seek, 4, true);
        assertEquals(200, bar.getValue());
        assertEquals(200, (int) changing.get(0));
        // Releasing the bar hands the value to the background handler, and the changed listener
        // only hears about it after the main looper has run.
        bar.onStopTrackingTouch(seek);
        await(() -> changed.size() == 1);
        assertEquals(200, (int) changed.get(0));

        // plus and minus stay in range; what the background handler returns is shown
        bar.setValue(990);
        bar.findViewById(R.id.button_plus).performClick();
        await(() -> changed.size() == 2);
        // 990 + 25 = 1015 is clamped to 1000, and the listener receives 1000 while the bar shows
        // the handler's 900.
        assertEquals(1000, (int) changed.get(1));
        assertEquals(900, bar.getValue());
        bar.setValue(110);
        bar.findViewById(R.id.button_minus).performClick();
        await(() -> changed.size() == 3);
        // 110 − 25 = 85 is clamped up to the 100 minimum.
        assertEquals(100, bar.getValue());
        // a touch released without moving applies the current value, not the last drag's
        bar.setValue(300);
        bar.onStartTrackingTouch(seek);
        bar.onStopTrackingTouch(seek);
        await(() -> changed.size() == 4);
        assertEquals(300, (int) changed.get(3));
        // from the default disabled value, past the range, plus lands on the maximum
        bar.setValue(Integer.MAX_VALUE);
        bar.findViewById(R.id.button_plus).performClick();
        await(() -> changed.size() == 5);
        assertEquals(1000, (int) changed.get(4));

        // the disabled value reads as such; the reset button brings the default back
        bar.setDisabledValue(0);
        bar.setValue(0);
        // The button shows the disabled text instead of "0ms" when the value equals the disabled
        // value.
        assertEquals(activity.getString(R.string.text_disabled), manual.getText().toString());
        bar.setDefaultValue(500);
        bar.findViewById(R.id.button_reset).performClick();
        assertEquals(500, bar.getValue());
    }

    @Test
    public void frequencyNeedsRootSnapsToStepsAndAppliesOnRelease() throws Exception {
        lib3c_frequency freq = new lib3c_frequency(activity);
        int[] steps = { 102000, 512000, 1012000 };
        freq.setFrequencies(steps);
        // Without root the picker comes up disabled, and a new instance is built after the flag is
        // switched on.
        assertFalse(freq.isEnabled());
        lib3c_2.root_available = true;
        freq = new lib3c_frequency(activity);
        freq.setFrequencies(steps);
        assertTrue(freq.isEnabled());
        lib3c_drop_down dd = (lib3c_drop_down) freq.getChildAt(0);
        // The drop-down has one entry per frequency step.
        assertEquals(3, dd.getEntries().length);

        final int[] reported = { 0 };
        freq.setOnFrequencyChanged(x -> reported[0] = x.getFrequency());
        freq.setFrequency(512000);
        assertEquals(lib3c_strings.getMhz(512000), dd.getText().toString());
        // values a thousand times finer are scaled
        freq.setFrequency(1012000000);
        // 1012000000 / 1000 = 1012000, the highest step.
        assertEquals(1012000, freq.getFrequency());

        // a touch that does not move keeps the current frequency
        freq.setFrequency(512000);
        // The seek bar argument can be null here because no movement is reported between start and
        // stop.
        freq.onStartTrackingTouch(null);
        freq.onStopTrackingTouch(null);
        assertEquals(512000, reported[0]);
        // a drag snaps to the nearest step
        freq.onStartTrackingTouch(null);
        SeekBar bar = findSeek(freq);
        freq.onProgressChanged(bar, 250000, true);
        // Progress counts up from the lowest step, so 250000 stands for 352000, which is 160000
        // from 512000 but 250000 from 102000; it snaps to 512000, and 512000 − 102000 = 410000.
        assertEquals(410000, bar.getProgress());
        freq.onStopTrackingTouch(bar);
        assertEquals(512000, reported[0]);
        // Plus moves one step up the list, from 512000 to 1012000, and the two minus presses then
        // walk back down to 102000.
        freq.findViewById(R.id.button_plus).performClick();
        assertEquals(1012000, reported[0]);
        freq.findViewById(R.id.button_minus).performClick();
        freq.findViewById(R.id.button_minus).performClick();
        assertEquals(102000, reported[0]);
        // picking in the drop-down applies that step
        freq.onItemSelected(dd, 1);
        assertEquals(512000, freq.getFrequency());
    }

    /**
     * Searches depth-first through nested groups and returns the first SeekBar found, or null when
     * there is none.
     */
    private static SeekBar findSeek(android.view.ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            if (vg.getChildAt(i) instanceof SeekBar) return (SeekBar) vg.getChildAt(i);
            if (vg.getChildAt(i) instanceof android.view.ViewGroup) {
                SeekBar s = findSeek((android.view.ViewGroup) vg.getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    @Test
    public void voltageBarIsLockedWithoutRootAndReportsSteps() throws Exception {
        lib3c_voltage_bar locked = new lib3c_voltage_bar(activity);
        // Without root the seek bar is disabled and the plus button is hidden entirely.
        assertFalse(findSeek(locked).isEnabled());
        assertEquals(android.view.View.GONE, locked.findViewById(R.id.button_plus).getVisibility());

        lib3c_2.root_available = true;
        lib3c_voltage_bar volt = new lib3c_voltage_bar(activity);
        volt.setMVRange(700, 1400);
        volt.setMV(1000);
        SeekBar seek = findSeek(volt);
        assertTrue(seek.isEnabled());
        // 1400 − 700 = 700 positions, and 1000 sits at 1000 − 700 = 300.
        assertEquals(700, seek.getMax());
        assertEquals(300, seek.getProgress());

        final ArrayList<Integer> changed = new ArrayList<>();
        volt.setOnVoltageChanged(new lib3c_voltage_bar.OnVoltageChanged() {
            // Returning v unchanged means the reported voltage is exactly the stepped one.
            @Override public int onVoltageChanging(lib3c_voltage_bar b, int v) { return v; }
            @Override public void onVoltageChanged(lib3c_voltage_bar b, int v) { changed.add(v); }
        });
        volt.findViewById(R.id.button_plus).performClick();
        await(() -> changed.size() == 1);
        // Each button press moves 25 mV, so 1000 becomes 1025.
        assertEquals(1025, (int) changed.get(0));
        assertEquals(1025, volt.getVoltage());
        volt.findViewById(R.id.button_minus).performClick();
        await(() -> changed.size() == 2);
        assertEquals(1000, volt.getVoltage());
        // a touch released without moving keeps the voltage; a drag applies the step it shows
        volt.onStartTrackingTouch(seek);
        volt.onStopTrackingTouch(seek);
        await(() -> changed.size() == 3);
        assertEquals(1000, (int) changed.get(2));
        volt.onStartTrackingTouch(seek);
        // Progress 350 on a range starting at 700 shows 1050, which is applied when the bar is
        // released.
        volt.onProgressChanged(seek, 350, true);
        volt.onStopTrackingTouch(seek);
        await(() -> changed.size() == 4);
        assertEquals(1050, (int) changed.get(3));
    }
}
