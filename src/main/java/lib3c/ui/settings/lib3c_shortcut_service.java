/*
 * Foreground service that keeps a persistent notification for the user's chosen shortcut.
 * onStartCommand reloads preferences and creates a lib3c_thread whose runThread calls
 * addNotification. That method either removes the notification and stops the service when no
 * shortcut is set, or replaces it and enters the foreground. The static notification_id is shared
 * state: -1 means nothing is shown, and updateNotification only refreshes an existing
 * notification. updateState starts the service whether the shortcut is on or off, so the off case
 * is handled inside addNotification.
 */
package lib3c.ui.settings;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ServiceCompat;

import lib3c.lib3c_2;
import lib3c.lib3c_utils;
import lib3c.os.lib3c_thread;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.shortcuts.lib3c_shortcut_notification;
import lib3c.ui.utils.lib3c_shortcut;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_shortcut_service extends Service {
    /**
     * Static so that the static updateNotification can tell whether a notification is up; -1 means
     * none.
     */
    public static int notification_id = -1;
	
	/**
	 * Every shortcut notification uses this same ID, so each new one replaces the last.
	 */
	public final int ID_NOTIFICATION_SERVICE = 10101;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// make sure the app context is set
		lib3c_2.checkAppContext(this);
        
        // update settings
        Log.w("3c.ui", "lib3c_shortcut_service - service starting now!");
        // Preferences are reloaded so a shortcut choice saved elsewhere is seen here.
        lib3c_settings.reloadSharedPrefs(this);

        new lib3c_thread() {
            public void runThread() {
                addNotification();
            }
        };

		Log.w("3c.ui", "lib3c_shortcut_service - service completed!");

		// restart the service if it gets killed
		return START_STICKY;
	}
    
    /**
     * Update state of shortcut
     * @param context the context
     */
    public static boolean updateState(final Context context) {
        // Both branches start the service: when disabled, addNotification reads -1, removes any
        // shown notification and stops the service itself.
        if (lib3c_settings.getNotifShortcut(context) != -1) {
            lib3c_shortcut_receiver asrec = new lib3c_shortcut_receiver();
            asrec.enableService(context);
            Intent intent = new Intent(context, lib3c_shortcut_service.class);
            lib3c_utils.startService(context, intent);
            return true;
        } else {
            lib3c_shortcut_receiver asrec = new lib3c_shortcut_receiver();
            asrec.disableService(context);
            Intent intent = new Intent(context, lib3c_shortcut_service.class);
            lib3c_utils.startService(context, intent);
            return false;
        }
    }

	/**
	 * Create and show notification
	 */
	@SuppressWarnings("deprecation")
	private void addNotification() {
        int id = lib3c_settings.getNotifShortcut(this);
        // With no shortcut selected, any shown notification is taken out of the foreground and
        // removed, and notification_id is reset so updateNotification becomes a no-op.
        if (id == -1) {
            // we shall not run
            if (notification_id != -1) {
                Log.d("3c.ui", "Removing shortcut notification because of invalid ID");
                stopForeground(true);
                lib3c_shortcut_notification.removePersistentNotification(this, notification_id);
                notification_id = -1;
            }
            Log.d("3c.ui", "No shortcut notification defined, no need for service");
            stopSelf();
            return;
        }

		// init shortcuts
		lib3c_ui_utils.initShortcuts(this);
		
		// get requested shortcut info
		lib3c_shortcut shortcut = lib3c_ui_utils.getShortcutById(id);

		// notification hiding status
		boolean hidden = lib3c_settings.getNotifHidden(this);

        // remove any old one
        if (notification_id != -1) {
            Log.d("3c.ui", "Removing old shortcut notification");
            stopForeground(true);
            lib3c_shortcut_notification.removePersistentNotification(this, notification_id);
        }

        // get image
        int int_img = (shortcut.img_dark != 0 ? shortcut.img_dark : shortcut.img);
        // When hidden, the icon resource ID is passed negated, e.g. 123 becomes -123.
        if (hidden) int_img = -int_img;

		// get notification
        Log.d("3c.ui", "Starting foreground notification for ID " + shortcut.id);
        
        // prepare subtitle
        String text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? null : getString(R.string.app_name);
        
        // prepare notification
		Notification builtWithBuilder = lib3c_shortcut_notification.createNotificationForId(
				this, shortcut.title, text, int_img, shortcut.id, hidden ? Notification.PRIORITY_MIN : 0, true, false);

		// prepare notification configuration
		builtWithBuilder.flags |= Notification.FLAG_GROUP_SUMMARY;

		Log.w("3c.ui", "Adding notification (shortcut) ID " + ID_NOTIFICATION_SERVICE + " for " + shortcut.title + " - " + text + " / " + int_img + " - " + shortcut.id);

        // On API 24 and above the previous foreground notification is detached from the service
        // before startForeground is called again.
        if (lib3c_utils.isMinAPI(24))
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);

        notification_id = ID_NOTIFICATION_SERVICE;

        // Reusing the fixed ID makes the new notification take the place of the previous one.
        startForeground(notification_id, builtWithBuilder);
	}

    @SuppressWarnings("deprecation")
    public static void updateNotification(Context context, String extra, String message) {
        // Only refreshes a notification the service already shows; extra is appended to the title,
        // e.g. "Title - 50%", and message becomes the text.
        if (notification_id != -1) {
            int id = lib3c_settings.getNotifShortcut(context);
            if (id == -1) return;

            // get requested shortcut info
            lib3c_shortcut shortcut = lib3c_ui_utils.getShortcutById(id);

            // notification hiding status
            boolean hidden = lib3c_settings.getNotifHidden(context);

            // replace service notification
            NotificationManager nots = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (nots != null) {
                Log.d("3c.ui", "Updating notification for shortcut " + shortcut.id);

                int int_img = (shortcut.img_dark != 0 ? shortcut.img_dark : shortcut.img);
                if (hidden) int_img = -int_img;

                // get notification
                Notification builtWithBuilder = lib3c_shortcut_notification.createNotificationForId(
                        context, shortcut.title + (extra != null ? " - " + extra : ""), message, int_img, shortcut.id, hidden ? Notification.PRIORITY_MIN : 0, true, false);

                // Notifying with the service's own ID updates the foreground notification in
                // place.
                nots.notify(notification_id, builtWithBuilder);
            } else {
                Log.w("3c.ui", "Cannot update notification");
            }
        }
    }
}
