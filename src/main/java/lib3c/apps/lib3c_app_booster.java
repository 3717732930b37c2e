package lib3c.apps;

import android.util.Log;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Locale;

import lib3c.files.ilib3c_file;
import lib3c.files.lib3c_file_create;
import lib3c.lib3c_2;

@Keep
public class lib3c_app_booster
{
    /**
      *  Create a new lib3c_app_booster
      */
    public lib3c_app_booster()
    {
    }

    /**
      * Get the list of APKs found in /data/app
      *
      * @return the list of APK paths
      */
    public String [] getApkList()
    {
        // Scans /data/app for files ending in .apk; the meaning of the -1 argument is not shown
        // here, so keep it as is.
        ArrayList<String> apks = lib3c_2.find("/data/app", ".apk", -1);
        // A null search result becomes an empty array, so callers never need a null check.
        if (apks == null) return new String[0];

        return apks.toArray(new String[0]);
    }

    /**
     *  zip-align an APK in place
     *  @param apk Path to the APK to boost
     *  @return true when succeeded
     */
    public boolean boostAPK(String apk)
    {
        // Don't boost ccc71.at
        if (apk.toLowerCase(Locale.getDefault()).contains("ccc71.at")) return false;

        ilib3c_file f = lib3c_file_create.create(apk);
        // Missing files and symbolic links are refused, so the copy-back never writes through a
        // link.
        if (!f.exists() || f.isLink()) return false;

        // check alignment before we start
        if (lib3c_2.zipalign_check(apk) != 1) {
            // Only a zipalign_check result of exactly 1 goes on; every other result returns false
            // before anything is remounted or written.
            return false;
        }

        // remount parent partition if system app
        if (apk.startsWith("/system")) {
            // This must run before the copy-back below writes into /system, and it is undone at
            // the end on every path that gets past the checks.
            lib3c_2.remount(apk, true);
        }

        // zip-align APK to /cache folder
        String aligned = "/cache/" + f.getName();
        // Output goes to /cache under the bare file name, so two APKs with the same name would
        // share one temporary file.
        lib3c_2.zipalign_set(apk, aligned);

        boolean ok;

        // check result
        f = lib3c_file_create.create(aligned);
        // An empty or missing output counts as a failed align, and the original APK is left
        // untouched.
        if (f.exists() && f.length() != 0) {
            // copy back aligned file
            ok = lib3c_2.cp(false, aligned, apk);
            if (ok) {
                // set permissions
                lib3c_2.chmod(true, false, lib3c_apps.APK_PERMISSION, apk);
                lib3c_2.chown(true, false, 1000, 1000, apk);

                // delete result file
                lib3c_2.rm(false, aligned);
            }
            else {
                Log.w("3c.apps", "Failed to copy " + aligned + " to " + apk);
            }
        }
        else {
            Log.w("3c.apps", "Failed to zip-align " + apk + " to " + aligned);
            ok = false;
        }

        // remount parent partition back if system app
        if (apk.startsWith("/system")) {
            lib3c_2.remount(apk, false);
        }

        // True only when the aligned file existed, was non-empty and was copied back.
        return ok;
    }
}
