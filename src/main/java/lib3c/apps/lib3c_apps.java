/*
 * Static helpers that query and change installed Android apps through PackageManager, system
 * services, reflection and root shell scripts. getAppPath and isSDLinked feed the location checks
 * isSD, isLinkSD, isSystem and isUser. getTopPackages finds foreground apps from usage events on
 * API 22+ or from a hidden process field before that, and getTopPackage reduces its result to one
 * package. getPackageSize reads sizes from StorageStatsManager on API 26+, or else from a hidden
 * PackageManager callback that it polls for completion. Freeze and state helpers build pm commands
 * from lib3c_system.pmScript and run them with lib3c_2.runScript.
 */
package lib3c.apps;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AppOpsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lib3c.files.ilib3c_file;
import lib3c.files.lib3c_file_create;
import lib3c.files.utils.lib3c_mount_info;
import lib3c.lib3c_2;
import lib3c.lib3c_system;
import lib3c.lib3c_utils;

@Keep
public class lib3c_apps {
    public static final String TAG = "3c.apps";

    public static final String SYSTEM_APP_FOLDER = "/system/app/";
    public static final String USER_APP_FOLDER = "/data/app/";
    public static final String SD_APP_FOLDER = "/mnt/asec/";
    public static final String VENDOR_APP_FOLDER = "/vendor/app/";
    public static final String DALVIK_FOLDER = "/data/dalvik-cache/";

    public static final String DALVIK_POSTFIX_DEX = "@classes.dex";
    @SuppressWarnings("SpellCheckingInspection")
    public static final String DALVIK_POSTFIX_ART1 = "@classes.vdex";
    @SuppressWarnings("SpellCheckingInspection")
    public static final String DALVIK_POSTFIX_ART2 = "@classes.dex.art";
    @SuppressWarnings("SpellCheckingInspection")
    public static final String DALVIK_POSTFIX_ART3 = "@classes.art";

    public static final String POSTFIX_ART = Build.VERSION.SDK_INT >= 26 ? "vdex" : (Build.VERSION.SDK_INT >= 24 ? "art" : "dex.art");

    private static final String DALVIK_POSTFIX_ART = "@classes." + POSTFIX_ART;

    /**
     * Octal mode string handed to lib3c_2.chmod when an aligned APK is copied back over the
     * original.
     */
    public static final String APK_PERMISSION = "644";

    private static int isOdexSystem;

    /**
     * Orders activities by class name; two nulls compare equal, and a single null yields -1
     * whichever argument it is.
     */
    public static class ActivityComparator implements Comparator<ActivityInfo> {
        public int compare(ActivityInfo a, ActivityInfo b)
        {
            if (a == null && b == null)
                return 0;
            else if (a == null)
                return -1;
            else if (b == null)
                return -1;
            else
                return a.name.compareTo(b.name);
        }
    }

    /**
     * Same ordering and null handling as ActivityComparator, applied to service names.
     */
    public static class ServiceComparator implements Comparator<ServiceInfo> {
        public int compare(ServiceInfo a, ServiceInfo b)
        {
            if (a == null && b == null)
                return 0;
            else if (a == null)
                return -1;
            else if (b == null)
                return -1;
            else
                return a.name.compareTo(b.name);
        }
    }

    /**
     * Same ordering and null handling as ActivityComparator, applied to provider names.
     */
    public static class ProviderComparator implements Comparator<ProviderInfo> {
        public int compare(ProviderInfo a, ProviderInfo b)
        {
            if (a == null && b == null)
                return 0;
            else if (a == null)
                return -1;
            else if (b == null)
                return -1;
            else
                return a.name.compareTo(b.name);
        }
    }

    ////////////// getAppInfo ///////////////////
    
    @SuppressWarnings("unused")
    @Keep
    public static ApplicationInfo getAppInfo(Context context, String pkg)
    {
        try {
            // Flags 0 asks for the basic ApplicationInfo only; an unknown package gives null,
            // which isLinkSD and getPackageSize test for.
            return context.getPackageManager().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // return null when package is not installed
            return null;
        }
    }
    
    /////////////// getAppName ///////////////////
    
