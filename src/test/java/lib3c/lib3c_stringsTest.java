/*
 * Pins the text produced by the number, size, duration, frequency and weekday formatters of
 * lib3c_strings. It also pins the '+'-separated list formats of lib3c_strings and lib3c_parsers,
 * including a round trip of encoded strings.
 */
package lib3c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class lib3c_stringsTest {
    @Test
    public void formatters() {
        // The US locale fixes the comma as grouping separator and the dot as decimal point. The
        // default locale is JVM-wide, so it also holds for any test that runs after this one.
        Locale.setDefault(Locale.US);
        assertEquals("1,234,567", lib3c_strings.getFormattedNumber(1234567));
        assertEquals("-123,456", lib3c_strings.getFormattedNumber(-123456));
        assertEquals("-12,345", lib3c_strings.getFormattedNumber(-12345));
        assertEquals("-123", lib3c_strings.getFormattedNumber(-123));
        // 3145728 is 3 × 1024 × 1024 and gives 3.00MB here. getAdvancedMb turns 2097152, which is
        // 2 × 1024 × 1024, into 2.00GB, one unit higher for the same kind of number.
        assertEquals("3.00MB", lib3c_strings.getAdvancedKb(3145728));
        assertEquals("2.00GB", lib3c_strings.getAdvancedMb(2097152));
        assertEquals("150MB", lib3c_strings.getWidgetMb(150 * 1024));
        // 3725 s is 1 h 2 min 5 s, and the seconds are dropped once hours are shown, giving 1h02m.
        // 90000 s is 1 day and 1 hour, and getDurationSingle keeps only the largest unit.
        assertEquals("1h02m", lib3c_strings.getDuration(3725L));
        assertEquals("1d1h", lib3c_strings.getDuration(90000L));
        assertEquals("-45s", lib3c_strings.getDuration(-45L));
        assertEquals("1h", lib3c_strings.getDurationSingle(3725L));
        // 61005 ms is 1 min 1 s 5 ms, with milliseconds padded to three digits. Zero with the true
        // flag gives an empty string.
        assertEquals("1m01s005", lib3c_strings.getDurationMs(61005));
        assertEquals("", lib3c_strings.getDurationMs(0, true));
        // 1234567 ns is 1 ms 234 us 567 ns.
        assertEquals("1ms234us567", lib3c_strings.getDurationNS(1234567));
        // 1512000 gives 1.51GHz and 800000 gives 800MHz, which fits input in kHz shown with two
        // decimals above 1 GHz. Zero gives n/a.
        assertEquals("1.51GHz", lib3c_strings.getMhz(1512000));
        assertEquals("800MHz", lib3c_strings.getMhz(800000));
        assertEquals("n/a", lib3c_strings.getMhz(0));
        // The input is in tenths, so -5 becomes -0.5%, and getMilliUnit turns 12345 into 12.3.
        assertEquals("-0.5%", lib3c_strings.getPercentage10(-5));
        assertEquals("12.3", lib3c_strings.getMilliUnit(12345, ""));

        // no day: the text resource; bit 0 is Monday, bit 6 Sunday
        lib3c_2.setAppContext(RuntimeEnvironment.getApplication());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_jours), lib3c_strings.getWeekDays(0));
        // Bit 0 is Monday and bit 6 is Sunday, so 1 | 64 lists just those two days.
        assertEquals("Monday, Sunday", lib3c_strings.getWeekDays(1 | 64));
    }

    @Test
    public void parsers() {
        // Empty and blank pieces are dropped.
        assertArrayEquals(new String[] { "a", "b" }, lib3c_strings.splitClean("a,,b, ", ','));
        // Empty or non-numeric pieces give null from parseIntegers but 0 from parseInts.
        assertArrayEquals(new Integer[] { 1, null, null }, lib3c_strings.parseIntegers("1++x"));
        assertArrayEquals(new int[] { 1, 0, -3 }, lib3c_strings.parseInts("1+x+-3"));
        // '+' separates the pairs and '-' separates the numbers inside a pair.
        assertArrayEquals(new int[][] { { 1, 2 }, { 3, 4 } }, lib3c_strings.parseIntsInts("1-2+3-4"));
        // A non-numeric string gives null from parseLong, and safeIntParser returns its default
        // instead.
        assertNull(lib3c_strings.parseLong("12a"));
        assertEquals(7, lib3c_utils.safeIntParser("x", 7));

        // parsers' '+' lists survive a round trip, encoded values hold no '+'
        assertEquals("1++3", lib3c_parsers.outputInts(new Integer[] { 1, null, 3 }));
        assertEquals("1-2+3", lib3c_parsers.outputIntsInts(new int[][] { { 1, 2 }, { 3 } }));
        // The literal text "null" parses to a null array.
        assertNull(lib3c_parsers.parseStrings("null"));
        String[] values = { "a+b", ">>>", "" };
        String encoded = lib3c_parsers.outputEncodedStrings(values);
        // Three values need exactly two separators, so the '+' inside "a+b" must have been encoded
        // away.
        assertEquals(2, encoded.length() - encoded.replace("+", "").length());
        assertArrayEquals(values, lib3c_parsers.parseEncodedStrings(encoded));
    }
}
