/*
 * Broadcast receiver that reacts to the app package being replaced by deleting cached hue
 * drawables on a lib3c_thread and then running the optional ilib3c_updated hook. Other actions are
 * only logged.
 */
package lib3c.ui.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import lib3c.lib3c_2;
import lib3c.os.lib3c_thread;

public class lib3c_application_updated extends BroadcastReceiver {
    /**
     * Loads lib3c.ui.lib3c_updated by reflection; if the class is absent, cannot be instantiated
     * or is not an ilib3c_updated, a no-op callback is returned, so callers never receive null.
     */
    public static ilib3c_updated getUpdated() {
        try {
            return (ilib3c_updated) Class.forName("lib3c.ui.lib3c_updated").newInstance();
        } catch (Exception e) {
            return context -> {
                // Nothing
            };
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The app context is stored before any other work in the receiver.
        lib3c_2.setAppContext(context);

        String action = intent.getAction();
        Log.d("3c.ui.utils", getClass().getSimpleName() + " - received action " + action);
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            new lib3c_thread() {
                @Override
                public void runThread() {
                    // Cleanup old image drawables
                    lib3c_hue_drawables.deleteHueDrawables(context);
                }
            };
            getUpdated().onUpdate(context);
        }
    }
}
