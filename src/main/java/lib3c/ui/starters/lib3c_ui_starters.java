/*
 * Launches screens of companion apps and falls back to offering a store page when they cannot be
 * opened. Most starters build an intent with a custom action and first try Class.forName on the
 * target activity, so an app that bundles that code opens it locally. If the class is absent, the
 * intent gets an explicit component in the companion package named in lib3c_store_packages. A
 * failed startActivity is caught, and a yes/no dialog offers to open the store URL resource plus
 * that package id through lib3c_ui_utils.showUrl. Several starters report the outcome through an
 * optional lib3c_callback.
 */
package lib3c.ui.starters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import lib3c.apps.lib3c_apps;
import lib3c.files.ilib3c_file;
import lib3c.lib3c_callback;
import lib3c.ui.R;
import lib3c.ui.dialogs.lib3c_dialog_yes_no;
import lib3c.ui.utils.lib3c_store_packages;
import lib3c.ui.utils.lib3c_ui_utils;

@SuppressWarnings({"WeakerAccess", "unused"})
public class lib3c_ui_starters {
    public static void startTaskManagerDetails(@NonNull Object obj, String pid, boolean apps) {
        // Overload with no callback.
        startTaskManagerDetails(obj, pid, apps, null);
    }

    // obj must be an Activity or a Fragment; any other type, or a fragment not attached to an
    // activity, is logged and the method returns without launching or calling back. pid travels as
    // the package name extra, and apps adds the permissions flag.
    public static void startTaskManagerDetails(@NonNull Object obj, String pid, boolean apps, final lib3c_callback callback) {
        Activity root = null;
        Context context = null;
        Fragment fragment = null;
        if (obj instanceof Activity) {
            root = (Activity) obj;
            context = root.getApplicationContext();
        } else {
            if (obj instanceof Fragment) {
                fragment = (Fragment) obj;
                root = fragment.getActivity();
                if (root != null) {
                    context = root.getApplicationContext();
                }
            }
        }

        if (root == null || context == null) {
            Log.e("3c.ui", "Cannot start manage app, no activity or fragment", new IllegalArgumentException("requires fragment or activity"));
            return;
        }

        // Final copies are needed because root and context are reassigned above and so cannot be
        // captured by the dialog lambda.
        final Activity fRoot = root;
        final Context fContext = context;
        Intent intent = new Intent("lib3c.show_task");
        try {
            // This succeeds only when the viewer class is on this app's classpath; otherwise the
            // component is addressed in the ccc71_tm package.
            intent.setClass(context, Class.forName("lib3c.app.task_manager.activities.task_viewer"));
        } catch (ClassNotFoundException ignored) {
            intent.setClassName(lib3c_store_packages.ccc71_tm,"lib3c.app.task_manager.activities.task_viewer");
        }

        intent.putExtra("ccc71.at.packagename", pid);
        if (apps) {
            intent.putExtra("lib3c.perms", true);
        }
        try {
            // Launching through the fragment delivers the result for request code 101 to the
            // fragment's onActivityResult rather than the activity's.
            if (fragment != null) {
                fragment.startActivityForResult(intent, 101);
            } else {
                root.startActivityForResult(intent, 101);
            }
            // The callback gets true after a launch and, in the failure path, after either dialog
            // answer too.
            if (callback != null) callback.callBack(true);
        } catch (Exception e) {
            Log.e("3c.ui.utils", "Could not launch package process details for " + pid, e);
            // The dialog is shown on the activity, while its message is read from the application
            // context's resources.
            new lib3c_dialog_yes_no(root, context.getString(R.string.text_install_feature, "3C Task Manager"), yes -> {
                if (yes) {
                    lib3c_ui_utils.showUrl(fRoot, fContext.getString(R.string.text_store_url) + lib3c_store_packages.ccc71_tm);
                }
                if (callback != null) callback.callBack(true);
            }, true, false);
        }

    }

