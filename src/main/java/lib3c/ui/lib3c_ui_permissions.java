/*
 * Checks and requests Android runtime permissions, persisted document-tree grants and all-files
 * access for activities, fragments, services and tiles. Runtime requests go through
 * requestPermissions, which may first show a yes/no rationale dialog; the system answer returns to
 * the caller under its request code, and handlePermissionResult folds it into one boolean. Storage
 * checks run a background probe that creates, writes and deletes a test directory and file on an
 * SD mount point. If the probe fails, the code escalates to all-files access settings, storage
 * permissions or the document tree picker. The picker result must be passed to grantWriteAccess,
 * which persists the grant and fires the one-shot callback stored by setWriteAccessCallback.
 */
package lib3c.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import lib3c.files.ilib3c_file;
import lib3c.files.lib3c_file_create;
import lib3c.files.lib3c_file_helper;
import lib3c.files.utils.lib3c_mount_info;
import lib3c.lib3c_callback_background;
import lib3c.lib3c_callback_data;
import lib3c.lib3c_utils;
import lib3c.os.lib3c_task;
import lib3c.ui.activities.lib3c_activity_permission;
import lib3c.ui.dialogs.lib3c_dialog_yes_no;
import lib3c.ui.fragments.lib3c_fragment;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_ui_permissions {
    /**
     * One-shot callback shared by all callers: setWriteAccessCallback sets it and grantWriteAccess
     * invokes and clears it, so registering again before a result arrives replaces the pending
     * one.
     */
    private static lib3c_callback_background grantCB = null;

    /**
     * For contexts that may not be activities. Returns true when the permission is already held or
     * the API is below 23. Otherwise it launches lib3c_activity_permission with the permission and
     * message id and returns false, so the caller has to check again later.
     */
    public static boolean requestPermission(final Context v, final String permission, final int message_id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if (v.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true;

        // Not permitted, request it now
        Intent i = new Intent(v, lib3c_activity_permission.class);
        i.putExtra("permission", permission);
        i.putExtra("message", message_id);
        // Started from a service, tile or widget: it needs a task of its own
        if (!(v instanceof Activity))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A failed start is only logged; the method still returns false.
        try {
            // Tile services must collapse the panel when starting an activity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (v instanceof TileService)) {
                ((TileService)v).startActivityAndCollapse(i);
            } else {
                v.startActivity(i);
            }
        } catch (Exception e) {
            Log.e("3c.ui", "Failed to start activity and collapse", e);
        }
        return false;
    }

    public static void requestPermission(Activity where, String permission, int message_id, int request_id) {
        requestPermissions(where, null, new String[]{permission}, message_id, request_id);
    }

    public static boolean requestPermission(Fragment where, String permission, int message_id, int request_id) {
        return requestPermissions(where.getActivity(), where, new String[]{permission}, message_id, request_id);
    }

    public static boolean requestPermissions(Activity where, String[] permissions, int message_id, int request_id) {
        return requestPermissions(where, null, permissions, message_id, request_id);
    }

    /**
     * Returns true only when nothing needs requesting; a null activity returns false. If any
     * permission is missing, the whole array is requested, not only the missing ones. The answer
     * goes to the fragment's onRequestPermissionsResult when a fragment is given, otherwise to the
     * activity's, under request_id. The array must hold at least one entry because permissions[0]
     * is logged.
     */
    public static boolean requestPermissions(final Activity where, final Fragment where_frag, final String[] permissions, final int message_id, final int request_id) {
        if (where == null) return false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Nothing to do
            Log.w("3c.ui", "Not requesting permission " + permissions[0] + " - old behavior");
            return true;
        }

        // Check if any permission is not granted yet
        boolean needed = false;
        for (String permission : permissions) {
            if (where.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                needed = true;
                break;
            }
        }

        if (needed) {
            // A zero message_id skips any rationale and requests straight away.
            if (message_id != 0) {
                String message = where.getString(R.string.required_permission);
                boolean denied = false;
                for (String permission : permissions) {
                    // shouldShowRequestPermissionRationale is true after an earlier denial, so the
                    // dialog lists only refused permissions. For example, with READ and WRITE both
                    // missing and only WRITE denied before, the message gets a single bullet line
                    // for WRITE.
                    if (where.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && where.shouldShowRequestPermissionRationale(permission)) {
                        Log.w("3c.ui", "Informing about permission " + permission);
                        message += "\n . " + getPermissionFriendlyName(where, permission);
                        denied = true;
                    }
                }

                if (denied) {
                    message += "\n\n" + where.getString(message_id);
                    // The system request is made from the dialog callback whatever value confirmed
                    // has.
                    new lib3c_dialog_yes_no(where, message, confirmed -> {
                        Log.w("3c.ui", "Requesting permission " + permissions[0]);
                        // Request the missing permissions
                        if (where_frag != null) {
                            where_frag.requestPermissions(permissions, request_id);
                        } else {
                            where.requestPermissions(permissions, request_id);
                        }
                    }, false, false);
                } else {
                    Log.w("3c.ui", "Requesting permission (without informing user) " + permissions[0]);
                    // Request the missing permissions
                    if (where_frag != null) {
                        where_frag.requestPermissions(permissions, request_id);
                    } else {
                        where.requestPermissions(permissions, request_id);
                    }
                }
            } else {
                Log.w("3c.ui", "Requesting permission (without information) " + permissions[0]);
                // Request the missing permissions
                if (where_frag != null) {
                    where_frag.requestPermissions(permissions, request_id);
                } else {
                    where.requestPermissions(permissions, request_id);
                }
            }
            return false;
        }

        // All permissions already granted
        Log.w("3c.ui", "Not requesting permission " + permissions[0] + " - already granted");
        return true;
    }

    /**
     * Looks up the permission's defining package and label resource to produce a readable label.
     * Any lookup failure, such as an unknown permission name, falls back to the raw permission
     * string.
     */
    public static String getPermissionFriendlyName(Context context, String perm) {
        try {
            PermissionInfo info = context.getPackageManager().getPermissionInfo(perm, 0);
            if (info != null) {
                return lib3c_ui_utils.getAppLabel(context, info.packageName, info.labelRes, perm);
            }
        } catch (Exception e) {
            Log.w("3c.ui", "Failed to find permission " + perm + " information");
        }
        return perm;
    }

    /**
     * Every result must be PERMISSION_GRANTED for a true answer; an empty array counts as granted.
     * A non-null callback receives the same boolean.
     */
    public static boolean handlePermissionResult(int[] grantResults, lib3c_callback_data callback) {
        boolean granted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Log.w("3c.ui", "Permission is not granted");
                granted = false;
                break;
            }
        }

        // Notify permission accepted or not
        if (callback != null) {
            Log.w("3c.ui", "Calling permission callback with " + granted);
            callback.callBack(granted, null);
        }

        return granted;
    }

    /**
     * Maps a filesystem path to an external storage document id. For example,
     * "/storage/emulated/0/Download" becomes "primary:Download", and
     * "/storage/ABCD-1234/Android/data" becomes "ABCD-1234:Android/data".
     */
    public static void verifyUriAccess(Activity activity, String file_name, int message_id, int request_id) {
        // Get URI for given path
        Uri expectedUri = DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents",
                file_name.replace("/storage/emulated/0/", "primary:").replace("/storage/","").replace("/Android",":Android")
        );
        // Persisted grants are tree URIs, so "/document/" is swapped for "/tree/" before the exact
        // string comparison. Only a grant on that exact root matches.
        String expected = expectedUri.toString().replace("/document/", "/tree/");

        // Check if we have an URI
        boolean ok = false;
        for (UriPermission pu : activity.getContentResolver().getPersistedUriPermissions()) {
            Log.d("3c.ui", "Comparing permitted uri " + pu.getUri() + " with " + expected);
            if (pu.getUri().toString().equals(expected)) {
                ok = true;
                break;
            }
        }

        // We don't, ask for it
        if (!ok) {
            Log.d("3c.ui", "Requesting access to " + expectedUri + " from activity " + activity);
            // Reuses the same confirmation dialog and picker flow as the failed write check.
            requestWriteAccess(activity, file_name, message_id, request_id);
        }
    }

    /**
     * Shows a dialog that cannot be dismissed; message_id must be a format string that takes the
     * file name. On yes it opens the document tree picker with request_id, and the caller's
     * onActivityResult must pass the result to grantWriteAccess. From API 26 the picker opens at
     * the same document URI that verifyUriAccess builds.
     */
    public static void requestWriteAccess(Activity activity, String file_name, int message_id, int request_id) {
        Log.d("3c.ui", "Verifying write access to " + file_name + " requesting grant now from " + activity + " (" + activity.isFinishing() + ")");
        new lib3c_dialog_yes_no(activity, activity.getString(message_id, file_name), ok -> {
            if (ok) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE); // Intent.ACTION_OPEN_DOCUMENT_TREE
                // setFlags replaces all intent flags, asking for a persistable write grant.
                intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                            DocumentsContract.buildDocumentUri(
                                    "com.android.externalstorage.documents",
                                    file_name.replace("/storage/emulated/0/", "primary:").replace("/storage/","").replace("/Android",":Android")
                            )
                    );
                }
                try {
                    activity.startActivityForResult(intent, request_id);
                } catch (Exception e) {
                    // Document tree picker not available, fail the request
                    Log.e("3c.ui", "Cannot grant URI on this device", e);
                    lib3c_ui_toasts.showToast(activity, R.string.text_op_failed, false);
                }
            }
        }, false, false).setDismissable(false);
    }

    public static void verifyWriteAccess(Activity activity, String file_name, int request_id) {
        verifyWriteAccess(activity, file_name, R.string.text_no_access, request_id);
    }

    /**
     * Probes off the UI thread, then decides what to do on the UI thread. A null file_name means
     * the main external storage directory. Escalation order: from API 30, stop if the app is
     * already an external storage manager. If the manifest requests MANAGE_EXTERNAL_STORAGE, open
     * the app's all-files settings page, falling back to the general list. If that does not apply
     * or neither page opens, request both storage permissions when WRITE is missing and storage is
     * legacy or the API is below 29. Otherwise open the document tree picker.
     */
    public static void verifyWriteAccess(final Activity activity, final String file_name, final int message_id, final int request_id) {
        Log.d("3c.ui", "Verifying write access to " + file_name);
        new lib3c_task<Void, Void, Void>() {
            String fileName = file_name;
            int sd_id = -1;
            boolean success = true;

            @Override
            protected Void doInBackground(Void... params) {
                if (fileName == null) {
                    // Get main SD Card location if none specified
                    fileName = lib3c_mount_info.getExternalStorageDirectory(activity.getApplicationContext()).getPath();
                }

                // Test against all known storage locations
                sd_id = verifyWriteAccess(activity.getApplicationContext(), fileName);
                // -1 means writable or not on an SD mount point; any other value is the index of
                // the mount point that failed.
                success = (sd_id == -1);
                Log.d("3c.ui", "Verifying write access to " + fileName + " (" + success + " - " + sd_id + ")");

                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                // Only continue if we didn't succeed
                if (!success) {
                    if (lib3c_utils.isMinAPI(Build.VERSION_CODES.R)) {
                        if (Environment.isExternalStorageManager()) return;
                        // Check if we should really ask for permission
                        Log.d("3c.ui", "Checking for permission android.permission.MANAGE_EXTERNAL_STORAGE");
                        boolean found = false;
                        try {
                            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
                            // requestedPermissions is null when the manifest requests nothing; the
                            // resulting exception is swallowed and found stays false.
                            found =  Arrays.asList(packageInfo.requestedPermissions).contains("android.permission.MANAGE_EXTERNAL_STORAGE");
                        } catch (Exception ignored) { }
                        if (found) {
                            Log.d("3c.ui", "Requesting permission android.permission.MANAGE_EXTERNAL_STORAGE");
                            try {
                                // Once a settings page opens, the method returns and the user
                                // grants access there; nothing is checked again here.
                                activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).setData(Uri.parse("package:" + activity.getPackageName())));
                                return;
                            } catch (Exception e2) {
                                try {
                                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                                    return;
                                } catch (Exception e3) {
                                    // Fail to start it
                                    Log.e("3c.ui", "Cannot gain permission android.permission.MANAGE_EXTERNAL_STORAGE");
                                }
                            }
                        }
                    }

                    // Ask for storage permissions if missing, otherwise request access through the document tree
                    if (activity.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy())) {
                        requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, message_id, request_id);
                    } else {
                        Log.d("3c.ui", "Verifying write access to " + fileName + " requesting grant now!");
                        requestWriteAccess(activity, fileName, message_id, request_id);
                    }
                }
            }
        }.execute();
    }

    /**
     * Returns -1 when the path is writable, resolves to a relative path, or lies under no SD mount
     * point. Otherwise it returns the index of the matching mount point in getSDMountPoints order.
     * Probe steps: remove a leftover test directory, create it, confirm it exists, write one byte
     * to a file inside, then delete the file and the directory. Each step runs only if the
     * previous one succeeded.
     */
    private static int verifyWriteAccess(Context context, String file_name) {
        // Check we can create a directory, a file and write in it
        boolean ok;

        // The legacy alias is rewritten so "/storage/emulated/legacy/x" tests
        // "/storage/emulated/0/x/_.test_directory", matching how mount points are listed.
        ilib3c_file testFile = lib3c_file_create.create(lib3c_file_create.create(file_name).getCanonicalPath().replace("/emulated/legacy","/emulated/0") + "/_.test_directory");
        if (!testFile.getPath().startsWith("/")) return -1;
        Log.d("3c.ui", "Verifying write access to " + testFile.getUserPath() + " (" + file_name + ")");

        // Determine if we need to check
        lib3c_mount_info mount_info = new lib3c_mount_info(context);
        int id = 0;
        boolean found = false;
        // id counts the mount points checked before the match, so a match on the second entry
        // gives 1.
        for (String sdcard : mount_info.getSDMountPoints()) {
            Log.d("3c.ui", "Verify write access for SD card:" + sdcard);
            if (testFile.getPath().startsWith(sdcard)) {
                found = true;
                break;
            }
            id++;
        }
        if (!found) {
            Log.d("3c.ui", "Not on SD card, no need to verify write access");
            return -1;
        }

        // Delete danging directory from last try
        ok = true;
        boolean exists = testFile.exists();
        if (exists) {
            // Removes a directory left by an interrupted earlier run; if that fails, ok turns
            // false and the mount index is reported.
            ok = testFile.delete();
            Log.d("3c.ui", "Deleted existing test directory " + testFile.getPath() + " ok: " + ok);
        }

        // Try create it
        if (ok) {
            ok = testFile.mkdirs(false);
            Log.d("3c.ui", "Created temp directory " + testFile.getPath() + " ok: " + ok);
        }

        // Double check
        if (ok) {
            ok = testFile.exists();
            Log.d("3c.ui", "Checked temp directory " + testFile.getPath() + " ok: " + ok);
        }

        ilib3c_file fileTest = lib3c_file_helper.create(testFile, "_.test_file");

        // Try to write to it
        if (ok) {
            OutputStream stream = fileTest.getOutputStream();
            // Only a null stream fails this step; IOExceptions from write or close are ignored.
            ok = (stream != null);
            Log.d("3c.ui", "Created temp file " + fileTest.getPath() + " ok: " + ok);
            if (stream != null) {
                try {
                    stream.write(0);
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            if (ok) {
                ok = fileTest.delete();
                Log.d("3c.ui", "Deleted temp file " + fileTest.getPath() + " ok: " + ok);
            }

            // Clean up test folder on failure
            if (!ok) {
                // The result of the cleanup is ignored and ok stays false.
                testFile.delete();
                Log.d("3c.ui", "Deleted temp directory " + testFile.getPath() + " NOK");
            }
        }

        // Delete test folder
        if (ok) {
            ok = testFile.delete();
            Log.d("3c.ui", "Deleted temp directory " + testFile.getPath() + " ok: " + ok);
        }

        Log.d("3c.ui", "Verify write access: " + ok + " / " + id);
        return ok ? -1 : id;
    }

    public static void setWriteAccessCallback(lib3c_callback_background callback) {
        grantCB = callback;
    }

    /**
     * Call from onActivityResult with the picker's result; data must not be null. A null tree URI
     * does nothing and leaves the callback registered. A cancelled result reports false; any other
     * result code persists the grant and reports true with the URI. Either way the callback is
     * then cleared.
     */
    public static void grantWriteAccess(Context context, int resultCode, Intent data) {
        Uri treeUri = data.getData();
        if (treeUri != null) {
            if (resultCode != Activity.RESULT_CANCELED) {
                // Valid, ask for persistent grant
                int rights = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                Log.v("3c.ui", "Persisting grant access flags " + data.getFlags() + " / " + rights + " on uri " + treeUri.getPath());

                // grantUriPermission receives the full returned flags; the persistable grant
                // receives only rights.
                context.grantUriPermission(context.getPackageName(), treeUri, data.getFlags());
                context.getContentResolver().takePersistableUriPermission(treeUri, rights);
                if (grantCB != null) {
                    grantCB.callBackground(true, new Object[]{treeUri});
                    grantCB = null;
                }
            } else {
                Log.w("3c.ui", "Cannot persist grant access on uri " + treeUri.getPath() + " result " + resultCode + " build " + Build.VERSION.SDK_INT);
                if (grantCB != null) {
                    grantCB.callBackground(false, null);
                    grantCB = null;
                }
            }
        }
    }

    public static void verifyReadAccess(Activity activity, String file_name, int request_code) {
        verifyReadAccess(activity, null, file_name, request_code);
    }

    public static void verifyReadAccess(lib3c_fragment fragment, String file_name, int request_code) {
        verifyReadAccess(fragment.getActivity(), fragment, file_name, request_code);
    }

    /**
     * From API 29 this delegates to the write check with the default message; the fragment is not
     * used and request_code becomes the request id. Below API 23 it does nothing. A null
     * file_name, or a path under the parent of the app's external cache directory, is skipped.
     * Otherwise a background probe lists the directory. Only a failed listing on a local SD path
     * requests both storage permissions, routed through the fragment when one is given.
     */
    private static void verifyReadAccess(final Activity activity, final lib3c_fragment fragment, final String file_name, final int request_code) {
        if (activity == null) return;

        // Android 10+ relies on the write access check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            verifyWriteAccess(activity, file_name, request_code);
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        File tempFolder = activity.getExternalCacheDir();

        // Not on a private folder
        if (file_name != null && (tempFolder == null || tempFolder.getParent() == null || !file_name.startsWith(tempFolder.getParent()))) {
            Log.d("3c.ui", "Verifying read access to " + file_name + " not in " + (tempFolder != null ? tempFolder.getParent() : "n/a"));
            new lib3c_task<Void, Void, Void>() {
                String sd_path;
                int sd_id = -1;
                boolean success = true;

                @Override
                protected Void doInBackground(Void... params) {
                    ilib3c_file testDir = lib3c_file_create.create(lib3c_file_create.create(file_name).getCanonicalPath().replace("/emulated/legacy","/emulated/0"));
                    Log.d("3c.ui", "Verifying read access to " + testDir.getPath() + " (" + file_name + ")");

                    // Determine if it's on external storage
                    lib3c_mount_info mount_info = new lib3c_mount_info(activity.getApplicationContext());
                    int id = 0;
                    for (String sdcard : mount_info.getSDMountPoints()) {
                        String canonicalPath = lib3c_file_create.create(sdcard).getCanonicalPath();
                        // Both sides are canonicalised so a symlinked mount point still matches
                        // its real path.
                        if (testDir.getCanonicalPath().startsWith(canonicalPath)) {
                            sd_path = sdcard;
                            sd_id = id;
                            break;
                        }
                        id++;
                    }


                    // Determine if we need to check for real SD cards
                    if (sd_path == null) {
                        Log.w("3c.ui", "NOT Verifying read access to non-SD path " + testDir.getUserPath());
                        return null;
                    }

                    // Determine if we can use real file access (otherwise internal file APIs)
                    if (testDir.getLocalFile() == null) {
                        Log.w("3c.ui", "NOT Verifying read access to non-local path " + testDir.getUserPath());
                        return null;
                    }

                    success = testDir.isDirectory();
                    String[] list = testDir.list();
                    Log.v("3c.ui", "verify read access: " + (list!=null?list.length:0));
                    // An empty directory counts as a failure, just like an unreadable one: a
                    // listing of 0 entries triggers the permission request.
                    success = (list != null && list.length != 0);

                    return null;
                }

                @Override
                protected void onPostExecute(Void nothing) {
                    // Only continue if we didn't succeed
                    if (!success) {
                        if (fragment != null) {
                            requestPermissions(activity, fragment, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, R.string.permission_read_external, request_code);
                        } else {
                            requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, R.string.permission_read_external, request_code);
                        }
                    }
                }
            }.executeUI();
        }
    }
}
