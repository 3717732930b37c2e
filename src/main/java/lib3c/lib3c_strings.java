/*
 * Turns raw numbers into short display strings (byte sizes, clock frequencies, voltages,
 * milli-units, percentages, durations, weekdays and dates) and parses '+'-separated text back into
 * integer arrays. Every method is static and works independently. The duration formatters all read
 * the public minute, hour and day suffix fields, so reassigning them changes every duration
 * string. The date helpers share the SimpleDateFormat fields; the human-readable ones choose a 24-
 * or 12-hour pattern from the Context and format the current date instead when formatting throws
 * an index error.
 */
package lib3c;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.Collator;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class lib3c_strings {
    /**
     * Maps a weekday index to its Calendar constant: index 0 is Monday and index 6 is Sunday,
     * matching bit 0 to bit 6 of the getWeekDays mask.
     */
    private static final int[] calendar_days =
            new int[]{Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
    /**
     * Locale-aware collator built from the default locale when the class loads.
     */
    public static Collator              stringComparator = Collator.getInstance(Locale.getDefault());
    /**
     * Unit suffixes appended by all the duration formatters; they are public and mutable so they
     * can be replaced.
     */
    public static String                minute           = "m";
    public static String                hour             = "h";
    public static String                day              = "d";
    /**
     * Fixed machine-readable pattern shared by getCurrentDateString, getDateString and
     * getStringDate, so formatting and parsing stay symmetric.
     */
    private static final DateFormat     dfmt             = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US);
    private static final DateFormat     dfmt_hr_24       = new SimpleDateFormat("H:mm", Locale.US);
    /**
     * Public and reassignable; getDateDateHumanString uses it for the medium-length date in the
     * default locale.
     */
    public static DateFormat            dfmt_hr          = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    private static final DateFormat     dfmt_hr_12       = new SimpleDateFormat("h:mm aa", Locale.US);
    private static final DateFormat     dfmt_hr_24_full  = new SimpleDateFormat("H:mm:ss", Locale.US);
    private static final DateFormat     dfmt_hr_12_full  = new SimpleDateFormat("h:mm:ss aa", Locale.US);

    /**
     * The input is divided by 1024 to get megabytes, so 2048 gives "2.00MB" and 1572864 gives
     * "1.50GB"; String.format uses the default locale, so the decimal separator may be a comma.
     */
    public static String getAdvancedMb(long mb) {
        if (mb > 1073741824) {
            // return TB
            return String.format("%.2f", ((float) mb) / 1073741824.0f) + "TB";
        }
        if (mb > 1048576) {
            // return GB
            return String.format("%.2f", ((float) mb) / 1048576.0f) + "GB";
        }
        return String.format("%.2f", ((float) mb) / 1024.0f) + "MB";
    }

    /**
     * The separator and a trailing space are added only between values: nothing goes before the
     * first value, and an empty separator joins values directly.
     */
    public static void appendSB(StringBuilder sb, String separator, String value) {
        if (sb.length() != 0 && separator.length() > 0) {
            sb.append(separator);
            sb.append(" ");
        }
        sb.append(value);
    }

    public static String getAdvancedMbs(Integer[] sizes) {
        // print all ranges
        StringBuilder sb = new StringBuilder();
        // Null entries are shown as zero; the trailing ", " is trimmed after the loop, and an
        // empty array gives "".
        for (Integer i : sizes) {
            if (i == null) i = 0;
            sb.append(getAdvancedMb(i));
            sb.append(", ");
        }
        if (sb.length() > 0) sb.setLength(sb.length() - 2);
        return sb.toString();
    }

    public static String getAdvancedKb(long kb) {
        return getAdvancedKb(kb, 0, 2);
    }

    /**
     * A unit of 0 picks the unit from the magnitude; 1 to 4 force KB, MB, GB or TB, and any other
     * value falls through to KB. For example 5000000 picks unit 2 and gives 5000000 / 1048576,
     * shown as "4.77MB" with two decimals.
     */
    public static String getAdvancedKb(long kb, int unit, int decimals) {
        if (unit == 0) {
            if (kb > 1073741824L * 1024) {
                unit = 4;
            } else if (kb > 1048576 * 1024) {
                unit = 3;
            } else if (kb > 1048576) {
                unit = 2;
            } else {
                unit = 1;
            }
        }
        switch (unit) {
            case 4:
                // return TB
                return String.format("%." + decimals + "f", ((float) kb) / (1024.0f * 1073741824.0f)) + "TB";
            case 3:
                // return GB
                return String.format("%." + decimals + "f", ((float) kb) / (1024.0f * 1048576.0f)) + "GB";
            case 2:
                // return MB
                return String.format("%." + decimals + "f", ((float) kb) / 1048576.0f) + "MB";
            case 1:
            default:
                // return KB
                return String.format("%." + decimals + "f", ((float) kb) / 1024.0f) + "KB";
        }
    }

    /**
     * Above 10000 the value is cut to tenths by integer division, so 12345 gives "12.3W". Between
     * 1001 and 10000 it is cut to hundredths, so 1234 gives "1.23W". Up to 1000, and for
     * negatives, the raw value gets an "m" prefix on the unit, as in "850mA".
     */
    public static String getMilliUnit(int milli, String unit) {
        if (milli > 10000) {
            // whole unit with one decimal
            return (milli / 100 / 10.0f) + unit;
        } else if (milli > 1000) {
            // whole unit with two decimals
            return (milli / 10 / 100.0f) + unit;
        } else {
            // milli unit
            return milli + "m" + unit;
        }
    }

    public static String getMilliWatt(int watt) {
        return getMilliUnit(watt, "W");
    }

    public static String getMilliAmp(int amp) {
        return getMilliUnit(amp, "A");
    }

    /**
     * The input is in tenths of a percent, so 123 gives "12.3%". A negative value is negated first
     * so that v % 10 stays a positive digit: -5 gives "-0.5%".
     */
    public static String getPercentage10(long v) {
        if (v >= 0) {
            return (v / 10) + "." + (v % 10) + "%";
        } else {
            v = -v;
            return "-" + (v / 10) + "." + (v % 10) + "%";
        }
    }

    public static String getPercentageInt(long percentageInt) {
        return percentageInt + "%";
    }

    /**
     * Indices outside 0 to 6 throw ArrayIndexOutOfBoundsException.
     */
    public static String getWeekDay(int i) {
        return DateUtils.getDayOfWeekString(lib3c_strings.calendar_days[i], DateUtils.LENGTH_LONG);
    }

    /**
     * Bit i of the mask selects calendar_days[i]: 65 sets bits 0 and 6, giving "Monday, Sunday" in
     * the device language. A zero mask returns a resource string instead, and a mask with only
     * bits above 6 returns "".
     */
    public static String getWeekDays(int days) {
        if (days == 0) return lib3c_2.getAppContext().getString(R.string.text_jours);
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if ((days & (1 << i)) != 0) {
                res.append(getWeekDay(i));
                res.append(", ");
            }
        }
        if (res.length() != 0) res = new StringBuilder(res.substring(0, res.length() - 2));
        return res.toString();
    }

    public static String[] getWeekDays() {
        String[] res = new String[7];
        int i;
        for (i = 0; i < 7; i++)
            res[i] = DateUtils.getDayOfWeekString(lib3c_strings.calendar_days[i], DateUtils.LENGTH_LONG);
        return res;
    }

    /**
     * The input is in kilobytes. Precision drops as the number grows to keep widget text short:
     * 150000 gives 146.48 and then "146MB", 20000 gives "19.5MB", and 2000000 gives "1.91GB".
     */
    public static String getWidgetMb(long mb) {
        if (mb > 1048576) {
            float gb = ((float) mb) / 1048576.0f;
            if (gb > 99) {
                return ((int) gb) + "GB";
            } else if (gb > 9) {
                return String.format("%.1f", gb) + "GB";
            } else {
                return String.format("%.2f", gb) + "GB";
            }
        }

        float mb2 = ((float) mb) / 1024.0f;
        if (mb2 > 99) {
            return ((int) mb2) + "MB";
        } else if (mb2 > 9) {
            return String.format("%.1f", mb2) + "MB";
        } else {
            return String.format("%.2f", mb2) + "MB";
        }
    }

    /**
     * Format a long int with thousands separators: xxx,yyy,zzz.
     *
     * @param number long to format
     * @return the number formatted with comma separators
     */
    public static String getFormattedNumber(long number) {
        // Commas are inserted from the right every three digits, never after a minus sign.
        StringBuilder sb = new StringBuilder();
        // Worked example: -1234567 has length 8. Commas go in at index 5 and then index 2, giving
        // "-1,234,567". The loop stops at index -1, and index 1 would fall right after the minus
        // sign, which the bound excludes.
        sb.append(number);

        int index = sb.length() - 3;
        while (index > (number < 0 ? 1 : 0)) {
            sb.insert(index, ",");
            index -= 3;
        }

        return sb.toString();
    }

    /**
     * Values above 1000 are divided by 1000, so the input is read as kHz. From 1000 MHz the value
     * is shown in GHz with only as many decimals as needed: 2000000 gives "2GHz", 1800000 gives
     * "1.8GHz", and 2150000 gives "2.15GHz". Zero gives "n/a".
     */
    public static String getMhz(int value) {
        if (value == 0) return "n/a";
        if (value > 1000) value /= 1000;
        if (value >= 1000) {
            int m = value / 10;
            if (m % 100 == 0) return (m / 100) + "GHz";
            else {
                if (m % 10 == 0)
                    return String.format("%.1f", m / 100.0f) + "GHz";
                return String.format("%.2f", m / 100.0f) + "GHz";
            }
        } else return value + "MHz";
    }


    /**
     * Return the given time (relative to now, in seconds)
     * as a time suitable for display, prefixed by the day offset when not today.
     */
    public static String getTime(Context context, long time_s) {
        java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
        // 0 and Long.MAX_VALUE mean no time is set. Other offsets are added as an int number of
        // seconds.
        if (time_s == 0 || time_s == Long.MAX_VALUE) return "n/a";
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.add(Calendar.SECOND, (int) time_s);
        // Difference in day-of-year between the target time and now; it is zero when both fall on
        // the same calendar day, and then only the time is returned.
        int diff = time.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR);
        if (time_s >= 0) {
            if (diff != 0) {
                // A future time in the next year gives a negative difference. Adding the
                // day-of-year of December 31 corrects it: from December 31 (day 365) to January 1
                // (day 1), -364 + 365 gives "+1".
                if (diff < 0) {
                    Calendar last_year = Calendar.getInstance();

                    // make the last day of this year
                    last_year.set(Calendar.YEAR, now.get(Calendar.YEAR));
                    last_year.set(Calendar.MONTH, Calendar.DECEMBER);
                    last_year.set(Calendar.DAY_OF_MONTH, 31);
                    last_year.set(Calendar.HOUR, 1);
                    last_year.set(Calendar.MINUTE, 0);
                    last_year.set(Calendar.SECOND, 0);
                    last_year.set(Calendar.MILLISECOND, 0);

                    diff = last_year.get(Calendar.DAY_OF_YEAR) + diff; // diff if negative
                }

                return "+" + diff + " " + df.format(time.getTime());
            }
        } else if (diff != 0) {
            // For past times the difference keeps its own minus sign, so no prefix is added. A
            // positive difference here means the year boundary was crossed, so the day-of-year of
            // December 31 of the target's year is added.
            if (diff > 0) {
                Calendar last_year = Calendar.getInstance();

                // make the last day of last year
                last_year.set(Calendar.YEAR, time.get(Calendar.YEAR)); // last year
                last_year.set(Calendar.MONTH, Calendar.DECEMBER);
                last_year.set(Calendar.DAY_OF_MONTH, 31);
                last_year.set(Calendar.HOUR, 1);
                last_year.set(Calendar.MINUTE, 0);
                last_year.set(Calendar.SECOND, 0);
                last_year.set(Calendar.MILLISECOND, 0);

                diff += last_year.get(Calendar.DAY_OF_YEAR);
            }

            return diff + " " + df.format(time.getTime());
        }

        return df.format(time.getTime());
    }

    /**
     * The input is in seconds. Below 60 it is shown as seconds only, such as "45s". Above that,
     * seconds are dropped: 3725 gives "1h02m", with minutes zero-padded once an hour unit is
     * present. From a day upward everything after the hour suffix is deleted, so 90061 gives
     * "1d1h".
     */
    public static String getDuration(long d) {
        if (d == 0 || d == Long.MAX_VALUE) return "n/a";
        StringBuilder sb = new StringBuilder();
        boolean sign = false;
        if (d < 0) {
            sign = true;
            d = -d;
        }
        if (d >= 60) {
            long m = d / 60L;
            // Despite its name, s holds the minutes within the hour here, and later the hours
            // within the day.
            long s = m % 60L;
            sb.append(s).append(lib3c_strings.minute);
            d = m / 60L;
            if (d != 0) {
                if (s < 10) sb.insert(0, "0");
                s = d % 24L;
                sb.insert(0, lib3c_strings.hour).insert(0, s);
                d /= 24L;
                if (d != 0) {
                    sb.insert(0, lib3c_strings.day).insert(0, d);
                    sb.delete(sb.indexOf(lib3c_strings.hour) + 1, sb.length());
                }
            }
        } else sb.append(d).append('s');

        if (sign) sb.insert(0, "-");

        return sb.toString();
    }

    /**
     * Shows only the largest non-zero unit, rebuilding the builder whenever a larger unit appears:
     * 150 gives "2m", 3725 gives "1h", 90061 gives "1d", and 30 gives "30s".
     */
    public static String getDurationSingle(long d) {
        if (d == 0 || d == Long.MAX_VALUE) return "n/a";
        StringBuilder sb = new StringBuilder();
        boolean sign = false;
        if (d < 0) {
            sign = true;
            d = -d;
        }
        if (d >= 60) {
            long m = d / 60L;
            long s = m % 60L;
            sb = sb.append(s).append(lib3c_strings.minute);
            d = m / 60L;
            if (d != 0) {
                if (s < 10) sb.insert(0, "0");
                s = d % 24L;
                sb = new StringBuilder();
                sb.insert(0, lib3c_strings.hour).insert(0, s);
                d /= 24L;
                if (d != 0) {
                    sb = new StringBuilder();
                    sb.insert(0, lib3c_strings.day).insert(0, d);
                }
            }
        } else sb.append(d).append('s');

        if (sign) sb.insert(0, "-");

        return sb.toString();
    }

    /**
     * Float seconds with two hundredths digits. For 3725.5, secs is 3725, s is 5 and c is 50,
     * giving "05.50s", then "2m05.50s", then "1h2m05.50s". Seconds are always padded to two
     * digits. Minutes and hours are not padded, and the day count is taken modulo 28.
     */
    public static String getDuration(float d) {
        long secs = (long) d;
        long s = secs % 60L;
        long c = ((long) (d * 100)) % 100L;
        String cs;
        if (c < 10) cs = ".0" + c + "s";
        else cs = "." + c + "s";
        String out;
        if (s < 10) out = "0" + s + cs;
        else out = s + cs;
        long m = secs / 60L;
        if (m != 0L) {
            out = (m % 60L) + lib3c_strings.minute + out;
            m /= 60L;
            if (m != 0L) {
                out = (m % 24L) + lib3c_strings.hour + out;
                m /= 24L;
                if (m != 0L) out = (m % 28L) + lib3c_strings.day + out;
            }
        }
        return out;
    }

    /**
     * Splits nanoseconds into whole milliseconds, the microseconds within a millisecond, and the
     * nanoseconds within a microsecond: 1234567 gives "1ms234us567". The "us" suffix is written
     * only when a nanosecond remainder follows, so 1234000 gives "1ms234". Zero gives "".
     */
    public static String getDurationNS(long ns) {
        StringBuilder sb = new StringBuilder();

        // calculate us and ns
        long us = (ns / 1000L) % 1000L;
        long ms = (ns / 1000000L);
        long nus = ns % 1000L;

        if (ms != 0) {
            sb.append(ms);
            sb.append("ms");
        }
        if (us != 0) {
            sb.append(us);
            if (nus != 0) {
                sb.append("us");
                sb.append(nus);
            }
        } else if (nus != 0) {
            sb.append(nus);
        }

        return sb.toString();
    }

    public static String getDurationMs(long ms) {
        return getDurationMs(ms, false);
    }

    /**
     * Builds seconds, minutes, hours and days from the right, then appends three zero-padded
     * millisecond digits. For example 3725042 gives "1h2m05s042". With omitted set, zero gives ""
     * instead of "0s000".
     */
    public static String getDurationMs(long ms, boolean omitted) {
        StringBuilder sb = new StringBuilder();
        if (ms == 0 && omitted) return "";

        // start with seconds
        long secs = ms / 1000L;
        long s = secs % 60L;
        // Seconds are padded only when minutes exist, which is when s differs from the total
        // seconds, so 5000 gives "5s000" but 65000 gives "1m05s000".
        if (s < 10 && s != secs) {
            sb.append("0");
            sb.append(s);
            sb.append("s");
        } else {
            sb.append(s);
            sb.append("s");
        }

        // next minutes
        long m = secs / 60;
        if (m != 0) {
            s = m % 60L;
            sb.insert(0, minute).insert(0, s);
            m /= 60;

            // next hours
            if (m != 0) {
                s = m % 24L;
                sb.insert(0, lib3c_strings.hour).insert(0, s);
                m /= 24;

                // next days
                if (m != 0) {
                    // The day count is taken modulo 28 before it is inserted.
                    s = m % 28L;
                    sb.insert(0, lib3c_strings.day).insert(0, s);
                }
            }
        }

        // last milliseconds
        int mm = (int) (ms % 1000);
        if (mm == 0) {
            if (omitted) {
                if (sb.toString().equals("0s")) return "";
            }
            sb.append("000");
        } else {
            if (mm < 10) sb.append("00");
            else if (mm < 100) sb.append("0");
            sb.append(mm);
        }

        return sb.toString();
    }

    /**
     * Shows whole minutes only, with any remainder below a minute dropped: 90 minutes gives
     * "1h30m". A zero minute part is stripped from the end, so 120 minutes gives "2h" instead of
     * "2h0m". Under one minute the result is "".
     */
    public static String getDurationMin(long ms) {
        StringBuilder sb = new StringBuilder();
        long m = ms / 60000L;
        boolean min = false;

        if (m != 0) {
            long mn = m % 60L;

            if (mn == 0)
                min = true;

            sb.insert(0, minute).insert(0, mn);
            m /= 60;

            if (m != 0) {
                mn = m % 24L;
                sb.insert(0, lib3c_strings.hour).insert(0, mn);
                m /= 24;

                if (m != 0) {
                    mn = m % 28L;
                    sb.insert(0, lib3c_strings.day).insert(0, mn);
                }
            }
        } else
            min = true;

        String res = sb.toString();
        // The strip removes one digit plus the minute suffix, which matches the single "0" left
        // when the minute part is zero; a lone "0m" is not longer than that, so it stays.
        if (min && res.length() > 1 + lib3c_strings.minute.length())
            res = res.substring(0, res.length() - 1 - lib3c_strings.minute.length());

        return res;
    }

    /**
     * The input is in hundredths of a percent. The float text of a multiple of 10 ends with a
     * single decimal digit, so a "0" is appended: 1250 gives "12.50%", 1200 gives "12.00%", and
     * 1234 gives "12.34%".
     */
    public static String getPercentage100(long percentage100) {
        if (percentage100 % 10 == 0) return (percentage100 / 100.0f) + "0%";
        else return (percentage100 / 100.0f) + "%";
    }

    public static String formattedNumber(int i) {
        // Pads single digits to two characters, so 7 gives "07" and 12 gives "12".
        if (i < 10) return "0" + i;
        else return String.valueOf(i);
    }

    public static String getMV(int value) {
        if (value == 0) return "n/a";
        // Values below 10000 are multiplied by 1000 first and then shown divided back by 1000, so
        // 3700 gives "3700mV". Larger values are divided by 1000 with up to two decimals, so 12345
        // gives "12.34mV".
        if (value < 10000) value *= 1000;
        if (value >= 1000) {
            int m = value / 10;
            if (m % 100 == 0) return (m / 100) + "mV";
            else {
                if (m % 10 == 0)
                    return String.format("%.1f", m / 100.0f) + "mV";
                return String.format("%.2f", m / 100.0f) + "mV";
            }
        } else return value + "mV";
    }

    public static String getCurrentDateString() {
        return dfmt.format(new Date());
    }

    public static String getDateString(Date date) {
        return dfmt.format(date);
    }

    /**
     * On a parse failure the failure is logged and the current date is returned, so callers always
     * get a non-null Date.
     */
    public static Date getStringDate(String str) {
        try {
            return dfmt.parse(str);
        } catch (ParseException e) {
            Log.w("3c.lib", "Failed to parse " + str, e);
            return new Date();
        }
    }

    public static String getDateHumanString(Date date) {
        // A null context makes the time part use the 24-hour pattern.
        return getDateHumanString(null, date);
    }

    public static String getDateHumanString(Context context, Date date) {
        return getDateDateHumanString(date) + " " + getDateTimeHumanString(context, date);
    }

    public static String getDateHumanStringFull(Context context, Date date) {
        return getDateDateHumanString(date) + " " + getDateTimeHumanStringFull(context, date);
    }

    public static String getDateDateHumanString(Date date) {
        String fmt;
        try {
            fmt = dfmt_hr.format(date);
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            // fall back to the current date when formatting fails
            fmt = dfmt_hr.format(new Date());
        }
        return fmt;

    }

    public static String getDateTimeHumanString(Context context, Date date) {
        String fmt = "";
        try {
            // The 24-hour pattern is used when there is no context or when the device is set to
            // 24-hour time; otherwise the 12-hour pattern with an am/pm marker is used.
            if (context == null || android.text.format.DateFormat.is24HourFormat(context))
                fmt = dfmt_hr_24.format(date);
            else
                fmt = dfmt_hr_12.format(date);
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            // fall back to the current date when formatting fails
            date = new Date();
            if (context == null || android.text.format.DateFormat.is24HourFormat(context))
                fmt = dfmt_hr_24.format(date);
            else
                fmt = dfmt_hr_12.format(date);
        }
        return fmt;
    }

    public static String getDateTimeHumanStringFull(Context context, Date date) {
        String fmt = "";
        try {
            if (context == null || android.text.format.DateFormat.is24HourFormat(context))
                fmt = dfmt_hr_24_full.format(date);
            else
                fmt = dfmt_hr_12_full.format(date);
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            // fall back to the current date when formatting fails
            date = new Date();
            if (context == null || android.text.format.DateFormat.is24HourFormat(context))
                fmt = dfmt_hr_24_full.format(date);
            else
                fmt = dfmt_hr_12_full.format(date);
        }
        return fmt;
    }

    /**
     * Empty pieces and pieces that are exactly one space are dropped, so "a,, ,b" split on ','
     * gives {"a","b"}; a piece of two spaces is kept. The piece after the last separator is
     * handled after the loop.
     */
    public static String[] splitClean(String str, char splitChar) {
        // split remove empty and space only strings
        List<String> parts = new ArrayList<>();

        int posS = 0;
        int posE;
        while ((posE = str.indexOf(splitChar, posS)) != -1) {
            String p = str.substring(posS, posE);
            if (p.length() != 0 && !p.equals(" ")) parts.add(p);
            posS = posE + 1;
        }
        String p = str.substring(posS);
        if (p.length() != 0 && !p.equals(" ")) parts.add(p);

        String[] res = parts.toArray(new String[0]);
        parts.clear();

        return res;
    }

    /**
     * Cuts the string to maxLen characters and appends a single ellipsis character, so a truncated
     * result is maxLen + 1 characters long.
     */
    public static String maxLength(String str, int maxLen) {
        if (str.length() <= maxLen) return str;
        return str.substring(0, maxLen) + "\u2026";
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case; any other text,
     * including null, gives false.
     */
    public static Boolean parseBoolean(String string) {
        try {
            return Boolean.parseBoolean(string);
        } catch (Exception e) {
            Log.w("3c.lib", "Failed to parse boolean: " + string, e);
            return null;
        }
    }

    /**
     * Returns null for null, non-numeric or out-of-range text instead of throwing.
     */
    public static Integer parseInteger(String string) {
        try {
            return Integer.parseInt(string);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parts are split on '+'. Empty or unparseable parts stay null in the array, and null is
     * returned when the split yields a single null element.
     */
    public static Integer[] parseIntegers(String str) {
        String[] parts = lib3c_utils.split(str, '+');
        Integer[] res = new Integer[parts.length];
        for (int i = 0; i < parts.length; i++)
            if (parts[i].length() != 0)
                res[i] = parseInteger(parts[i]);
        if (res.length == 1 && parts[0] == null) return null;
        return res;
    }

    /**
     * Like parseIntegers, but empty or unparseable parts become 0.
     */
    public static int[] parseInts(String str) {
        String[] parts = lib3c_utils.split(str, '+');
        int[] res = new int[parts.length];

        Integer val;
        for (int i = 0; i < parts.length; i++) {
            val = parseInteger(parts[i]);
            if (val != null)
                res[i] = val;
        }

        return res;
    }

    /**
     * Rows are split on '+' and columns on '-', so "1-2+3-4" gives {{1,2},{3,4}}. Every row is
     * sized from the first row's column count, unparseable cells stay 0, and input with no parts
     * returns null.
     */
    public static int[][] parseIntsInts(String str) {
        String[] parts = lib3c_utils.split(str, '+');
        int[][] res = null;

        // for each line
        for (int i = 0; i < parts.length; i++) {
            String[] subparts = lib3c_utils.split(parts[i], '-');
            if (res == null) res = new int[parts.length][subparts.length];

            for (int j = 0; j < subparts.length; j++) {
                Integer val = parseInteger(subparts[j]);
                if (val != null)
                    res[i][j] = val;
            }
        }

        return res;
    }

    /**
     * Logs and returns null when the text is not a valid long.
     */
    public static Long parseLong(String string) {
        try {
            return Long.parseLong(string);
        } catch (Exception e) {
            Log.w("3c.lib", "Failed to parse long: " + string, e);
            return null;
        }
    }
}
