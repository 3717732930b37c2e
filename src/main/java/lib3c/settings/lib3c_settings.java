/*
 * Static, process-wide access to the app's preferences. It lazily opens one shared-preferences
 * store from the application context and puts typed getters and setters over it for theme,
 * colours, font sizes, language, storage paths, backups, temperature units and notification
 * options. Many getters cache their parsed result in static fields on the first call, so a changed
 * preference is seen only after clearSettingsCache nulls those fields. Theme-dependent defaults
 * start at getLightTheme, which resolves the stored light, dark or follow-system value, and feed
 * the colour getters and setDefaultColors. Storage paths are worked out once, written back to the
 * store, and read from the store on later calls.
 */
package lib3c.settings;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.util.Locale;

import lib3c.files.lib3c_file_create;
import lib3c.files.lib3c_files;
import lib3c.files.utils.lib3c_mount_info;
import lib3c.lib3c_2;
import lib3c.lib3c_utils;
import lib3c.settings.db.lib3c_shared_prefs;
import lib3c.shell.lib3c_shell_runner;

public class lib3c_settings {
    public static final String TAG = "3c.settings";
    /**
     * Fallback colours for user, kernel and system process rows, one per theme. setDefaultColors
     * writes them to the store, and the matching getters return them when no usable colour is
     * stored.
     */
    public final static int DEFAULT_USER_COLOR_LIGHT = 0xFF0048FF;
    public final static int DEFAULT_USER_COLOR_DARK = 0xFF539DFF;
    public final static int DEFAULT_KERNEL_COLOR_LIGHT = 0xFF2DAD00;
    public final static int DEFAULT_KERNEL_COLOR_DARK = 0xFF00FF00;
    public final static int DEFAULT_SYSTEM_COLOR_LIGHT = 0xFFFF6262;
    public final static int DEFAULT_SYSTEM_COLOR_DARK = 0xFFFF3955;
    /**
     * Created lazily by getSharedPrefs or reloadSharedPrefs and not replaced afterwards, so every
     * accessor here shares this one store.
     */
    private static lib3c_shared_prefs sharedPrefs = null;
    /**
     * Each of these boxed fields stays null until its getter first computes it; clearSettingsCache
     * resets them all to null to force a re-read.
     */
    private static Float font_size = null;
    private static Boolean light_theme = null;
    private static Boolean material_theme = null;
    private static Boolean icon_color_theme = null;
    private static Integer back_color = null;
    private static Integer usage_color = null;
    private static Integer user_color = null;
    private static Integer system_color = null;
    private static Integer kernel_color = null;
    /**
     * Public, and also reset by clearSettingsCache; getUpdatedLanguage overwrites it on every
     * call, so getLanguage returns the last resolved value.
     */
    public static String current_language = null;
    /**
     * Suffix added to a storage root or to the data folder in getBackupLocation; its leading slash
     * is what separates it from the root path.
     */
    public static String BACKUP_LOCATION = "/backups";

    /**
     * Store key holding the resolved data path string. It differs from the resource key
     * R.string.PREFSKEY_APP_DATA, which holds the "1"/"0" folder choice.
     */
    public static String PREFSKEY_APP_DATA = "prefs.data.directory";

    public static void installZipFile(Context ctx, String path) {
        // The target sits under the app's private data directory. File.lastModified returns 0 when
        // the file does not exist yet, so a missing ZIP always counts as older than the APK and
        // gets copied.
        File file = new File(ctx.getApplicationInfo().dataDir + "/" + path);
        long zip_date = file.lastModified();
        long as_date = new File(ctx.getApplicationInfo().sourceDir).lastModified();
        Log.d("3c.lib", "Installing ZIP file " + path);

        // Only a ZIP written after the APK file was last modified is kept; equal timestamps still
        // trigger a copy.
        if (zip_date > as_date) {
            Log.v("3c.lib", "No need to copy asset file " + path + " zip newer (" + zip_date + ") than apk (" + as_date + ") not forced");
            return;
        }
        Log.v("3c.lib", "Need to copy asset file " + path + " zip older (" + zip_date + ") than apk (" + as_date + ")");
        // The asset is stored under the same name with .mp3 in place of .zip, and every occurrence
        // is replaced; e.g. data.zip is read from the asset data.mp3.
        String zipfile = path.replace(".zip", ".mp3"); // in assets
        // Extraction into the app data location is skipped when the copy reports failure.
        if (lib3c_utils.copyAssetFile(ctx, zipfile, file.getAbsolutePath()))
            lib3c_files.extractZipFile(ctx, file.getAbsolutePath(), lib3c_settings.getAppDataLocation(ctx), null, null, null);
    }