    // pid is put as a String extra, so the receiver has to read it with getStringExtra.
    public static void startLogcat(@NonNull Activity activity, int pid) {
        Intent intent = new Intent("lib3c.show_log");
        try {
            intent.setClass(activity, Class.forName("lib3c.app.log_reader.logreader"));
        } catch (ClassNotFoundException ignored) {
            intent.setClassName(lib3c_store_packages.ccc71_lr, "lib3c.app.log_reader.logreader");
        }
        intent.putExtra("ccc71.at.pid", String.valueOf(pid));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e("3c.ui.utils", "Failed to start log activity: ", e);
            new lib3c_dialog_yes_no(activity, activity.getString(R.string.text_install_feature, "3C Logs"), yes -> {
                if (yes) {
                    lib3c_ui_utils.showUrl(activity, activity.getString(R.string.text_store_url) + lib3c_store_packages.ccc71_lr);
                }
            }, true, false);
        }
    }

    // Sends no extras; it only opens the main screen of the ccc71_sb package or of the bundled
    // class.
    public static void startSensitiveBackup(@NonNull Activity activity) {
        Intent intent = new Intent("lib3c.show_log");
        try {
            intent.setClass(activity, Class.forName("ccc71.sb.activities.main"));
        } catch (ClassNotFoundException ignored) {
            intent.setClassName(lib3c_store_packages.ccc71_sb, "ccc71.sb.activities.main");
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e("3c.ui.utils", "Failed to start log activity: ", e);
            new lib3c_dialog_yes_no(activity, activity.getString(R.string.text_install_feature, "3C Sensitive Backup"), yes -> {
                if (yes) {
                    lib3c_ui_utils.showUrl(activity, activity.getString(R.string.text_store_url) + lib3c_store_packages.ccc71_sb);
                }
            }, true, false);
        }
    }

    public static void startAppManagerOneClick(@NonNull Activity activity) {
        Intent intent = new Intent("lib3c.manage");
        try {
            intent.setClass(activity, Class.forName("ccc71.at.activities.apps.at_apps"));
        } catch (ClassNotFoundException ignored) {
            // With the class absent, the ccc71_tb package is preferred when getAppInfo finds it
            // installed, otherwise ccc71_am is targeted; the install dialog below always points at
            // ccc71_am.
            if (lib3c_apps.getAppInfo(activity, lib3c_store_packages.ccc71_tb) != null)
                intent.setClassName(lib3c_store_packages.ccc71_tb, "ccc71.at.activities.apps.at_apps");
            else
                intent.setClassName(lib3c_store_packages.ccc71_am, "ccc71.at.activities.apps.at_apps");
        }
        // App id 0 is sent as an int extra.
        intent.putExtra("ccc71.at.app_id", 0);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e("3c.ui.utils", "Failed to start app manager activity: ", e);
            new lib3c_dialog_yes_no(activity, activity.getString(R.string.text_install_feature, "3C App Manager"), yes -> {
                if (yes) {
                    lib3c_ui_utils.showUrl(activity, activity.getString(R.string.text_store_url) + lib3c_store_packages.ccc71_am);
                }
            }, true, false);
        }
    }

    public static void startExplorer(@NonNull Activity activity, @NonNull final ilib3c_file target) {
        startExplorer(activity, target, null);
    }

    // Opens the explorer on target and reports true after a launch, or false once the install
    // dialog is answered either way.
    public static void startExplorer(@NonNull Activity _activity, final ilib3c_file _target, final lib3c_callback callback) {
        final Activity activity = _activity;
        ilib3c_file target = _target;
        Intent intent_explorer = new Intent("lib3c.explore");
        try {
            intent_explorer.setClass(activity, Class.forName("lib3c.app.explorer.explorer"));
        } catch (ClassNotFoundException ignored) {
            intent_explorer.setClassName(lib3c_store_packages.ccc71_e, "lib3c.app.explorer.explorer");
        }
        // A null URI leaves the intent without data, and the explorer is started anyway.
        Uri uri = target.getUri();
        if (uri != null) {
            if (uri.getScheme() != null && uri.getScheme().equals("file")) {
                uri = Uri.parse("elif://" + target.getPath());
            }
            intent_explorer.setData(uri);
        }
        try {
            activity.startActivity(intent_explorer);
            if (callback != null) callback.callBack(true);
        } catch (Exception e) {
            // Retry with the explorer of the ccc71_tb package
            if (activity.getPackageName().equals(lib3c_store_packages.ccc71_sb)) {
                // The second attempt happens only when the running app is the ccc71_sb package; if
                // it also throws, control falls through to the install dialog.
                try {
                    intent_explorer.setClassName(lib3c_store_packages.ccc71_tb, "lib3c.app.explorer.explorer");
                    activity.startActivity(intent_explorer);
                    if (callback != null) callback.callBack(true);
                    // Returning here skips the install dialog after a successful retry.
                    return;
                } catch (Exception ignored) {
                }
            }
            new lib3c_dialog_yes_no(activity, activity.getString(R.string.text_install_feature, "3C Explorer"), yes -> {
                if (yes) {
                    lib3c_ui_utils.showUrl(activity, activity.getString(R.string.text_store_url) + lib3c_store_packages.ccc71_e);
                }
                if (callback != null) callback.callBack(false);
            }, true, false);
        }
    }

    // target must supply a non-null URI, since its scheme is read directly. The file-to-elif
    // rewrite works as in startExplorer.
    public static void startSQL(@NonNull Activity _activity, final ilib3c_file _target) {
        final Activity activity = _activity;
        ilib3c_file target = _target;
        Intent intent = new Intent("lib3c.sql");

        try {
            intent.setClass(activity, Class.forName("lib3c.app.sqlite.activities.sqlite_database_editor"));
        } catch (ClassNotFoundException ignored) {
            intent.setClassName(lib3c_store_packages.ccc71_sm, "lib3c.app.sqlite.activities.sqlite_database_editor");
        }
        Uri uri = target.getUri();
        if (uri.getScheme() != null && uri.getScheme().equals("file")) {
            uri = Uri.parse("elif://" + target.getPath());
        }
        intent.setData(uri);
        // The raw path and the size from length() are sent as extras beside the data URI.
        intent.putExtra("sqlite.path", target.getPath());
        intent.putExtra("sqlite.size", target.length());
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            new lib3c_dialog_yes_no(activity, activity.getString(R.string.text_install_feature, "3C SQLite Manager"), yes -> {
                if (yes) {
                    lib3c_ui_utils.showUrl(activity, activity.getString(R.string.text_store_url) + lib3c_store_packages.ccc71_sm);
                }
            }, true, false);
        }
    }

    public static void startBatteryStats(@NonNull Activity _activity) {
        final Activity activity = _activity;
        Intent intent = new Intent("lib3c.explore");

        // There is no Class.forName attempt here: the component is always addressed in the
        // external ccc71_bs package.
        intent.setClassName(lib3c_store_packages.ccc71_bs, "ccc71.bs.bs_activity");
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            new lib3c_dialog_yes_no(activity, activity.getString(R.string.text_install_feature, "3C Legacy Battery Stats"), yes -> {
                if (yes) {
                    lib3c_ui_utils.showUrl(activity, activity.getString(R.string.text_store_url) + lib3c_store_packages.ccc71_bs);
                }
            }, true, false);
        }
    }

    public static void openStore(Activity activity, String pid)  {
        Log.w("3c.ui", "Opening store for " + pid);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(activity.getString(R.string.text_store_url) + pid));
            activity.startActivity(intent);
        } catch (Exception ex) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + pid));
                activity.startActivity(intent);
            } catch (Exception ex2) {
                Log.e("3c.ui", "Failed to start market activity for " + pid + ": " + ex2.getMessage());
                Toast.makeText(activity, R.string.text_op_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Opens the recordings list with no extras; any launch failure leads to the install dialog for
    // ccc71_tr.
    public static void startRecorder(@NonNull Activity _activity) {
        final Activity activity = _activity;
        Intent intent = new Intent("lib3c.recorder");
        try {
            intent.setClass(activity, Class.forName("lib3c.app.task_recorder.activities.recordings_list"));
        } catch (ClassNotFoundException ignored) {
            intent.setClassName(lib3c_store_packages.ccc71_tr, "lib3c.app.task_recorder.activities.recordings_list");
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            new lib3c_dialog_yes_no(activity, activity.getString(R.string.text_install_feature, "3C Task Recorder"), yes -> {
                if (yes) {
                    lib3c_ui_utils.showUrl(activity, activity.getString(R.string.text_store_url) + lib3c_store_packages.ccc71_tr);
                }
            }, true, false);
        }
    }

    // Package-based overload: it opens the tab view with app.package set instead of a file, and
    // reports true on launch or false once the install dialog is answered.
    public static void startSQL(@NonNull Activity _activity, final String _package, final lib3c_callback _callback) {
        final Activity activity = _activity;
        final String package_name = _package;

        Intent intent = new Intent("lib3c.sql");

        try {
            intent.setClass(activity, Class.forName("lib3c.app.sqlite.activities.sqlite_tabs"));
        } catch (ClassNotFoundException ignored) {
            intent.setClassName(lib3c_store_packages.ccc71_sm, "lib3c.app.sqlite.activities.sqlite_tabs");
        }
        intent.putExtra("app.package", package_name);
        try {
            activity.startActivity(intent);
            if (_callback != null) _callback.callBack(true);
        } catch (Exception e) {
            new lib3c_dialog_yes_no(activity, activity.getString(R.string.text_install_feature, "3C SQLite Manager"), yes -> {
                if (yes) {
                    lib3c_ui_utils.showUrl(activity, activity.getString(R.string.text_store_url) + lib3c_store_packages.ccc71_sm);
                }
                if (_callback != null) _callback.callBack(false);
            }, true, false);
        }
    }

    // Same flow as the package-based startSQL, aimed at the network tabs screen in ccc71_nm with
    // app.package set.
    public static void startFirewall(@NonNull Activity _activity, final String _package, final lib3c_callback _callback) {
        final Activity activity = _activity;
        final String package_name = _package;

        Intent intent = new Intent("lib3c.sql");

        try {
            intent.setClass(activity, Class.forName("ccc71.at.activities.network.at_network_tabs"));
        } catch (ClassNotFoundException ignored) {
            intent.setClassName(lib3c_store_packages.ccc71_nm, "ccc71.at.activities.network.at_network_tabs");
        }
        intent.putExtra("app.package", package_name);
        try {
            activity.startActivity(intent);
            if (_callback != null) _callback.callBack(true);
        } catch (Exception e) {
            new lib3c_dialog_yes_no(activity, activity.getString(R.string.text_install_feature, "3C Network Manager"), yes -> {
                if (yes) {
                    lib3c_ui_utils.showUrl(activity, activity.getString(R.string.text_store_url) + lib3c_store_packages.ccc71_nm);
                }
                if (_callback != null) _callback.callBack(false);
            }, true, false);
        }
    }

    // Resolves obj exactly as startTaskManagerDetails does, but starts the activity without a
    // request code and takes no callback.
    public static void startTaskManager(@NonNull Object obj) {
        Activity root = null;
        Context context = null;
        Fragment fragment = null;
        if (obj instanceof Activity) {
            root = (Activity) obj;
            context = root.getApplicationContext();
        } else {
            if (obj instanceof Fragment) {
                fragment = (Fragment) obj;
                root = fragment.getActivity();
                if (root != null) {
                    context = root.getApplicationContext();
                }
            }
        }

        if (root == null || context == null) {
            Log.e("3c.ui", "Cannot start manage app, no activity or fragment", new IllegalArgumentException("requires fragment or activity"));
            return;
        }

        final Activity fRoot = root;
        final Context fContext = context;
        Intent intent = new Intent("lib3c.show_tm");
        try {
            intent.setClass(context, Class.forName("lib3c.app.task_manager.activities.task_manager"));
        } catch (ClassNotFoundException ignored) {
            intent.setClassName(lib3c_store_packages.ccc71_tm, "lib3c.app.task_manager.activities.task_manager");
        }
        try {
            if (fragment != null) {
                fragment.startActivity(intent);
            } else {
                root.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("3c.ui.utils", "Could not launch task manager", e);
            new lib3c_dialog_yes_no(root, context.getString(R.string.text_install_feature, "3C Task Manager"), yes -> {
                // Only a yes answer opens the store page; no leaves nothing else to do.
                if (yes)
                    lib3c_ui_utils.showUrl(fRoot, fContext.getString(R.string.text_store_url) + lib3c_store_packages.ccc71_tm);
            }, true, false);
        }

    }
}