    /**
     * Get a human readable app name.
     *
     * @param context the context to use
     * @param ai the application info to use
     *
     * @return the human readable app name
     */
    @Keep
    public static String getAppName(Context context, ApplicationInfo ai)
    {
        try {
            String name = context.getPackageManager().getApplicationLabel(ai).toString();

            // strip the package name suffix from the label
            if (name.contains(ai.packageName)) {
                // Only the exact " (package)" form is removed: a label "Notes (com.ex.notes)"
                // becomes "Notes", while a label containing the package name in any other form is
                // returned unchanged.
                name = name.replace(" (" + ai.packageName + ")", "");
            }

            return name;
        }
        catch (Exception e) {
            // Any failure, including a null ai, lands here: the fallback is the component class
            // name, then the package name, and null only when ai itself is null.
            if (ai != null && ai.name != null) {
                return ai.name;
            }
            else if (ai != null) {
                return ai.packageName;
            }
            else {
                return null;
            }
        }
    }

    ////////////// isBundle/allowBackup ///////////////////
    
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused"})
    @Keep
    public static boolean isBundle(ApplicationInfo ai)
    {
        // An app counts as a bundle when either split source directory array is non-empty; null
        // info is not a bundle.
        if (ai == null)
            return false;
        
        // several checks
        return
          (ai.splitPublicSourceDirs != null && ai.splitPublicSourceDirs.length != 0) ||
          (ai.splitSourceDirs != null && ai.splitSourceDirs.length != 0);
    }

    @Keep
    public static boolean allowBackup(ApplicationInfo ai)
    {
        // Null info is treated as allowing backup; otherwise the FLAG_ALLOW_BACKUP bit decides.
        if (ai == null)
            return true;

        return (ai.flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0;
    }
    
    ///////////// getAppPath //////////////////

    @Nullable
    @Keep
    public static String getAppPath(ApplicationInfo info) {
        if (info == null)
            return null;

        // Prefers publicSourceDir and falls back to sourceDir when it is null.
        String full_name = info.publicSourceDir != null ? info.publicSourceDir : info.sourceDir;

        // Sometimes it returns resource zip file...
        if (full_name != null && full_name.endsWith(".zip")) {
            // When the chosen path is a .zip and sourceDir is not an .apk, a sibling name is
            // guessed ("/x/res.zip" becomes "/x/pkg.apk", other names only swap .zip for .apk) and
            // used only if that file exists; when sourceDir is an .apk it wins instead.
            if (info.sourceDir == null || !info.sourceDir.endsWith(".apk")) {
                String apk_name = full_name.replace("res.zip", "pkg.apk").replace(".zip", ".apk");
                ilib3c_file apk = lib3c_file_create.create(apk_name);
                if (apk.exists()) {
                    full_name = apk_name;
                }
            }
            else {
                full_name = info.sourceDir;
            }
        }
        return full_name;
    }

    /////////// isUsageStatGranted //////////

    @Keep
    public static boolean isUsageStatGranted(Context context) {
        // Reports whether the usage-stats app op is allowed for this app's own uid and package;
        // getTopPackages and getPackageSize depend on it on newer APIs.
        AppOpsManager appOps = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);
        int mode = 0;
        if (appOps != null) {
            mode = appOps.checkOpNoThrow("android:get_usage_stats",
                    android.os.Process.myUid(), context.getPackageName());
        }
        if (mode != AppOpsManager.MODE_ALLOWED) {
            return false;
        } else {
            return true;
        }
    }

