/*
 * Static helpers shared across the library: Android API-level and process checks, CPU architecture
 * and ABI names, array comparison, lenient parsing, shell path escaping and binary lookup. The
 * methods are independent and hold no state; the only field-like state lives inside the anonymous
 * task built by downloadFile, where the background step records the destination path and outcome
 * for the UI-side callback to read afterwards. File permission changes in copyAssetFile and
 * downloadFile go through lib3c_2.chmod. Several parse and lookup helpers return a fallback or the
 * bare input rather than throwing, so callers always get a usable value.
 */
package lib3c;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib3c.os.lib3c_task;

public class lib3c_utils
{
    /**
     * Callback pair for downloadFile: onProgress gets byte counts as they arrive, and onDownload
     * gets the local destination path and whether the full download finished without error or
     * cancellation.
     */
    public interface DownloadListener {
        void onProgress(int done, int total);
        void onDownload(String check_file, boolean success);
    }

    /**
     * True when at least one activity can handle the intent, so callers can check before starting
     * it.
     */
    public static boolean intentOk(PackageManager pm, Intent intent) {
        return pm.queryIntentActivities(intent, 0).size() != 0;
    }

    public static Charset standardUTF8() {
        return StandardCharsets.UTF_8;
    }

    public static Charset standardISO() {
        return StandardCharsets.ISO_8859_1;
    }

    /**
     * Toggles between a plain and a suffixed APK name: "app.apk" becomes "app_0.apk", while
     * "app_0.apk", "app-1.apk" or "app-2.apk" lose their six-character suffix and become
     * "app.apk". Any name not ending in ".apk" yields null.
     */
    public static String getNewAPKName(final String cur_name) {
        if (cur_name.endsWith("-1.apk") || cur_name.endsWith("_0.apk") || cur_name.endsWith("-2.apk")) {
            return cur_name.substring(0, cur_name.length() - 6) + ".apk";
        } else if (cur_name.endsWith(".apk")) {
            return cur_name.substring(0, cur_name.length() - 4) + "_0.apk";
        } else {
            return null;
        }
    }

    /**
     * Coarse three-way family from the JVM os.arch property, with no 64-bit split: "i686" and
     * "x86_64" both give "x86", and anything unrecognised, including a missing property, gives
     * "arm".
     */
    public static String getSystemArch32() {
        // Get system architecture
        String arch = System.getProperty("os.arch");
        if (arch != null && (arch.contains("x86") || (arch.startsWith("i") && arch.contains("86")))) {
            return "x86";
        } else if (arch != null && arch.contains("mips")) {
            return "mips";
        }

        return "arm";
    }


    /**
     * Adds 64-bit variants to the family check: "x86_64" gives "x86_64", a mips string containing
     * "64" gives "mips64", and "aarch64" matches "arch64" to give "arm64". Other ARM strings such
     * as "armv7l" fall through to "arm".
     */
    public static String getSystemArch() {
        // Get system architecture
        String arch = System.getProperty("os.arch");
        if (arch != null && (arch.contains("x86") || (arch.startsWith("i") && arch.contains("86")))) {
            if (arch.contains("_64")) {
                return "x86_64";
            } else {
                return "x86";
            }
        } else if (arch != null && arch.contains("mips")) {
            if (arch.contains("64")) {
                return "mips64";
            } else {
                return "mips";
            }
        } else if (arch != null && arch.contains("arch64")) {
            return "arm64";
        }

        return "arm";
    }

