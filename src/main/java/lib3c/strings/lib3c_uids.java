/*
 * Turns a numeric UID into a two-element array, with a display name at index 0 and a package name
 * or label at index 1. It first asks the PackageManager for the packages that run under the UID.
 * One package gives its application label. Several packages give the first readable shared-user
 * label, or "UID" with an empty name if none has one. A null package list falls through to a fixed
 * table of reserved system UIDs, which maps each to a localized label, and any UID not in that
 * table is reported as the Android OS.
 */
package lib3c.strings;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class lib3c_uids {
    /**
     * The result always has exactly two entries, so callers can index 0 and 1 without checking the
     * length.
     */
    public static String [] getNameForUid(Context context, int uid) {
        PackageManager pm = context.getPackageManager();

        String packageName = null;
        // A null result, not an empty array, is what selects the reserved-UID table. An empty
        // array skips both checks below and yields "UID" with an empty name.
        String [] packages = pm.getPackagesForUid(uid);
        if (packages != null) {
            // Try first and only package
            if (packages.length == 1) {
                // With a single owner the label comes from getLabel. For example, a UID held only
                // by one app returns that app's label and its package name.
                packageName = packages[0];
                return new String[]{getLabel(context, packageName), packageName};
            }

            // Loop through all packages to find one with a shared user label
            for (String pkg : packages) {
                // Packages are tried in the order the PackageManager returns them, and the first
                // that resolves wins. A package that can't be found is skipped rather than
                // aborting the search.
                try {
                    PackageInfo info = pm.getPackageInfo(pkg, 0);
                    // A sharedUserLabel of zero means the package declares no label resource, so
                    // it is passed over.
                    if (info.sharedUserLabel != 0) {
                        // The label resource is resolved against that package's own resources, so
                        // the ID must belong to that package. A null text moves on to the next
                        // package.
                        CharSequence nm = pm.getText(pkg, info.sharedUserLabel, info.applicationInfo);
                        if (nm != null) {
                            return new String[]{nm.toString(), info.packageName};
                        }
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }

            // Return something for multiple packages even if none is found
            return new String[]{"UID", ""};
        }

        // No package for this UID: reserved Android system UIDs, named by their label
        String label;
        // Several UIDs share a label. 1013 and 1023 both give media; 1019, 1026 and 1031 give drm;
        // 1033 to 1035 give extmedia; and 1007 and 1036 give log. Numbers missing from the list,
        // such as 1022 or 1025, reach the default case.
        switch (uid) {
            case 0:
                label = context.getString(R.string.uid_name_root);
                break;
            case 1:
                label = context.getString(R.string.uid_name_daemon);
                break;
            case 2:
                label = context.getString(R.string.uid_name_bin);
                break;
            case 1000:
                label = context.getString(R.string.text_system);
                break;
            case 1001:
                label = context.getString(R.string.uid_name_telephony);
                break;
            case 1002:
                label = context.getString(R.string.uid_name_bluetooth);
                break;
            case 1003:
                label = context.getString(R.string.text_graphics);
                break;
            case 1004:
                label = context.getString(R.string.uid_name_input);
                break;
            case 1005:
                label = context.getString(R.string.text_audio);
                break;
            case 1006:
                label = context.getString(R.string.uid_name_camera);
                break;
            case 1007:
                label = context.getString(R.string.uid_name_log);
                break;
            case 1008:
                label = context.getString(R.string.uid_name_compass);
                break;
            case 1009:
                label = context.getString(R.string.uid_name_mount);
                break;
            case 1010:
                // Only this entry uses a literal string instead of a localized resource.
                label = "Wi-Fi";
                break;
            case 1011:
                label = context.getString(R.string.uid_name_adb);
                break;
            case 1012:
                label = context.getString(R.string.text_install);
                break;
            case 1013:
                label = context.getString(R.string.uid_name_media);
                break;
            case 1014:
                label = context.getString(R.string.uid_name_dhcp);
                break;
            case 1015:
                label = context.getString(R.string.uid_name_extrw);
                break;
            case 1016:
                label = context.getString(R.string.uid_name_vpn);
                break;
            case 1017:
                label = context.getString(R.string.uid_name_keystore);
                break;
            case 1018:
                label = context.getString(R.string.uid_name_usb);
                break;
            case 1019:
                label = context.getString(R.string.uid_name_drm);
                break;
            case 1020:
                label = context.getString(R.string.uid_name_dns);
                break;
            case 1021:
                label = context.getString(R.string.uid_name_gps);
                break;
            case 1023:
                label = context.getString(R.string.uid_name_media);
                break;
            case 1024:
                label = context.getString(R.string.uid_name_mtp);
                break;
            case 1026:
                label = context.getString(R.string.uid_name_drm);
                break;
            case 1027:
                label = context.getString(R.string.uid_name_nfc);
                break;
            case 1028:
                label = context.getString(R.string.uid_name_extr);
                break;
            case 1031:
                label = context.getString(R.string.uid_name_drm);
                break;
            case 1033:
            case 1034:
            case 1035:
                label = context.getString(R.string.uid_name_extmedia);
                break;
            case 1036:
                label = context.getString(R.string.uid_name_log);
                break;
            case 2000:
                label = context.getString(R.string.uid_name_shell);
                break;
            case 2001:
                label = context.getString(R.string.uid_name_cache);
                break;
            case 2002:
                label = context.getString(R.string.uid_name_diagnostic);
                break;
            case 9999:
                label = context.getString(R.string.uid_name_kernel);
                break;

            default:
                // The default case, for example UID 1022, skips the shared return below and pairs
                // the Android OS label with "android" as the package.
                return new String[]{context.getString(R.string.uid_name_android_os), "android"};
        }
        // For listed UIDs both entries hold the same label. For example, UID 0 returns the root
        // label twice.
        return new String[]{label, label};
    }

    /**
     * Loads the label from the application info. If the package is not found, it returns the
     * package name itself, so the caller always gets a non-null string.
     */
    private static String getLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
            return app.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException ex) {
            return packageName;
        }
    }
}
