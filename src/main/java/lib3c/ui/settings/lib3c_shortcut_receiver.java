/*
 * On boot or after the app package is replaced, starts the shortcut service when a notification
 * shortcut is configured. Otherwise it disables this receiver in the package manager so those
 * broadcasts stop reaching it. The enable and disable helpers are also called from
 * lib3c_shortcut_service.updateState when the shortcut setting changes.
 */
package lib3c.ui.settings;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import lib3c.lib3c_2;
import lib3c.lib3c_utils;
import lib3c.settings.lib3c_settings;

public class lib3c_shortcut_receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The app context is set before any setting is read, since a boot broadcast can arrive
        // before any other app code has run.
        lib3c_2.setAppContext(context);

        String action = intent.getAction();
        Log.d("3c.ui", getClass().getSimpleName() + " - received action " + action);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            int id = lib3c_settings.getNotifShortcut(context);
            // -1 means no notification shortcut is selected.
            if (id != -1) {
                Intent intentS = new Intent(context, lib3c_shortcut_service.class);
                lib3c_utils.startService(context, intentS);
            } else {
                disableService(context);
            }
        }
    }

    /**
     * DONT_KILL_APP changes the component state without stopping the running app process.
     */
    void disableService(Context context) {
        ComponentName receiver = new ComponentName(context, lib3c_shortcut_receiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    void enableService(Context context) {
        ComponentName receiver = new ComponentName(context, lib3c_shortcut_receiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
