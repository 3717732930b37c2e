package ccc71.at.icons;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Foreground service that keeps the persistent notification (id 1) shown. Each startService call
 * hands it the newest notification, which is posted again.
 */
public class service extends Service {
	/**
	 * Static so the service instance the platform creates later can pick up the notification
	 * passed to startService.
	 */
	private static Notification notification = null;

	public static void startService(Context ctx, Notification n) {
		notification = n;
		Intent intent = new Intent(ctx, service.class);
		try {
			if (Build.VERSION.SDK_INT >= 26)
				ctx.startForegroundService(intent);
			else
				ctx.startService(intent);
		}
		catch (Exception e) {
			// The platform refuses foreground starts from the background on 31+: post it anyway
			Log.w("at_icons", "at_service - Cannot start foreground service, notifying instead", e);
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null)
				nm.notify(1, n);
		}
	}

	public static void stopService(Context ctx) {
		ctx.stopService(new Intent(ctx, service.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This is null when the platform restarts the sticky service before any startService call
		// in this process. The service then runs without a foreground notification.
		if (notification != null)
			startForeground(1, notification);
		// START_STICKY makes the platform recreate the service after it is killed, and it then
		// delivers a null intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Passing true also removes the notification posted by startForeground.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