    /**
     * Maps os.arch to Android ABI directory names. Because the x86 test runs first, "x86_64" is
     * settled there, and the later "x64" branch only catches strings without "x86". Examples:
     * "armv7l" gives "armeabi-v7a", "armv8l" or "aarch64" gives "arm64-v8a", and an unknown value
     * gives "armeabi".
     */
    public static String getSystemEabi() {
        // Get system architecture
        String arch = System.getProperty("os.arch");
        if (arch != null && (arch.contains("x86") || (arch.startsWith("i") && arch.contains("86")))) {
            if (arch.contains("_64")) {
                return "x86_64";
            } else {
                return "x86";
            }
        } else if (arch != null && arch.contains("mips")) {
            if (arch.contains("64")) {
                return "mips64";
            } else {
                return "mips";
            }
        } else if (arch != null && arch.contains("armv7")) {
            return "armeabi-v7a";
        } else if (arch != null && (arch.contains("arch64") || arch.contains("armv8"))) {
            return "arm64-v8a";
        } else if (arch != null && arch.contains("x64")) {
            return "x86_64";
        }

        return "armeabi";
    }

    /**
     * Reads Build.VERSION.PREVIEW_SDK_INT by reflection so the code also runs where that field
     * does not exist; any lookup failure is logged and 0 is returned, which callers treat as a
     * release build.
     */
    public static int previewVersion() {
        int preview = 0;
        try {
            Field field = Build.VERSION.class.getField("PREVIEW_SDK_INT");
            preview = field.getInt(null);
        } catch (Exception e) {
            Log.e("3c.lib", "Cannot get PREVIEW_SDK_INT", e);
        }
        return preview;
    }

