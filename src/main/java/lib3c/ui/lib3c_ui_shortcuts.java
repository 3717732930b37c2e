/*
 * Launches features registered as shortcuts, found by id or class name. launchShortcut starts a
 * shortcut whose class is a Service as a service with the shortcut's action. Any other shortcut
 * starts as an activity in a new task, single-top and clearing activities above it; swipe launches
 * also skip the animation. If the activity cannot start and the shortcut names an external
 * package, an Activity context is offered a dialog that opens the store page for that package.
 */
package lib3c.ui;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.TileService;
import android.util.Log;

import lib3c.lib3c_utils;
import lib3c.ui.dialogs.lib3c_dialog_yes_no;
import lib3c.ui.utils.lib3c_shortcut;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_ui_shortcuts {
    public static void startActivityForId(Context v, int id) {
        lib3c_shortcut shortcut = lib3c_ui_utils.getShortcutById(id);
        launchShortcut(v, shortcut, false, null, null);
    }

    public static void startActivityForId(Context v, int id, String extraName, String extraValue) {
        lib3c_shortcut shortcut = lib3c_ui_utils.getShortcutById(id);
        launchShortcut(v, shortcut, false, extraName, extraValue);
    }

    public static void startActivityForClass(Context v, String class_name) {
        lib3c_shortcut shortcut = lib3c_ui_utils.getShortcutByClass(class_name);
        launchShortcut(v, shortcut, false, null, null);
    }
    public static void swipeActivityForId(Context v, int id) {
        lib3c_shortcut shortcut = lib3c_ui_utils.getShortcutById(id);
        launchShortcut(v, shortcut, true, null, null);
    }

    /**
     * Any exception, including a null shortcut from a failed lookup, is caught by the outer try
     * and logged.
     */
    private static void launchShortcut(final Context context, lib3c_shortcut shortcut, boolean swipe, String extra, String extraValue) {
        try {
            if (shortcut.activity != null && Service.class.isAssignableFrom(shortcut.activity)) {
                lib3c_utils.startService(context, new Intent(context, shortcut.activity).setAction(shortcut.action_extra));
            } else {
                // Create the Intent for shortcut launch
                Intent intent = lib3c_ui_utils.getIntentForShortcut(context, shortcut);
                // The extra is added only when both its name and value are non-null.
                if (extra != null && extraValue != null) {
                    intent.putExtra(extra, extraValue);
                }

                // NEW_TASK is always set because the context may be a service, tile or widget
                // host.
                if (swipe) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                try {
                    // Check for TileService start
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (context instanceof TileService)) {
                        ((TileService)context).startActivityAndCollapse(intent);
                    } else {
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    if (shortcut.package_activity != null) {
                        // package_activity holds "package/activity"; the text before the slash is
                        // appended to the store URL. For example, "com.example.tool/.Main" gives
                        // "com.example.tool". When the context is not an Activity, the failure
                        // passes without a dialog or log.
                        int index = shortcut.package_activity.indexOf('/');
                        if (index != -1 && shortcut.name != null && context instanceof Activity) {
                            new lib3c_dialog_yes_no((Activity)context, context.getString(R.string.text_install_feature, shortcut.name), ok -> {
                                if (ok) {
                                    String packageName = shortcut.package_activity.substring(0, index);
                                    String play_store_url = context.getString(R.string.text_store_url);
                                    lib3c_ui_utils.showUrl(context, play_store_url + packageName);
                                }
                            }, true, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w("3c.ui.utils", "Failed to show activity for shortcut " + (shortcut != null ? shortcut.name : null), e);
        }
    }
}
