package ccc71.at;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import ccc71.at.icons.preferences;
import lib3c.inapps.store_app;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not a test: surefire runs it only by name). Under Robolectric it
 * creates the Application from the manifest, installs the store app's billing service (the
 * stand-in of stubs/), starts the launcher screen as the launcher does and
 * saves its picture as target/start-launcher.png. With -Dbroadcasts="k=v&k=v|k=v..." it then
 * sends each broadcast to the app's receiver as a sending app would, prints the notification that
 * is posted and saves its custom view as target/start-notification-N.png; a part "@id" clicks the
 * launcher screen's control of that id instead (e.g. @cb_enable_graphics turns the graph on) and
 * saves what it shows (the screen, the popup list or the dialog it opened) as target/start-ID.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class start {

	/**
	 * Saves the launcher screen first, then runs each "|"-separated part of the broadcasts
	 * property in order, so a click part sees the state left by the parts before it.
	 */
	@Test
	public void run() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// the store app with its billing service, as the device has it
		store_app.install();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(ctx, preferences.class.getName());
		// setup() takes the activity through create, start, resume and visible, so its decor view
		// is laid out before it is saved.
		preferences screen = Robolectric.buildActivity(preferences.class, launcher).setup().get();
		System.out.println("Application: " + ctx.getClass().getName() + ", launcher screen: " + screen.getClass().getName());
		save(screen.getWindow().getDecorView(), "start-launcher.png");

		// With the property absent or empty, the run ends after the launcher picture.
		String broadcasts = System.getProperty("broadcasts");
		if (broadcasts == null || broadcasts.isEmpty())
			return;
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		int n = 0;
		// split takes a regular expression, so the bar is escaped.
		for (String broadcast : broadcasts.split("\\|")) {
			if (broadcast.startsWith("@")) {
				// a click on the launcher screen's control of that id, as the user makes it
				android.app.Dialog dialog = ShadowDialog.getLatestDialog();
				// The latest dialog and popup are read before the click, so that afterwards only a
				// newly opened one counts.
				PopupWindow popup = shadowOf((android.app.Application) ctx).getLatestPopupWindow();
				// The id is looked up by name in the app's own package at run time.
				screen.findViewById(ctx.getResources().getIdentifier(broadcast.substring(1), "id", ctx.getPackageName())).performClick();
				// One second of looper time lets work the click posts or delays run before the
				// picture is taken.
				shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
				System.out.println("Clicked " + broadcast.substring(1) + " on the launcher screen");
				// what the click opened: a popup list, a dialog, or the screen itself
				View shown = screen.getWindow().getDecorView();
				// Identity comparison: a new popup wins over a new dialog, and a new dialog counts
				// only while it is still showing.
				if (shadowOf((android.app.Application) ctx).getLatestPopupWindow() != popup)
					shown = shadowOf((android.app.Application) ctx).getLatestPopupWindow().getContentView();
				else if (ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing())
					shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
				save(shown, "start-" + broadcast.substring(1) + ".png");
				continue;
			}
			// An explicit component, so the receiver gets it by class name and no intent filter
			// has to match.
			Intent intent = new Intent().setClassName(ctx, "ccc71.ip.bmw_notification");
			for (String pair : broadcast.split("&")) {
				// The limit of 2 keeps any further '=' in the value; a pair without '=' or with an
				// empty value adds no extra.
				String[] kv = pair.split("=", 2);
				if (kv.length < 2 || kv[1].isEmpty())
					continue;
				// An optional minus and digits become an int ("-3"), "true" and "false" a boolean,
				// anything else a String; digits beyond int range make parseInt throw and end the
				// run.
				if (kv[1].matches("-?\\d+"))
					intent.putExtra(kv[0], Integer.parseInt(kv[1]));
				else if (kv[1].equals("true") || kv[1].equals("false"))
					intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
				else
					intent.putExtra(kv[0], kv[1]);
			}
			// Snapshot taken before sending, so the wait below can tell when notification 1
			// changed.
			String before = describe(nm);
			ctx.sendBroadcast(intent);
			// Waits at most 100 rounds of 20 ms, about 2 s, until notification 1 changes or a
			// service start is queued; the sleep gives other threads time, the idle runs what they
			// posted. peek leaves the start queued.
			for (int i = 0; i < 100 && describe(nm).equals(before) && shadowOf((android.app.Application) ctx).peekNextStartedService() == null; i++) {
				shadowOf(android.os.Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			// Runs whatever was posted during the last round.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			n++;
			System.out.println("Broadcast " + n + " [" + broadcast + "]");
			Notification posted = shadowOf(nm).getNotification(1);
			// Taking the start off the queue leaves it empty for the next broadcast's wait.
			Intent started = shadowOf((android.app.Application) ctx).getNextStartedService();
			String by = "";
			// The service is created and given startCommand(0, 1), flags 0 and start id 1; its
			// foreground notification replaces the one read from the manager.
			if (started != null) {
				// "persistent": the platform starts the foreground service, which shows it
				ccc71.at.icons.service fg = Robolectric.buildService(ccc71.at.icons.service.class, started).create().startCommand(0, 1).get();
				posted = shadowOf(fg).getLastForegroundNotification();
				by = " (foreground service)";
			}
			if (posted == null) {
				System.out.println("  notification 1: none");
				continue;
			}
			System.out.println("  notification 1" + by + ": channel " + posted.getChannelId()
					+ ", title \"" + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ "\", text \"" + posted.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ "\", icon " + ctx.getResources().getResourceEntryName(posted.getSmallIcon().getResId()));
			// Only a custom content view is drawn; the parent gives it layout params and is not
			// attached anywhere.
			if (posted.contentView != null) {
				FrameLayout parent = new FrameLayout(ctx);
				View view = posted.contentView.apply(ctx, parent);
				save(view, "start-notification-" + n + ".png");
			}
		}
	}

	/**
	 * A fingerprint of notification 1, empty when there is none; the hash differs for a newly
	 * posted object even when its content is the same.
	 */
	private static String describe(NotificationManager nm) {
		Notification posted = shadowOf(nm).getNotification(1);
		return posted == null ? "" : posted.when + " " + posted.extras + " " + posted.getChannelId() + " " + posted.hashCode();
	}

	private static void save(View view, String name) throws Exception {
		// Views never laid out, such as popup content or an inflated notification view, are
		// measured 1080 px wide with unbounded height.
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// createBitmap rejects a zero height, hence at least 1.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The target folder must already exist: FileOutputStream does not create it.
		File out = new File("target", name);
		try (FileOutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("  saved " + out.getPath());
	}
}