    /**
     * Debug helper that logs every extra with its value and runtime type; a null intent is
     * ignored.
     */
    public static void logIntentExtras(Intent intent) {
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.d("3c.lib", "No extras in intent " + intent);
        } else {
            for (String key : extras.keySet()) {
                Object obj = extras.get(key);
                if (obj != null) {
                    Log.v("3c.lib", "Intent key " + key + " = " + obj + " (" + obj.getClass().getSimpleName() + ")");
                } else  {
                    Log.v("3c.lib", "Intent key " + key + " = null");
                }
            }
        }

    }

    /**
     * True on the API level after cur_api, or on cur_api itself when it is a preview build. For
     * cur_api 33: true when SDK_INT is 34 or more, or when SDK_INT is 33 and previewVersion() is
     * at least 1.
     */
    public static boolean isNextAPI(final int cur_api) {
        // first check API level
        if (isMinAPI(cur_api + 1)) { // next API level
            return true;
        }

        // then check if in preview mode
        return isMinAPI(cur_api) && previewVersion() >= 1;
    }

    public static boolean isMinMaxAPI(final int min_api, final int max_api) {
        return (android.os.Build.VERSION.SDK_INT >= min_api &&
                android.os.Build.VERSION.SDK_INT <= max_api);
    }

    public static boolean isAPI(final int api) {
        return android.os.Build.VERSION.SDK_INT == api;
    }

    public static boolean isMinAPI(final int min_api) {
        return android.os.Build.VERSION.SDK_INT >= min_api;
    }

    /**
     * Asks the platform for the calling process's own importance and counts both foreground and
     * visible as foregrounded.
     */
    public static boolean foregrounded() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }

    public static boolean isMaxAPI(final int max_api) {
        return Build.VERSION.SDK_INT <= max_api;
    }

    /**
     * Splits on a literal character, with no regex, and keeps every empty field, including
     * trailing ones, unlike String.split. Example: "a,,b," gives ["a", "", "b", ""], and "" gives
     * [""], so the result is never an empty array.
     */
    public static String[] split(final String string, final char separator) {
        List<String> result_list = new ArrayList<>();

        // start from beginning
        int start = 0;

        // until end of string
        while (true) {
            // get next separator
            final int endIndex = string.indexOf(separator, start);
            // No more separators, so the remainder after the last one, possibly empty, becomes the
            // final element.
            if (endIndex == -1) {
                // add last bit of string without separators
                result_list.add(string.substring(start));
                break;
            }
            // add string before separator
            result_list.add(string.substring(start, endIndex));

            // move start past the separator
            start = endIndex + 1;
        }

        // convert to array
        String[] result = result_list.toArray(new String[0]);

        result_list.clear();

        // return result
        return result;
    }

    /**
     * Returns a new array holding first's elements followed by second's; neither argument may be
     * null.
     */
    public static String[] concat(String[] first, String[] second) {
        String[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Walks the PATH entries in order, falling back to the two system bin directories when PATH is
     * unset. The first match outside /sbin is returned at once, while /sbin matches are only
     * remembered. If nothing is found, the bare name is returned so the shell can still try to
     * resolve it, which means the result is never null.
     */
    public static String findBinary(String executable) {
        // search root PATH if available
        String search_path = System.getenv("PATH");
        if (search_path == null) search_path = "/system/bin:/system/xbin";
        String[] paths = search_path.split(":");
        String found = null;
        for (String path : paths) {
            File file = new File(path + "/" + executable);
            if (file.exists()) {
                // we prefer non-sbin instances of this
                if (!file.getAbsolutePath().startsWith("/sbin")) {
                    Log.d("3c.lib", executable + " binary found in " + path);
                    return file.getAbsolutePath();
                }
                // Overwritten on each /sbin hit, so the last such match in PATH order is the one
                // used.
                found = file.getAbsolutePath();
            }
        }

        // if we found however in /sbin, take it
        if (found != null) return found;

        // return what we came for, it might work
        return executable;
    }

    /**
     * Resolves the su path through findBinary.
     */
    public static String getSUBinary() {
        String su =  findBinary("su");
        if (su != null) return su;

        return "su";
    }

    /**
     * Backslash-escapes characters the shell would treat specially. Backslashes are doubled first
     * so the backslashes added by the later replacements are not doubled again. Example: "my
     * dir(1)" becomes "my\ dir\(1\)".
     */
    public static String getShellPath(String path) {
        return path
                .replace("\\", "\\\\")
                .replace(":", "\\:")
                .replace("$", "\\$")
                .replace("'", "\\'")
                .replace(";", "\\;") // scripts
                .replace(" ", "\\ ")
                .replace("&", "\\&")
                .replace(")", "\\)") // script
                .replace("(", "\\(") // script
                .replace("*", "\\*") // wildcard
                .replace("\t", "\\\t");
    }

    /**
     * Reverses getShellPath by removing the backslash before each escaped character. Doubled
     * backslashes are collapsed last, after the single-character escapes have been undone.
     */
    public static String getReverseShellPath(String path) {
        return path
                .replace("\\:", ":")
                .replace("\\$", "$")
                .replace("\\ ", " ")
                .replace("\\&", "&")
                .replace("\\)", ")") // script
                .replace("\\(", "(") // script
                .replace("\\*", "*") // wildcard
                .replace("\\\t", "\t")
                .replace("\\'", "'")
                .replace("\\;", ";") // scripts
                .replace("\\\\", "\\");
    }

    /**
     * Returns fallback when the text is not a valid decimal int, including out-of-range values
     * such as "3000000000" and a null string.
     */
    public static int safeIntParser(final String str, final int fallback) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    public static boolean safeBooleanParser(final String str, final boolean fallback) {
        try {
            return Boolean.parseBoolean(str);
        } catch (NumberFormatException ex) {
            Log.w("3c.lib", "Cannot parse boolean from " + str + ": " + ex);
            return fallback;
        }
    }

    /**
     * Any text Float.parseFloat rejects is logged and replaced by fallback.
     */
    public static float safeFloatParser(final String str, final float fallback) {
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException ex) {
            Log.w("3c.lib", "Cannot parse int from " + str, ex);
            return fallback;
        }
    }

    /**
     * Any text Double.parseDouble rejects is logged and replaced by fallback.
     */
    public static double safeDoubleParser(final String str, final double fallback) {
        try {
            return Double.parseDouble(str);
        } catch (NumberFormatException ex) {
            Log.w("3c.lib", "Cannot parse int from " + str, ex);
            return fallback;
        }
    }

    /**
     * Malformed, out-of-range or null text is logged together with the fallback value, and the
     * fallback is returned.
     */
    public static long safeLongParser(final String str, final long fallback) {
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException ex) {
            Log.w("3c.lib", "Cannot parse long from \"" + str + "\" using fallback " + fallback);
            return fallback;
        }
    }

    /**
     * Starts the service through the application context. Any exception is logged, naming the
     * target component when the intent has one, and turned into a null result, the same value
     * startService gives when no service matches.
     */
    public static ComponentName startService(Context context, Intent intent) {
        try {
            return context.getApplicationContext().startService(intent);
        }
        catch (Exception ex) {
            ComponentName cmp = intent.getComponent();
            if (cmp != null) {
                Log.e("3c.lib", "Cannot start service " + cmp.getShortClassName(), ex);
            } else {
                Log.e("3c.lib", "Cannot start service " + intent.getClass().getSimpleName(), ex);
            }
            return null;
        }
    }

    /**
     * Copies an asset to an absolute path, overwriting any existing file. Returns true once every
     * byte has been written, and false when the asset or destination cannot be opened or the copy
     * fails.
     */
    public static boolean copyAssetFile(Context context, String file_name, String dest) {
        File dest_file = new File(dest);
        // When the destination already exists it is made writable before being opened. The chmod
        // is first tried with the first flag false and repeated with it true only when that
        // attempt reports failure.
        if (dest_file.exists()) {
            // make existing destination writable, with root if needed
            if (!lib3c_2.chmod(false, false, "666", dest)) {
                lib3c_2.chmod(true, false, "666", dest);
            }
        }

        InputStream in = null;
        OutputStream out = null;

        try {
            in = context.getAssets().open(file_name);
            // FileOutputStream truncates an existing file, so a shorter asset leaves no stale
            // tail.
            out = new FileOutputStream(new File(dest));

            byte[] buffer = new byte[20 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            return true;
        } catch (FileNotFoundException e) {
            Log.w("3c.lib", "Not installing " + file_name + " binary to system folders", e);
            return false;
        } catch (Exception e) {
            Log.e("3c.lib", "Failed to install " + file_name + " binary to system folders", e);
            return false;
        } finally {
            // close the streams
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Element-wise equality where two null arrays are equal and a null element matches only
     * another null element. Strings are compared with compareTo, so the match is exact and
     * case-sensitive.
     */
    public static boolean equals(String[] lhs, String[] rhs) {
        if (lhs == null && rhs == null) return true;
        if (lhs == null || rhs == null) return false;
        if (lhs.length - rhs.length != 0) return false;
        for (int i = 0; i < lhs.length; ++i) {
            if (lhs[i] == null && rhs[i] == null) continue;
            if (lhs[i] == null || rhs[i] == null) return false;
            if (lhs[i].compareTo(rhs[i]) != 0) return false;
        }
        return true;
    }

    public static boolean equals(Integer[] lhs, Integer[] rhs) {
        if (lhs == null && rhs == null) return true;
        if (lhs == null || rhs == null) return false;
        if (lhs.length != rhs.length) return false;

        for (int i = 0; i < lhs.length; ++i) {
            if (lhs[i] == null && rhs[i] == null) continue;
            if (lhs[i] == null || rhs[i] == null) return false;
            if (!lhs[i].equals(rhs[i])) return false;
        }
        return true;
    }

    public static boolean equals(int[] lhs, int[] rhs) {
        if (lhs == null && rhs == null) return true;
        if (lhs == null || rhs == null) return false;
        if (lhs.length != rhs.length) return false;

        for (int i = 0; i < lhs.length; ++i) {
            if (lhs[i] != rhs[i]) return false;
        }

        return true;
    }

    /**
     * Compares row by row through the int[] overload, so a null row equals only another null row.
     */
    public static boolean equals(int[][] lhs, int[][] rhs) {
        if (lhs == null && rhs == null) return true;
        if (lhs == null || rhs == null) return false;
        if (lhs.length != rhs.length) return false;

        for (int i = 0; i < lhs.length; ++i) {
            if (!equals(lhs[i], rhs[i])) return false;
        }

        return true;
    }

    /**
     * Uses the overload below with nulls_as_empty true, so null and "null" elements on either side
     * compare as "".
     */
    public static boolean notEqualsStrict(String[] lhs, String[] rhs) {
        // nulls compare as empty strings
        return notEqualsStrict(lhs, rhs, true);
    }

    /**
     * Null elements count as 0 on both sides. For example, [null, 5] versus [0, 5] is not
     * different, while arrays of different lengths always are.
     */
    public static boolean notEqualsStrict(Integer[] lhs, Integer[] rhs) {
        if (lhs == null && rhs == null) return false;
        if (lhs == null || rhs == null) return true;
        // different lengths means absolutely different
        if (lhs.length != rhs.length) return true;

        // one by one otherwise
        for (int i = 0; i < lhs.length; ++i) {
            // null values count as zero
            int lfreq = lhs[i] != null ? lhs[i] : 0;
            int rfreq = rhs[i] != null ? rhs[i] : 0;
            if (lfreq != rfreq) {
                Log.v("3c.lib", "Different CPU " + i + " min frequencies " + lfreq + " vs " + rfreq);
                return true;
            }
        }

        return false;
    }

    /**
     * The literal string "null" is treated the same as a null reference. With nulls_as_empty
     * false, a null or "null" on the right takes the left value and so never counts as a
     * difference: ["a"] versus [null] gives false, but with the flag true it gives true because
     * "a" differs from "".
     */
    public static boolean notEqualsStrict(String[] lhs, String[] rhs, boolean nulls_as_empty) {
        if (lhs == null && rhs == null) return false;
        if (lhs == null || rhs == null) return true;
        // different lengths means absolutely different
        if (lhs.length != rhs.length) return true;

        // one by one otherwise
        for (int i = 0; i < lhs.length; ++i) {
            // null and "null" count as empty, or on the right side as the left value unless nulls_as_empty
            String left = lhs[i] != null && !lhs[i].equals("null") ? lhs[i] : "";
            String right = rhs[i] != null && !rhs[i].equals("null") ? rhs[i] : (nulls_as_empty ? "" : left);
            if (!left.equals(right)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A device counts as a phone when telephony is available and reports a phone type other than
     * none.
     */
    public static boolean isPhone(Context context) {
        TelephonyManager mng = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mng == null) return false;
        return mng.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Scans running services for one owned by this app's uid whose class name matches. It counts
     * as running only if it was started, has a non-zero pid and has a process name. The /proc
     * existence check is logged for diagnosis only and does not affect the result.
     */
    public static boolean isServiceRunning(Context ctx, Class<?> service_class) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            if (services != null && services.size() != 0) {
                for (ActivityManager.RunningServiceInfo service_info : services) {
                    if (service_info != null && service_info.uid == android.os.Process.myUid()) {
                        if (service_class.getName().equals(service_info.service.getClassName())) {
                            Log.v("3c.lib", "Checking Service " + service_info.service.getShortClassName() +
                                    " file /proc/" + service_info.pid + " " + (new File("/proc/" + service_info.pid)).exists() +
                                            " " + service_info.process + " " + service_info.started);

                            if (service_info.started && service_info.pid != 0 && service_info.process != null) {
                                Log.v("3c.lib", "Service " + service_class.getSimpleName() + " uid " + service_info.uid + " running");
                                return true;
                            }
                        }
                    }
                }
            }
        }

        Log.v("3c.lib", "Service " + service_class.getSimpleName() + " NOT running");
        return false;
    }

    /**
     * Builds an explicit intent for the class and tags it with its simple name under "class".
     * FLAG_ACTIVITY_NEW_TASK lets the intent start an activity from a non-Activity context.
     */
    public static Intent getClassIntent(Context ctx, Class<?> classKey) {
        Intent intent = new Intent(ctx, classKey);
        intent.putExtra("class", classKey.getSimpleName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static <T> boolean contains(T[] array, T v) {
        return indexOf(array, v) != -1;
    }

    /**
     * Uses the stored element's equals, skipping null slots. A null array gives -1, and so does
     * searching for null unless an element's equals accepts it.
     */
    public static <T> int indexOf(T[] array, T v) {
        if (array == null) return -1;
        for (int i = 0; i < array.length; i++) if (array[i] != null && array[i].equals(v)) return i;
        return -1;
    }

    /**
     * Downloads source_url into a cache file named after the last URL path segment; for example,
     * ".../files/x.zip" becomes "<cache>/x.zip". The task is returned after executeUI has been
     * called on it. Progress and the final result reach dl through onProgressUpdate and
     * onPostExecute.
     */
    public static lib3c_task<Void, Integer, Void> downloadFile(
            final Context ctx, final String source_url, final boolean to_sd, final DownloadListener dl) {
        return new lib3c_task<Void, Integer, Void>() {
            // Written during the background step and read by onPostExecute to report the outcome.
            private boolean success;
            private String dest_file;

            @Override
            protected Void doInBackground(Void... params) {
                if (to_sd) {
                    // getExternalFilesDir returns null when external storage is unavailable, and
                    // the internal cache directory is used instead.
                    File cacheDir = ctx.getExternalFilesDir("cache");
                    if (cacheDir == null) cacheDir = ctx.getCacheDir();
                    dest_file = cacheDir.getPath() + "/" + source_url.substring(source_url.lastIndexOf('/') + 1);
                } else {
                    dest_file = ctx.getCacheDir().getPath() + "/" + source_url.substring(source_url.lastIndexOf('/') + 1);
                }

                HttpURLConnection urlConnection = null;
                BufferedInputStream in = null;
                BufferedOutputStream out = null;
                try {
                    Log.d("3c.lib", "Downloading " + source_url + " to " + dest_file);
                    URL url = new URL(source_url);
                    urlConnection = (HttpURLConnection) url.openConnection();

                    // The content length is -1 when the server does not send one, and that value
                    // is passed on as the progress total.
                    int maxCount = urlConnection.getContentLength();
                    publishProgress(0, maxCount);

                    in = new BufferedInputStream(url.openStream());
                    out = new BufferedOutputStream(new FileOutputStream(dest_file));

                    // Sized to about one hundredth of the content, with a 1024-byte minimum:
                    // 500000 bytes gives a 5000-byte buffer, while 50000 bytes or an unknown
                    // length gives 1024.
                    byte[] buffer = new byte[maxCount / 100 > 1024 ? maxCount / 100 : 1024];
                    int count;
                    int total = 0;
                    // Cancellation stops the copy between reads, leaving a partial file behind.
                    while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                        out.write(buffer, 0, count);
                        total += count;
                        publishProgress(total, maxCount);
                    }

                    // make it global readable, writeable by owner only
                    lib3c_2.chmod(false, false, "755", dest_file);

                    // success
                    success = !isCancelled();
                } catch (Exception e) {
                    Log.e("3c.lib", "Failed to download " + source_url, e);
                    success = false;
                } finally {
                    // The streams and the connection are released on every path, and close errors
                    // are ignored so they cannot replace the recorded outcome.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // values[0] is the number of bytes written so far and values[1] is the content
                // length, which may be -1.
                if (dl != null) dl.onProgress(values[0], values[1]);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // dest_file is the path computed at the start of the background step, reported
                // even when the download failed.
                if (dl != null) dl.onDownload(dest_file, success);
            }

        }.executeUI();
    }
}