    /* Get shared preferences */
    public static synchronized lib3c_shared_prefs getSharedPrefs() {
        // Synchronized so that concurrent first calls create a single instance. It uses the global
        // application context from lib3c_2, so that context must be available before the first
        // call.
        if (sharedPrefs == null) {
            sharedPrefs = new lib3c_shared_prefs(lib3c_2.getAppContext());
        }

        return sharedPrefs;
    }

    /* Create shared preferences if not yet loaded */
    public static void reloadSharedPrefs(Context ctx) {
        // Do not recreate new shared preferences if 'sharedPrefs' is currently in use
        if (sharedPrefs == null)
        {
            // Unlike getSharedPrefs, this takes the context from the caller and is not
            // synchronized.
            sharedPrefs = new lib3c_shared_prefs(ctx.getApplicationContext());
        }
    }

    public static void commitSharedPrefs(Editor editor) {
        // Blocking write that returns only after the store has been saved.
        editor.commit();
    }

    public static void applySharedPrefs(Editor editor) {
        try {
            // Asynchronous write; if apply throws, the method falls back to a blocking commit.
            editor.apply();
        } catch (Exception e) {
            editor.commit();
        }
    }

    public static Editor getSharedPrefsEditor() {
        return getSharedPrefs().edit();
    }

    /**
     * Clears only the in-memory values and leaves the store untouched, so the next getter call
     * re-reads and re-parses its preference.
     */
    public static void clearSettingsCache() {
        font_size = null;
        light_theme = null;
        material_theme = null;
        icon_color_theme = null;
        back_color = null;
        usage_color = null;
        user_color = null;
        system_color = null;
        kernel_color = null;
        current_language = null;
    }

    public static float getFontSize() {
        if (font_size != null) return font_size.floatValue();
        
        Context ctx = lib3c_2.getAppContext();
        // The preference is a string index, not a size, and its default comes from a resource
        // string.
        String font_size_string = getSharedPrefs().getString(ctx.getString(R.string.PREFSKEY_FONT_SIZE), ctx.getString(R.string.prefs_font_size_default));
        try {

            // Index to size: 0→12, 1→14, 3→18, 4→20, 5→25, 6→30. Any other number, including 2,
            // gives 16.
            switch (Integer.parseInt(font_size_string)) {
                case 0:
                    font_size = (float) 12.0;
                    break;
                case 1:
                    font_size = (float) 14.0;
                    break;
                case 3:
                    font_size = (float) 18.0;
                    break;
                case 4:
                    font_size = (float) 20.0;
                    break;
                case 5:
                    font_size = (float) 25.0;
                    break;
                case 6:
                    font_size = (float) 30.0;
                    break;
                default:
                    font_size = (float) 16.0;
                    break;
            }
        } catch (Exception e) {
            // A non-numeric stored value falls back to the same 16 as the default case.
            font_size = (float) 16.0;
        }

        return font_size.floatValue();
    }

    public static int getBackColor() {
        // Translucent mid grey: alpha 0x10 (about 6%) on the light theme and 0x20 (about 12.5%) on
        // the dark theme.
        if (back_color == null) {
            if (getLightTheme()) {
                back_color = 0x10808080;

            } else {
                back_color = 0x20808080;
            }
        }

        return back_color.intValue();
    }

    public static int getUsageColor() {
        if (usage_color == null) {
            Context ctx = lib3c_2.getAppContext();
            try {
                // Stored as a colour string such as "#FF33B5E5"; the theme-dependent default is
                // used when the key is absent.
                String usageColor = getSharedPrefs().getString(ctx.getString(R.string.PREFSKEY_USAGE_COLOR), getLightTheme() ? "#FF0069FF" : "#FF33B5E5");
                usage_color = Color.parseColor(usageColor);
            } catch (Exception e) {
                // An unparsable stored string falls back to the same theme defaults as an absent
                // key.
                usage_color = getLightTheme() ? 0xFF0069FF : 0xFF33B5E5;
            }
        }

        return usage_color.intValue();
    }

    public static boolean isLightSet() {
        // Below API 29 this always reports a theme as set, without reading the store.
        if (!lib3c_utils.isMinAPI(29)) return true;
        
         // The stored int is 1 (light), 0 (dark) or -1 (follow system). An absent key and a stored
         // -1 both read as -1 here, so the result is true only for an explicit light or dark
         // choice.
         return getSharedPrefs().getInt(lib3c_2.getAppContext().getString(R.string.PREFSKEY_LIGHT_THEME), -1) != -1;
    }