    @Keep
    public static String[] getTopPackages(Context context, ActivityManager mng, int maxApps) {
        // hidden APIs...
        // android.app.ActivityManager.RunningAppProcessInfo.processState ;
        // android.app.ActivityManager.PROCESS_STATE_TOP = 2 ;
        Field _processState = null;

        // On API 22 and up, the usage events of the last 60 seconds (60 * 1000 ms before now) are
        // replayed to rebuild which packages are still in front.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!isUsageStatGranted(context))
                return null;
            ArrayList<String> foreground = new ArrayList<>();
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = (new Date()).getTime();
            UsageEvents.Event aEvent = new UsageEvents.Event();
            UsageEvents ue = usm.queryEvents(time - 60 * 1000, time);
            while (ue.hasNextEvent()) {
                ue.getNextEvent(aEvent);
                int eventType = aEvent.getEventType();

                if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    // Each foreground event pushes the package to the head, so the newest comes
                    // first, and a background event removes only the first matching entry. Trace:
                    // A to front gives [A], B to front gives [B, A], A to back gives [B].
                    foreground.add(0, aEvent.getPackageName());
                }
                else if (eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                    foreground.remove(aEvent.getPackageName());
                }
                else if (eventType == 23) {
                    foreground.remove(aEvent.getPackageName());
                }
            }
            int foreground_size = foreground.size();
            // remove(int) drops by index, so repeatedly removing index maxApps trims the tail: 5
            // entries with maxApps 2 lose three and keep the two newest.
            while (foreground.size() > maxApps) {
                foreground.remove(maxApps);
            }
            return foreground.toArray(new String[0]);
        }

        // Before API 22 the hidden processState field is read by reflection; if it cannot be found
        // the method gives up with null rather than an empty array.
        try {
            Field field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            field.setAccessible(true);
            _processState = field;
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to get processState field", e);
            return null;
        }

        ArrayList<String> tops = new ArrayList<>();
        List<RunningAppProcessInfo> apps = mng.getRunningAppProcesses();
        // A null or empty process list also yields null instead of an empty array.
        if (apps == null) {
            Log.w(TAG, "No running app processes returned!");
            return null;
        }
        if (apps.size() == 0) {
            Log.w(TAG, "No running app processes returned!");
            return null;
        }
        for (RunningAppProcessInfo pi : apps) {
            if (pi.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                int state;
                try {
                    state = _processState.getInt(pi);
                }
                catch (Exception e) {
                    Log.e(TAG, "Failed to read processState field", e);
                    return null;
                }
                Log.d(TAG, "Checking possible top app: " + pi.processName + " containing " + pi.pkgList[0] + " state = " + state);
                // 2 = PROCESS_STATE_TOP
                if (state == 2) {
                    // With maxApps 1 the first top process is returned at once; otherwise names
                    // are collected until maxApps are held, then the loop stops. Entries are
                    // process names, which can carry a ":suffix".
                    if (maxApps == 1) {
                        return new String[] {pi.processName};
                    }
                    else if (tops.size() < maxApps) {
                        tops.add(pi.processName);
                    }
                    else {
                        break;
                    }
                }
            }
        }

        // If no process matched, this is an empty array, unlike the null returned on the failure
        // paths above.
        return tops.toArray(new String[0]);
    }

    @Keep
    public static String getTopPackage(Context context, ActivityManager mng) {
        // Asks for one name and strips any process suffix, so "com.ex.app:remote" becomes
        // "com.ex.app"; null comes back when getTopPackages fails or finds nothing.
        String[] names = getTopPackages(context, mng, 1);
        String pkg;
        if (names != null && names.length == 1) {
            int p = names[0].indexOf(':');
            if (p != -1) pkg = names[0].substring(0, p);
            else pkg = names[0];
        }
        else {
            pkg = null ;
        }
        return pkg;
    }

    ////////// isSDC/isVendor/isYourApk/isSystem ////////////
    
    @SuppressWarnings("deprecation")
    private static boolean isSDLinked(String path)
    {
        // On API 23 and later an app is never reported as SD-linked.
        if (Build.VERSION.SDK_INT >= 23)
            return false;

        File file = new File(path);
        String sourceDir;
        try {
            // The canonical path follows symbolic links, so an APK path that links elsewhere
            // resolves to its target; if resolving fails, the raw path is used.
            sourceDir = file.getCanonicalFile().getPath();
        } catch (IOException e) {
            sourceDir = file.getPath();
        }
        // Linked means the resolved path lies outside /data, /system, /vendor, /product and
        // SD_APP_FOLDER; e.g. "/mnt/sdcard/x.apk" counts as linked, and "/data/app/x.apk" does
        // not.
        return (!sourceDir.startsWith("/data")
          && !sourceDir.startsWith("/system")
          && !sourceDir.startsWith("/vendor")
          && !sourceDir.startsWith("/product")
          && !sourceDir.startsWith(SD_APP_FOLDER));
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "deprecation"})
    @Keep
    public static boolean isLinkSD(ApplicationInfo info) {
        if (Build.VERSION.SDK_INT >= 23)
            return false;

        String full_name = getAppPath(info);
        return full_name != null && isSDLinked(full_name);
    }
    
    @Keep
    public static boolean isLinkSD(Context context, String pkg)
    {
        if (Build.VERSION.SDK_INT >= 23)
            return false;

        ApplicationInfo info = getAppInfo(context, pkg);
        return info != null && isLinkSD(info);
    }

    @Keep
    public static boolean isExternal(ApplicationInfo ai)
    {
        return (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }
    
    @Keep
    public static boolean isSD(ApplicationInfo ai)
    {
        String full_name = getAppPath(ai);
        // True for APKs under SD_APP_FOLDER on any API, or for symlinked APKs before API 23.
        return full_name != null && (full_name.startsWith(SD_APP_FOLDER) || isSDLinked(full_name)); 
    }

    private static boolean isVendor(ApplicationInfo ai)
    {
        // Only a sourceDir under /vendor/app/ counts; a null sourceDir is not vendor.
        if (ai.sourceDir != null)
            return (ai.sourceDir.startsWith(VENDOR_APP_FOLDER));
        
        return false;
    }

    @SuppressWarnings("RedundantIfStatement")
    @Keep
    public static boolean isSystem(ApplicationInfo ai)
    {
        boolean system = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
        boolean updated = ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);

        // without the system flag, only vendor apps are system
        if (!system)
            return isVendor(ai);

        // A flagged app that is neither updated nor vendor but has its sourceDir under /data or
        // /mnt is user: FLAG_SYSTEM with "/data/app/x.apk" gives false, while an updated system
        // app there still counts as system.
        if (!updated && !isVendor(ai)) {
            String source = ai.sourceDir;
            if (source != null && (source.startsWith("/data") || source.startsWith("/mnt"))) {
                // on /data but not vendor, it's user, even if flag is set to system
                return false;
            }
        }

        return true;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Keep
    public static boolean isUser(ApplicationInfo ai)
    {
        return !isSystem(ai);
    }
    
    @Keep
    public static boolean isUpdated(ApplicationInfo ai)
    {
        return (ai != null) && ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
    }
    
    ////////////// hasExternalSDCard and moveToSDEnabled ////////////

    @SuppressLint("SwitchIntDef")
    @Keep
    public static boolean hasExternalSDCard(Context context) {
        // Never true from API 23 on; before that it needs at least two SD mount points from
        // lib3c_mount_info.
        if (Build.VERSION.SDK_INT >= 23)
            return false;

        lib3c_mount_info mounts = new lib3c_mount_info(context);
        String[] list = mounts.getSDMountPoints();
        return list.length > 1;
    }
    
    @Keep
    public static boolean isMoveSDEnabled(Context context) {
        lib3c_mount_info mi = new lib3c_mount_info(context);
        // Unlike hasExternalSDCard this has no API cutoff, but lib3c_mount_info must report
        // have_secure_sd before mount points are counted.
        if (!mi.have_secure_sd)
            return false;
        String[] list = mi.getSDMountPoints();
        return list.length > 1;
    }

    ///////////// getPackageSize ///////////////

    private static class PackageStatsObserver extends IPackageStatsObserver.Stub {
        /**
         * Set by the stats callback, which arrives on another thread, and polled by getPackageSize
         * to stop waiting.
         */
        Boolean  gotIT = false;

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                throws RemoteException {
            gotIT = true;
        }
    }

    @Keep
    public static long[] getPackageSize(Context context, PackageManager pm, String pkg) {
        // Results are in KiB: [0] is app code, [1] is data plus cache. Each failure path returns
        // whatever has been summed so far, which is zeros at first.
        final long[] sizes = {0,0};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!isUsageStatGranted(context))
                return sizes;
            try {
                StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                if (sm == null)
                    return sizes;
                List<StorageVolume> volumes = sm.getStorageVolumes();
                for (StorageVolume volume : volumes) {
                    // A volume without a UUID string maps to the default volume; the others get a
                    // name-based UUID built from the string's bytes.
                    UUID uuid = volume.getUuid() == null ? StorageManager.UUID_DEFAULT : UUID.nameUUIDFromBytes(volume.getUuid().getBytes());
                    StorageStatsManager stats = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
                    ApplicationInfo info = getAppInfo(context, pkg);
                    if (stats != null && info != null) {
                        StorageStats details = stats.queryStatsForUid(uuid, info.uid);
                        // Code size is counted only for the primary volume, while data and cache
                        // add up across volumes; e.g. 2048000 data bytes plus 1024000 cache bytes
                        // add 3000 KiB to sizes[1]. API 31+ also adds external cache.
                        if (volume.isPrimary())
                            sizes[0] += details.getAppBytes() / 1024L;
                        sizes[1] += (details.getDataBytes() + details.getCacheBytes()) / 1024L;
                        if (lib3c_utils.isMinAPI(31))
                            sizes[1] += details.getExternalCacheBytes() / 1024L;
                        Log.i(TAG, "Package " + pkg + " sizes " + sizes[0] + " + " + sizes[1]);
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Failed to get package size for " + pkg, e);
            }
            return sizes;
        }

        try {
            final Method method;

            // Before API 26 the hidden size query is called by reflection, using the AsUser
            // variant above API 23 with 0 as its int argument.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                method = pm.getClass().getDeclaredMethod("getPackageSizeInfoAsUser", String.class, int.class, IPackageStatsObserver.class);
            else
                method = pm.getClass().getDeclaredMethod("getPackageSizeInfo", String.class, int.class, IPackageStatsObserver.class);

            // A null package skips the query and returns zeros.
            if (pkg != null) {
                IPackageStatsObserver observer = new PackageStatsObserver() {
                    @Override
                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                            throws RemoteException {
                        super.onGetStatsCompleted(pStats, succeeded);
                        if (succeeded && pStats != null) {
                            // External code and OBB bytes count toward the code figure, and
                            // external data, media and cache count toward the data figure.
                            sizes[0] = (pStats.codeSize + pStats.externalCodeSize + pStats.externalObbSize) / 1024L;
                            sizes[1] = (pStats.dataSize + pStats.cacheSize + pStats.externalCacheSize + pStats.externalDataSize + pStats.externalMediaSize)
                                    / 1024L;
                        }
                    }
                };

                method.invoke(pm, pkg, 0, observer);
                // The callback is asynchronous, so the caller polls at most 50 times 100 ms, about
                // 5 seconds; on timeout, the zeros or any values already written are returned.
                int waits = 50;
                while (!((PackageStatsObserver) observer).gotIT && waits > 0) {
                    waits--;
                    SystemClock.sleep(100);
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to get package size", e);
        }

        return sizes;
    }

    ///////////// isAppFrozen ///////////////

    @Keep
    public static boolean isAppFrozen(Context context, String pkg, String act) {
        boolean app_disabled;
        try {
            PackageManager pm = context.getPackageManager();
            if (act != null) {
                // With a space-separated list of component class names, the app is frozen only
                // when every component is disabled or disabled-by-user. E.g. "A B" with A disabled
                // and B in default state gives false.
                String[] actList = act.split(this_packed_list_split);
                app_disabled = true;
                for (String activity : actList) {
                    int status = pm.getComponentEnabledSetting(new ComponentName(pkg, activity));
                    if (status != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            && status != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)
                        app_disabled = false;
                }
            }
            else {
                // Without components, the package-level enabled setting decides.
                int status = pm.getApplicationEnabledSetting(pkg);
                app_disabled = status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                || status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
            }
        }
        catch (Exception e) {
            Log.w(TAG, "Failed to get component state: " + pkg + "/" + act);
            // Any lookup failure, such as an unknown package, is reported as not frozen.
            app_disabled = false;
        }

        return app_disabled;
    }
    
    ////////////// getDalvikxxxx ////////////////////

    @Keep
    public static String getDalvikPath() {
        return DALVIK_FOLDER + lib3c_utils.getSystemArch() + "/";
    }

    @Keep
    public static String getDalvikPath32() {
        return DALVIK_FOLDER + lib3c_utils.getSystemArch32() + "/";
    }

    @Keep
    public static String getDalvikDexFile(String path) {
        //noinspection RedundantStringToString
        return getDalvikPath() + path.replaceAll("/", "@").substring(1).toString() + DALVIK_POSTFIX_DEX;
    }

    /**
     * Same naming as getDalvikDexFile, but the suffix comes from DALVIK_POSTFIX_ART and so depends
     * on the running SDK.
     */
    @Keep
    public static String getDalvikArtFile(String path) {
        //noinspection RedundantStringToString
        return getDalvikPath() + path.replaceAll("/", "@").substring(1).toString() + DALVIK_POSTFIX_ART;
    }

    @Keep
    public static String getSystemEabiFallBack(String main) {
        // 64-bit ABIs fall back to their 32-bit pair (arm64-v8a to armeabi-v7a, x86_64 to x86,
        // mips64 to mips); x86 and mips stay unchanged, and any other value, including
        // armeabi-v7a, becomes armeabi.
        if (main.equals("arm64-v8a"))
            main = "armeabi-v7a";
        else if (main.equals("x86_64"))
            main = "x86";
        else if (main.equals("mips64"))
            main = "mips";
        else if (!main.equals("x86") && !main.equals("mips"))
            main = "armeabi";
        return main;
    }

    //////////// getResizedBitmap

    @Keep
    public static BitmapDrawable getResizedDrawable(BitmapDrawable drawable, int newHeight, int newWidth) {
        Bitmap bitmap = drawable.getBitmap();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Parameters come as height then width. A 100x50 bitmap asked for 48x48 gets scaleWidth
        // 0.48 and scaleHeight 0.96, and createBitmap runs with filtering off.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
           bitmap, 0, 0, width, height, matrix, false);
        return new BitmapDrawable(resizedBitmap);
    }

    /**
     * Same scaling as getResizedDrawable, returning the bitmap itself.
     */
    @Keep
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newHeight, int newWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(
           bitmap, 0, 0, width, height, matrix, false);
    }

    //////////// Freeze applications ///////////////////////
    
    private static final String this_packed_list_split = " ";

    @Keep
    public static void freezeApp(String pkg, String act)
    {
        // The whole package is disabled with "disable-user", single components with "disable".
        // Each component gets its own runScript call of pmScript + option + " " + "pkg/class", so
        // act "a.Main a.Svc" runs two commands; a package-only freeze runs one newline-terminated
        // script.
        String option = (act == null ? "disable-user" : "disable");

        StringBuilder script = new StringBuilder();

        String pm = lib3c_system.pmScript;
        if (act != null)
        {
            String[] actList = act.split(this_packed_list_split);
            for (String activity : actList)
            {
                ComponentName component = new ComponentName(pkg, activity);
                lib3c_2.runScript(true, pm + option + " " + component.flattenToString());
            }
        }
        else
        {
            script.append(pm).append(option).append(" ").append(pkg).append("\n");
            lib3c_2.runScript(true, script.toString());
        }

    }
    
    //////////// Unfreeze applications ///////////////////////
    
    @Keep
    public static void unfreezeApp(String pkg, String act)
    {
        // Unfreezing always uses "enable", for the package or for each listed component.
        stateApp(pkg, act, "enable");
    }

    @Keep
    public static void defaultStateApp(String pkg, String act)
    {
        // On API 24 and up the state is reset with "default-state", otherwise with "enable".
        stateApp(pkg, act, lib3c_utils.isMinAPI(24) ? "default-state" : "enable");
    }

    /**
     * Same command shape as freezeApp, with the pm option chosen by the caller; act, when given,
     * is a space-separated list of component class names.
     */
    public static void stateApp(String pkg, String act, String option)
    {
        StringBuilder script = new StringBuilder();

        String pm = lib3c_system.pmScript;
        if (act != null)
        {
            String[] actList = act.split(this_packed_list_split);
            lib3c_2.runScript(true, script.toString());
            for (String activity : actList)
            {
                ComponentName component = new ComponentName(pkg, activity);
                lib3c_2.runScript(true, pm + option + " " + component.flattenToString());
            }
        }
        else
        {
            script.append(pm).append(option).append(" ").append(pkg).append("\n");
            lib3c_2.runScript(true, script.toString());
        }

    }

    /////////// Install applications ///////

    public static boolean isOdexSystem()
    {
        // Always reports false; no system check is made.
        return false;
    }

}
