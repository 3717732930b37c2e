/*
 * Builds and posts notifications whose tap opens the intent for a shortcut id.
 * createNotificationForId reads a negative icon as a hidden request, darkens the accent color on
 * dark themes, and picks a channel. addNotificationForId derives the notification id from title,
 * message or icon and id, then posts through NotificationManager. removePersistentNotification
 * cancels by that id.
 */
package lib3c.ui.shortcuts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_shortcut_notification {
	public static Notification createNotificationForId(Context ctx, String title, String message, int icon, int id, int priority, boolean onGoing, boolean show_when) {
		return createNotificationForId(ctx, title, message, icon, id, priority, onGoing, show_when, null);
		
	}
	
	public static Notification createNotificationForId(Context ctx, String title, String message, int icon, int id, int priority, boolean onGoing, boolean show_when, String channelId) {
		// a negative icon requests a hidden notification
		boolean hidden = icon < 0;
		if (hidden) icon = -icon;
		if (icon == 0) icon = R.drawable.widget_label_clear;
		
		int primary = lib3c_settings.getUsageColor();
		if (!lib3c_settings.getLightTheme())
			primary &= ~0x7F7F7F;
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
			.setAutoCancel(! onGoing)
			.setOngoing(onGoing)
			.setOnlyAlertOnce(true)
			.setPriority(hidden ? NotificationCompat.PRIORITY_MIN : priority)
				.setSmallIcon(icon)
				.setColor(primary)
			.setContentIntent(PendingIntent.getActivity(ctx, 1, lib3c_ui_utils.getIntentForShortcutId(ctx, id), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
			;

		if (title != null)
			builder.setContentTitle(title);
		if (message != null)
			builder.setContentText(message);
		// Hidden notifications get no timestamp. When show_when is false, the next block still
		// sets when to 0.
		if (!hidden) {
			builder.setWhen(System.currentTimeMillis());
			builder.setLargeIcon(null);
		}
		if (!show_when) {
			builder.setWhen(0);
			builder.setShowWhen(false);
		}

		// The default channel is "hidden" for minimum priority or hidden requests, and "general"
		// otherwise.
		if (channelId != null)
			lib3c_ui_shortcuts.setChannelId(ctx, builder, channelId);
		else
			lib3c_ui_shortcuts.setChannelId(ctx, builder, priority == NotificationCompat.PRIORITY_MIN || hidden ? "hidden" : "general");

		Log.d("3c.ui", "Building notification now");
		return builder.build();
	}
	
	public static void removePersistentNotification(Context ctx, int notification_id) {
		// Takes the id returned by addNotificationForId.
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
			notificationManager.cancel(notification_id);
	}

	public static int addNotificationForId(Context ctx, String title, String message, int icon, int id, boolean onGoing, boolean show_when) {
		// Priority 0 equals NotificationCompat.PRIORITY_DEFAULT.
		return addNotificationForId(ctx, title, message, icon, id, onGoing, 0, show_when);
	}
	
	public static int addNotificationForId(Context ctx, String title, String message, int icon, int id, boolean onGoing, int priority, boolean show_when) {
		return addNotificationForId(ctx, title, message, icon, id, onGoing, priority, show_when, null);
	}
	
	public static int addNotificationForId(Context ctx, String title, String message, int icon, int id, boolean onGoing, int priority, boolean show_when, String channelId) {
		// generate an ID from what we want to do, so that we can change the notification easily
        int newId = 0;
		// The same title always gives the same id, so posting again replaces the earlier
		// notification even if the message differs. With no text the id is icon & id, e.g. 6 & 3 =
		// 2.
		if (title != null)
			newId = title.hashCode();
		else if (message != null)
			newId = message.hashCode();
		else
			newId = icon & id;
        Log.w("3c.ui", "Adding notification ID " + newId + " for " + title + " - " + message + " / " + icon + " - " + id);
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// newId is returned even when no manager exists and nothing was posted.
		if (notificationManager != null)
			notificationManager.notify(newId, createNotificationForId(ctx, title, message, icon, id, priority, onGoing, show_when, channelId));
		return newId;
	}
}