    public static int getLightThemeRaw() {
        Context ctx = lib3c_2.getAppContext();
        String key = ctx.getString(R.string.PREFSKEY_LIGHT_THEME);
        // -2 is a sentinel meaning the key is absent, because the values written below and by
        // setLightTheme are only 1, 0 or -1.
        int iret = getSharedPrefs().getInt(key, -2);
        if (iret == -2) {
            // Moves the older boolean "lightTheme" preference into the int form: true becomes 1
            // and false becomes 0.
            if (getSharedPrefs().contains("lightTheme")) {
                light_theme = getSharedPrefs().getBoolean("lightTheme", true);
                iret = light_theme ? 1 : 0;
            } else if (lib3c_utils.isMinAPI(29)) {
                // On API 29 and later, with no stored choice, the default is to follow the system.
                // light_theme is set from the current night-mode bits, while -1 is what gets
                // stored.
                light_theme = (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
                iret = -1;
            } else {
                light_theme = true;
                iret = 1;
            }
            
            // Because the result is stored, the migration and default choice run only once; later
            // calls find the key and skip this branch.
            getSharedPrefsEditor().putInt(key, iret).apply();
        } 
        
        // Side effect: the branches above may already have filled the light_theme cache.
        return iret;
    }

    public static boolean getLightTheme() {
        if (light_theme == null) {
            // -1 means follow the system. It is resolved from the configuration's night-mode bits
            // at the time of this first call and cached until clearSettingsCache; e.g.
            // UI_MODE_NIGHT_YES gives false, the dark theme.
            int iret = getLightThemeRaw();
            if (iret == -1) {
                Context ctx = lib3c_2.getAppContext();
                light_theme = (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
            } else {
                light_theme = iret != 0;
            }
        }

        return light_theme.booleanValue();
    }

    public static void setLightTheme(Context ctx, boolean light) {
        Editor editor = getSharedPrefs().edit();
        // stored as the 1 (light) / 0 (dark) that getLightThemeRaw reads
        editor.putInt(ctx.getString(R.string.PREFSKEY_LIGHT_THEME), light ? 1 : 0);
        applySharedPrefs(editor);

        // Switching theme also overwrites the stored process and log colours with that theme's
        // defaults, replacing any custom choices.
        setDefaultColors(ctx, light);
    }

    private static boolean getIconAndroidTheme() {
        Context ctx = lib3c_2.getAppContext();
        // The icon theme is a string code, "1" by default; codes "1" and "4" count as the material
        // theme.
        String theme = getSharedPrefs().getString(ctx.getString(R.string.PREFSKEY_ICON_THEME), "1");

        return (theme.equals("1") || theme.equals("4"));
    }

    public static boolean getMaterialTheme() {
        if (material_theme == null) {
            material_theme = getIconAndroidTheme();
        }

        return material_theme.booleanValue();
    }

    public static boolean getIconColorTheme() {
        if (icon_color_theme == null) {
            Context ctx = lib3c_2.getAppContext();
            String theme = getSharedPrefs().getString(ctx.getString(R.string.PREFSKEY_ICON_THEME), "1");

            // Codes "3" and "4" turn on coloured icons, so "4" is both material and coloured,
            // while "0" is the code getRemoveIcons checks.
            icon_color_theme = (theme.equals("3") || theme.equals("4"));
        }

        return icon_color_theme.booleanValue();
    }

    public static boolean getTintedGreyColorTheme() {
        if (getIconColorTheme()) {
            float hsv[] = new float[3];
            Color.colorToHSV(getUsageColor(), hsv);
            // Saturation 0 means the usage colour is a grey, e.g. 0xFF808080; this counts only
            // when coloured icons are on.
            return hsv[1] == 0.0f;
        } else return false;
    }

    public static boolean getGreyColorTheme() {
        float[] hsv = new float[3];
        Color.colorToHSV(getUsageColor(), hsv);
        // Same grey test as getTintedGreyColorTheme, applied regardless of the icon theme.
        return hsv[1] == 0.0f;
    }

    public static int getUserColor() {
        if (user_color != null) return user_color.intValue();

        try {
            // Any exception while reading or parsing is swallowed and leads to the theme default
            // below.
            String value = getSharedPrefs().getString(lib3c_2.getAppContext().getString(R.string.PREFSKEY_USER_COLOR), null);
            if (value != null) {
                int ret = Color.parseColor(value);
                // A colour with a zero alpha byte is fully transparent and is rejected. E.g.
                // "#00FF0000" falls through to the default, while "#FF0000" parses to 0xFFFF0000
                // and is kept.
                if ((ret & 0xFF000000) != 0) {
                    user_color = ret;
                    return user_color;
                }
            }
        } catch (Exception e) {
        }

        // The fallback is cached too, so a colour stored later is picked up only after
        // clearSettingsCache.
        user_color = getLightTheme() ? DEFAULT_USER_COLOR_LIGHT : DEFAULT_USER_COLOR_DARK;

        return user_color;
    }

    /* Get font size for usage line */
    public static float getUsageFontSize() {
        // Six less than the main font size, clamped to the range 8 to 14: 12→8, 16→10, 20→14,
        // 30→14.
        float res = getFontSize() - 6.0f;
        if (res > 14.0f) return 14.0f;
        else if (res < 8.0f) return 8.0f;
        else return res;
    }

    /* Get color for system processes */
    public static int getSystemColor() {
        // Same read, alpha check and theme fallback as getUserColor, using the system-process
        // defaults.
        if (system_color != null) return system_color.intValue();

        try {
            String value = getSharedPrefs().getString(lib3c_2.getAppContext().getString(R.string.PREFSKEY_SYSTEM_COLOR), null);
            if (value != null) {
                int ret = Color.parseColor(value);
                if ((ret & 0xFF000000) != 0) {
                    system_color = ret;
                    return system_color;
                }
            }
        } catch (Exception e) {
        }

        system_color = getLightTheme() ? DEFAULT_SYSTEM_COLOR_LIGHT : DEFAULT_SYSTEM_COLOR_DARK;

        return system_color;
    }

    /* Get color for kernel processes */
    public static int getKernelColor() {
        // Same read, alpha check and theme fallback as getUserColor, using the kernel-process
        // defaults.
        if (kernel_color != null) return kernel_color.intValue();

        try {
            String value = getSharedPrefs().getString(lib3c_2.getAppContext().getString(R.string.PREFSKEY_KERNEL_COLOR), null);
            if (value != null) {
                int ret = Color.parseColor(value);
                if ((ret & 0xFF000000) != 0) {
                    kernel_color = ret;
                    return kernel_color;
                }
            }
        } catch (Exception e) {
        }

        kernel_color = getLightTheme() ? DEFAULT_KERNEL_COLOR_LIGHT : DEFAULT_KERNEL_COLOR_DARK;

        return kernel_color;
    }

    public static boolean getRemoveIcons(Context ctx) {
        // Icon theme code "0" means icons are removed; the default "1" keeps them.
        String theme = getSharedPrefs().getString(ctx.getString(R.string.PREFSKEY_ICON_THEME), "1");
        return (theme.equals("0"));
    }

    public static boolean getRemoveIcons() {
        return getRemoveIcons(lib3c_2.getAppContext());
    }

    public static void setUIPrefs(String key, int value) {
        Log.v("3c.settings", "Saving UI prefs " + key + " = " + value);
        Editor editor = getSharedPrefs().edit();
        // Generic writer for any key; like the other setters it goes through applySharedPrefs, so
        // the write is asynchronous.
        editor.putInt(key, value);
        applySharedPrefs(editor);
    }

    public static void setUIPrefs(String key, long value) {
        Editor editor = getSharedPrefs().edit();
        editor.putLong(key, value);
        applySharedPrefs(editor);
    }

    public static void setUIPrefs(String key, String value) {
        Editor editor = getSharedPrefs().edit();
        editor.putString(key, value);
        applySharedPrefs(editor);
    }

    public static int getUIPrefs(String key, int defValue) {
        return getSharedPrefs().getInt(key, defValue);
    }

    public static long getUIPrefs(String key, long defValue) {
        return getSharedPrefs().getLong(key, defValue);
    }

    public static String getUIPrefs(String key, String defValue) {
        return getSharedPrefs().getString(key, defValue);
    }

    public static void setUIPrefs(String key, boolean value) {
        Editor editor = getSharedPrefs().edit();
        editor.putBoolean(key, value);
        applySharedPrefs(editor);
    }

    /* Remove a specific preference */
    public static void removeUIPrefs(String key) {
        Editor editor = getSharedPrefs().edit();
        editor.remove(key);
        applySharedPrefs(editor);
    }

    /* Get a specific preference as boolean */
    public static boolean getUIPrefs(String key, boolean defValue) {
        boolean res = getSharedPrefs().getBoolean(key, defValue);
        Log.v("3c.settings", "Got UI prefs " + key + " = " + res);
        return res;
    }

    public static String getLanguage(Context ctx) {
        if (current_language == null) {
            // The first call resolves through getUpdatedLanguage, which fills current_language;
            // later calls return the cached code without reading the store.
            return getUpdatedLanguage(ctx, ctx.getResources().getConfiguration());
        } else return current_language;
    }

    public static String getUpdatedLanguage(Context ctx, Configuration conf) {
        // An empty stored string, which is also the default, means no explicit choice, so the
        // language follows the passed configuration's locale.
        current_language = getSharedPrefs().getString(ctx.getString(R.string.PREFSKEY_LANGUAGE), "");

        if (current_language.equals("")) {
            // Uses the passed configuration rather than the context's own, giving a code such as
            // "en" for an English locale.
            current_language = conf.locale.getLanguage();
            if (current_language == null) {
                current_language = Locale.getDefault().getLanguage();
            }
        }
        Log.v("3c.settings", "Got language " + current_language);
        
        return current_language;
    }

    public static void setLanguage(Context ctx, String selectedLang) {
        Editor sharedPrefsEditor = getSharedPrefsEditor();
        sharedPrefsEditor.putString(ctx.getString(R.string.PREFSKEY_LANGUAGE), selectedLang);
        applySharedPrefs(sharedPrefsEditor);
    }

    public static boolean getLanguageHelp(Context ctx) {
        // Defaults to true when never set.
        return getSharedPrefs().getBoolean(ctx.getString(R.string.PREFSKEY_LANGUAGE_HELP), true);
    }

    public static int getToolBarBackgroundColor() {
        int base = getUsageColor();
        // Keeps the RGB of the usage colour and masks its alpha with 0x40. An opaque 0xFF33B5E5
        // becomes 0x4033B5E5 (about 25% opacity), while an alpha without bit 0x40, such as 0x80,
        // becomes 0.
        return base & 0x40FFFFFF;
    }
    
    public static float getTabFontSize(Context ctx) {
        // Falls back to the main font-size default resource when the tab key is unset. parseInt
        // throws NumberFormatException for a non-numeric value, and that exception reaches the
        // caller.
        String font_size_value = getSharedPrefs().getString(ctx.getString(R.string.PREFSKEY_TAB_FONT_SIZE), ctx.getString(R.string.prefs_font_size_default));
        // Index to size: 0→9, 1→11.7, 3→18, 4→22.5, anything else 14.4. The result is not cached.
        switch (Integer.parseInt(font_size_value)) {
            case 0:
                return (float) 9.0;
            case 1:
                return (float) 11.7;
            case 3:
                return (float) 18.0;
            case 4:
                return (float) 22.5;
            default:
                return (float) 14.4;
        }
    }

    public static int getTabStyle(Context ctx) {
        String style_value = getSharedPrefs().getString(ctx.getString(R.string.PREFSKEY_TAB_STYLE), "0");

        // Parsed on every call; the default style is 0.
        return Integer.parseInt(style_value);
    }
    
    public static String getAppCrashFile(Context ctx) {
        // Depends on getAppDataLocation ending with "/", which both paths it builds itself do.
        return getAppDataLocation(ctx) + "support/crash_reports.txt";
    }
    
    public static String getAppLogFile(Context ctx, String package_name) {
        return getAppDataLocation(ctx) + "logs/" + package_name + ".txt";
    }

    public static String getAppDataLocation(Context ctx) {
        // The resolved path is cached in the store, so the storage probe below runs only until a
        // path has been saved.
        String cached = getSharedPrefs().getString(PREFSKEY_APP_DATA, null);
        if (cached != null) return cached;

        String folder = getAppDataFolder(ctx);

        String output;
        // Prefers an existing folder named after the app at the storage root, and otherwise uses
        // Android/data/<package>/. Which choice was made is recorded under the resource key.
        if (new File(lib3c_mount_info.getExternalStorageDirectory(ctx).getPath() + "/" + folder + "/").exists()) {
            output = lib3c_mount_info.getExternalStorageDirectory(ctx).getPath() + "/" + folder + "/";
            setAppDataLocationPrefs(ctx, "1");
        } else {
            output = lib3c_mount_info.getExternalStorageDirectory(ctx).getPath() + "/Android/data/" + ctx.getPackageName() + "/";
            setAppDataLocationPrefs(ctx, "0");
        }
        
        // Next time read values from shared prefs
        setAppDataLocation(output);
        
        return output;
    }

    /**
     * Folder name of the app's data at the storage root.
     */
    private static String getAppDataFolder(Context ctx) {
        String folder;
        String package_name = ctx.getPackageName();
        // Maps package-name prefixes to a short folder name; a package matching none of them gets
        // "at".
        if (package_name.startsWith("ccc71.bmw")) folder = "bmw";
        else if (package_name.startsWith("ccc71.pmw")) folder = "pmw";
        else if (package_name.startsWith("ccc71.tm")) folder = "tm";
        else if (package_name.startsWith("ccc71.cpu")) folder = "cpu";
        else if (package_name.startsWith("ccc71.mtw")) folder = "mtw";
        else folder = "at";
        return folder;
    }

    /**
     * Sets the app data location from the PREFSKEY_APP_DATA choice: "1" the folder at the storage
     * root, "0" the app's Android/data folder; any other value is the path itself.
     */
    public static void setAppDataLocation(Context ctx, String location) {
        String root = lib3c_mount_info.getExternalStorageDirectory(ctx).getPath();
        // Builds the same two paths that getAppDataLocation chooses between.
        if ("1".equals(location)) setAppDataLocation(root + "/" + getAppDataFolder(ctx) + "/");
        else if ("0".equals(location)) setAppDataLocation(root + "/Android/data/" + ctx.getPackageName() + "/");
        else setAppDataLocation(location);
    }

    public static void setAppDataLocation(String output) {
        Editor sharedPrefsEditor = getSharedPrefsEditor();
        // Stores the literal path string under PREFSKEY_APP_DATA. getAppDataLocation returns it on
        // later calls without checking that the folder exists.
        sharedPrefsEditor.putString(PREFSKEY_APP_DATA, output);
        applySharedPrefs(sharedPrefsEditor);
    }

    public static void setAppDataLocationPrefs(Context ctx, String value) {
        Editor sharedPrefsEditor = getSharedPrefsEditor();
        // Unlike setAppDataLocation, this writes the folder choice ("1" or "0") under the resource
        // key rather than a path.
        sharedPrefsEditor.putString(ctx.getString(R.string.PREFSKEY_APP_DATA), value);
        applySharedPrefs(sharedPrefsEditor);
    }

    public static String getAppDataLocationPrefs(Context ctx) {
        // Defaults to "1", the storage-root folder, when no choice is stored.
        return getSharedPrefs().getString(ctx.getString(R.string.PREFSKEY_APP_DATA), "1");
    }

    public static void setDefaultColors(Context ctx, boolean lightTheme) {
        // Writes seven colour preferences: the process colours come from the class constants, and
        // the log-level colours are fixed here.
        if (lightTheme) {
            setUserColor(ctx, DEFAULT_USER_COLOR_LIGHT);
            setSystemColor(ctx, DEFAULT_SYSTEM_COLOR_LIGHT);
            setKernelColor(ctx, DEFAULT_KERNEL_COLOR_LIGHT);
            setLogInfoColor(ctx, 0xFF3030CF);
            setLogDebugColor(ctx, 0xFF30CF30);
            setLogWarnColor(ctx, 0xFFCF9030);
            setLogErrorColor(ctx, 0xFFCF3030);
        } else {
            setUserColor(ctx, DEFAULT_USER_COLOR_DARK);
            setSystemColor(ctx, DEFAULT_SYSTEM_COLOR_DARK);
            setKernelColor(ctx, DEFAULT_KERNEL_COLOR_DARK);
            setLogInfoColor(ctx, 0xFF6060FF);
            setLogDebugColor(ctx, 0xFF60FF60);
            setLogWarnColor(ctx, 0xFFFFC060);
            setLogErrorColor(ctx, 0xFFFF6060);
        }
    }

    public static void setUsageColor(Context ctx, int color) {
        Editor sharedPrefsEditor = getSharedPrefsEditor();
        // %X renders the int as unsigned hex, e.g. 0xFF0048FF becomes "#FF0048FF", the #AARRGGBB
        // form that Color.parseColor reads back.
        sharedPrefsEditor.putString(ctx.getString(R.string.PREFSKEY_USAGE_COLOR), String.format("#%X", color));
        applySharedPrefs(sharedPrefsEditor);
    }

    public static void setSystemColor(Context ctx, int color) {
        Editor sharedPrefsEditor = getSharedPrefsEditor();
        sharedPrefsEditor.putString(ctx.getString(R.string.PREFSKEY_SYSTEM_COLOR), String.format("#%X", color));
        applySharedPrefs(sharedPrefsEditor);
    }

    public static void setUserColor(Context ctx, int color) {
        Editor sharedPrefsEditor = getSharedPrefsEditor();
        sharedPrefsEditor.putString(ctx.getString(R.string.PREFSKEY_USER_COLOR), String.format("#%X", color));
        applySharedPrefs(sharedPrefsEditor);
    }

    public static void setKernelColor(Context ctx, int color) {
        Editor sharedPrefsEditor = getSharedPrefsEditor();
        sharedPrefsEditor.putString(ctx.getString(R.string.PREFSKEY_KERNEL_COLOR), String.format("#%X", color));
        applySharedPrefs(sharedPrefsEditor);
    }

    public static void setLogDebugColor(Context ctx, int color) {
        Editor sharedPrefsEditor = getSharedPrefsEditor();
        sharedPrefsEditor.putString(ctx.getString(R.string.PREFSKEY_LOG_DEBUG_COLOR), String.format("#%X", color));
        applySharedPrefs(sharedPrefsEditor);
    }

    public static void setLogErrorColor(Context ctx, int color) {
        Editor sharedPrefsEditor = getSharedPrefsEditor();
        sharedPrefsEditor.putString(ctx.getString(R.string.PREFSKEY_LOG_ERROR_COLOR), String.format("#%X", color));
        applySharedPrefs(sharedPrefsEditor);
    }

    public static void setLogInfoColor(Context ctx, int color) {
        Editor sharedPrefsEditor = getSharedPrefsEditor();
        sharedPrefsEditor.putString(ctx.getString(R.string.PREFSKEY_LOG_INFO_COLOR), String.format("#%X", color));
        applySharedPrefs(sharedPrefsEditor);
    }

    public static void setLogWarnColor(Context ctx, int color) {
        Editor sharedPrefsEditor = getSharedPrefsEditor();
        sharedPrefsEditor.putString(ctx.getString(R.string.PREFSKEY_LOG_WARN_COLOR), String.format("#%X", color));
        applySharedPrefs(sharedPrefsEditor);
    }

    public static String[] getBackupsLocations() {
        String primary = getBackupLocation();
        String alternate = getSecondaryBackupLocation();
        // The secondary location is added only when it is set and is not the same string as the
        // primary.
        if (alternate == null || alternate.equals(primary))
            return new String[] { primary };
        
        // Also returns a single entry when the file objects lib3c_file_create makes for the two
        // paths compare equal.
        if (lib3c_file_create.create(primary).equals(lib3c_file_create.create(alternate))) return new String[] { primary };
        
        return new String[] { primary, alternate };
    }

    public static String getBackupLocation() {
        Context ctx = lib3c_2.getAppContext();
        String cached = getSharedPrefs().getString(ctx.getString(R.string.PREFSKEY_BACKUP_LOCATION), null);
        // A stored path missing its trailing slash is fixed and written back, so callers can
        // append file names directly.
        if (cached != null) {
            if (!cached.endsWith("/")) {
                cached = cached + "/";
                setBackupLocation(ctx, cached);
            }

            return cached;
        }

        // Default when nothing is stored: a backups folder at the storage root.
        String backupFolder = lib3c_mount_info.getExternalStorageDirectory(ctx).getPath() + BACKUP_LOCATION;

        // getAppDataLocation ends with "/", so this path contains "//backups". File normalises the
        // doubled separator, and the endsWith test below depends on that.
        File old_backups = new File(getAppDataLocation(ctx) + BACKUP_LOCATION);
        // When app data lives under Android/data/<package>/, backups go to the storage-root folder
        // and any existing ones are moved there. Otherwise backups stay inside the app data
        // folder.
        if (old_backups.getPath().endsWith("/Android/data/" + ctx.getPackageName() + BACKUP_LOCATION)) {
            String oldPath = old_backups.getPath();
            String file = old_backups.getPath();
            if (old_backups.exists()) {
                // mkdir -p creates the target, mv moves the old folder's contents into it, and
                // rmdir then removes the emptied old folder.
                lib3c_shell_runner sr = new lib3c_shell_runner("mkdir -p " + backupFolder + "\n" + "mv " + file + "/* " + backupFolder + "/\n" + "rmdir " + oldPath + "\n");
                sr.run();
            }
        } else {
            backupFolder = old_backups.getPath();
        }

        if (!backupFolder.endsWith("/")) {
            backupFolder = backupFolder + "/";
        }

        // Storing the result means the move above runs only while no backup location is stored.
        setBackupLocation(ctx, backupFolder);

        return backupFolder;
    }

    public static String getSecondaryBackupLocation() {
        Context ctx = lib3c_2.getAppContext();
        // No default location: null is returned when unset, and getBackupsLocations then lists
        // only the primary.
        String cached = getSharedPrefs().getString(ctx.getString(R.string.PREFSKEY_SECONDARY_BACKUP_LOCATION), null);
        if (cached != null) {
            if (!cached.endsWith("/")) {
                cached = cached + "/";
                setSecondaryBackupLocation(ctx, cached);
            }
            return cached;
        } else return getSharedPrefs().getString(ctx.getString(R.string.PREFSKEY_SECONDARY_BACKUP_LOCATION), null);
    }

    public static void setBackupLocation(Context ctx, String value) {
        Editor sharedPrefsEditor = getSharedPrefsEditor();
        sharedPrefsEditor.putString(ctx.getString(R.string.PREFSKEY_BACKUP_LOCATION), value);
        applySharedPrefs(sharedPrefsEditor);
    }

    public static void setSecondaryBackupLocation(Context ctx, String value) {
        Editor sharedPrefsEditor = getSharedPrefsEditor();
        sharedPrefsEditor.putString(ctx.getString(R.string.PREFSKEY_SECONDARY_BACKUP_LOCATION), value);
        applySharedPrefs(sharedPrefsEditor);
    }

    public static String getTemperatureString(Context ctx, float temp) {
        switch (getTemperatureUnit(ctx)) {
            case 1:
                // The input is Celsius, worked in tenths and truncated: 36.6 → 366 → 366*9/5 = 658
                // (integer division) + 320 = 978 → "97.8°F".
                temp = (int) (temp * 10) * 9 / 5 + 320;
                return (temp / 10.0f) + "°F";
            case 2:
                // Kelvin in tenths: 36.6 → 366 + 2731 = 3097 → "309.7°K".
                temp = (int) (temp * 10) + 2731;
                return (temp / 10.0f) + "°K";
        }
        // Unit 0 and any unknown unit print the Celsius value unchanged, e.g. "36.6°C".
        return temp + "°C";
    }

    public static String getTemperatureString(Context ctx, int temp) {
        switch (getTemperatureUnit(ctx)) {
            case 1:
                // Integer input: 37 → 370*9/5 = 666 + 320 = 986 → "98.6°F".
                temp = temp * 10 * 9 / 5 + 320;
                return (temp / 10.0f) + "°F";
            case 2:
                temp = temp * 10 + 2731;
                return (temp / 10.0f) + "°K";
        }
        // Celsius keeps the integer form with no decimal, e.g. "37°C".
        return temp + "°C";
    }

    public static String getTemperatureString(int unit, float temp) {
        // Same conversions as the context overloads, but the unit is passed in, so no preference
        // is read.
        if (unit != 0) {
            switch (unit) {
                case 1:
                    temp = (int) (temp * 10) * 9 / 5 + 320;
                    return (temp / 10.0f) + "°F";
                case 2:
                    temp = (int) (temp * 10) + 2731;
                    return (temp / 10.0f) + "°K";
            }
        }
        return temp + "°C";
    }

    public static int getTemperatureUnit(Context ctx) {
        // 0 is Celsius (the default), 1 Fahrenheit and 2 Kelvin; a non-numeric stored value makes
        // parseInt throw.
        String unit = getSharedPrefs().getString(ctx.getString(R.string.PREFSKEY_TEMPERATURE), "0");

        return Integer.parseInt(unit);
    }

    public static String getTemperatureUnitString(Context ctx) {
        switch (getTemperatureUnit(ctx)) {
            case 1:
                return "°F";
            case 2:
                return "°K";
        }
        return "°C";
    }

    public static float getActualTemperature(int unit, float temp) {
        switch (unit) {
            case 1:
                // Numeric counterpart of getTemperatureString with the same tenths truncation;
                // e.g. unit 1 turns 20.05 into 200*9/5 + 320 = 680, then 68.0.
                temp = (int) (temp * 10) * 9 / 5 + 320;
                temp /= 10;
                break;
            case 2:
                temp = (int) (temp * 10) + 2731;
                temp /= 10;
                break;
         }
        return temp;
    }

    public static boolean getNotifHidden(Context ctx) {
        // Notification is never hidden from API 26 on
        if (lib3c_utils.isMinAPI(26)) return false;
        
        return getSharedPrefs().getBoolean(ctx.getString(R.string.PREFSKEY_NOTIF_HIDDEN), false);
    }
    
    public static int getNotifShortcut(Context ctx) {
        // -1 when no shortcut is stored.
        return getSharedPrefs().getInt(ctx.getString(R.string.PREFSKEY_NOTIFICATION_SHORTCUT), -1);
    }
    
    public static void setNotifShortcut(Context ctx, int shortcut) {
        Editor sharedPrefsEditor = getSharedPrefsEditor();
        sharedPrefsEditor.putInt(ctx.getString(R.string.PREFSKEY_NOTIFICATION_SHORTCUT), shortcut);
        applySharedPrefs(sharedPrefsEditor);
    }
    
    public static boolean getEstimationDurationUnit(Context ctx) {
        // Defaults to true when never set.
        return getSharedPrefs().getBoolean(ctx.getString(R.string.PREFSKEY_ESTIMATES_DURATION), true);
    }
    
    public static void setEstimationDurationUnit(Context ctx, boolean value) {
        Editor editor = getSharedPrefs().edit();
        editor.putBoolean(ctx.getString(R.string.PREFSKEY_ESTIMATES_DURATION), value);
        applySharedPrefs(editor);
    }
    
    public static void setRecordingFull(Context ctx, boolean enable) {
        Editor sharedPrefsEditor = getSharedPrefsEditor();
        // Writes the same key that getBatteryMonitoring reads, so this switches battery monitoring
        // on or off.
        sharedPrefsEditor.putBoolean(ctx.getString(R.string.PREFSKEY_BATT_MONITORING), enable);
        applySharedPrefs(sharedPrefsEditor);
    }

    public static boolean getBatteryMonitoring(Context ctx) {
        // When nothing is stored, the default is the resource string parsed by
        // lib3c_utils.safeBooleanParser, with false passed as its fallback argument.
        boolean defValue = lib3c_utils.safeBooleanParser(ctx.getString(R.string.prefs_default_battery_monitoring), false);
        return getSharedPrefs().getBoolean(ctx.getString(R.string.PREFSKEY_BATT_MONITORING), defValue);
    }
}
