/*
 * Robolectric tests that send broadcasts to the receiver class and check notification id 1: its
 * channel, title, text, small icon and content intent, the custom graph view, the switch to the
 * alert channels as trigger levels are crossed, and the hand-off to the foreground service in
 * persistent mode. freshProcess resets the static fields of notification by reflection before each
 * test. send then drives the main looper until the notification changes or a service start is
 * queued.
 */
package ccc71.at.icons;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;

import ccc71.at.db.at_graph_data_db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sending app's broadcasts to the battery receiver, as the platform delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class notificationTest {
	/**
	 * Intent URI passed as the intent extra; the first test reads its component class back from
	 * the posted notification's contentIntent.
	 */
	private static final String OPEN = "#Intent;component=ccc71.ip/ccc71.at.icons.preferences;end";
	private Application app;
	private NotificationManager nm;

	@Before
	public void freshProcess() throws Exception {
		// each test is a new process for the receiver's static state
		for (String name : new String[]{"mNotificationManager", "graph_db", "bitmap", "oldBitmap"})
			set(name, null);
		set("lastUpdate", 0L);
		set("trigger_level_0", false);
		set("trigger_level_1", false);
		notification.history = new ArrayList<>();
		notification.open_intent = null;
		preferences.sharedPrefs = null;
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Writes a static field of notification by name through reflection, so private fields can be
	 * reset too; the null target works because each field named here is static, and a misspelled
	 * name throws NoSuchFieldException and fails the test.
	 */
	private static void set(String name, Object value) throws Exception {
		Field f = notification.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Sends the extras to the receiver class and idles the main looper in 20 ms steps, up to 250
	 * rounds (about 5 seconds), until notification 1 is a different object than before or a
	 * service start is pending; it returns whatever notification 1 is at that point, which may be
	 * null or unchanged.
	 */
	private Notification send(Intent extras) throws Exception {
		Notification before = shadowOf(nm).getNotification(1);
		// The copy constructor leaves the caller's intent without a component, so the same level()
		// intent could be reused.
		app.sendBroadcast(new Intent(extras).setClassName(app, "ccc71.ip.bmw_notification"));
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Notification now = shadowOf(nm).getNotification(1);
			// A queued service start also ends the wait, since in persistent mode the notification
			// comes from the service and nothing is posted here.
			if (now != before || shadowOf(app).peekNextStartedService() != null)
				return now;
			Thread.sleep(20);
		}
		return shadowOf(nm).getNotification(1);
	}

	/**
	 * The extras the receiver reads: a title, the level as an int and the OPEN URI; tests add
	 * charging and text on top.
	 */
	private static Intent level(int level) {
		return new Intent().putExtra("title", "Battery").putExtra("level", level).putExtra("intent", OPEN);
	}

	@Test
	public void postsTheLevelIconAndTextThenRemovesIt() throws Exception {
		Notification n = send(level(55));
		assertNotNull(n);
		assertEquals("3C-Icons", n.getChannelId());
		assertEquals("Battery", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("55%", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The level picks the icon by name: 55 gives bar_level55, and with charging set, 20 gives
		// bar_levelc20 below.
		assertEquals("bar_level55", app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
		// With no graph preference stored, the notification has no custom content view.
		assertNull(n.contentView);
		assertEquals("ccc71.at.icons.preferences", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		n = send(level(20).putExtra("charging", true).putExtra("text", "Charging"));
		assertEquals("bar_levelc20", app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
		assertEquals("Charging", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// An intent with no extras makes the receiver cancel notification 1 and stop the service.
		app.sendBroadcast(new Intent().setClassName(app, "ccc71.ip.bmw_notification"));
		for (int i = 0; i < 250 && shadowOf(nm).getNotification(1) != null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNull(shadowOf(nm).getNotification(1));
		assertEquals(service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void graphOnDrawsTheHistoryIntoTheCustomView() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefsEnabled", true).putBoolean("prefsLegend", true).commit();
		// a removal first must not keep the settings from loading with the first post
		app.sendBroadcast(new Intent().setClassName(app, "ccc71.ip.bmw_notification"));
		// Waits until the stop of the service shows that the removal has been handled, before the
		// first post.
		for (int i = 0; i < 250 && shadowOf(app).getNextStoppedService() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Notification n = send(level(40));
		assertNotNull(n.contentView);
		assertEquals(app.getPackageName(), n.contentView.getPackage());
		assertNotNull(n.bigContentView);
		at_graph_data_db db = new at_graph_data_db(app);
		// The post also records the level in the graph database, so the history has at least one
		// entry and its max is 40.
		assertTrue(db.getHistory(1000, false).size() >= 1);
		assertEquals(40, db.max);
		db.close();
	}

	@Test
	public void crossingTheTriggerLevelsPostsOnTheAlertChannels() throws Exception {
		// trigger1Level feeds alert channel 0 and trigger2Level channel 1: 30 stays on the plain
		// channel, 60 passes 50, 90 passes 80, and 10 falls back below both.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("trigger1Level", 50).putInt("trigger2Level", 80).commit();
		assertEquals("3C-Icons", send(level(30)).getChannelId());
		assertEquals("3C-Alert-0", send(level(60)).getChannelId());
		assertEquals("3C-Alert-1", send(level(90)).getChannelId());
		assertEquals("3C-Icons", send(level(10)).getChannelId());
	}

	@Test
	public void persistentGoesThroughTheForegroundService() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefsPersistent", true).commit();
		send(level(70));
		// In persistent mode nothing is posted through the NotificationManager; the notification
		// only appears once the queued service is built and started by hand below.
		assertNull(shadowOf(nm).getNotification(1));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(service.class.getName(), started.getComponent().getClassName());
		service s = Robolectric.buildService(service.class, started).create().startCommand(0, 1).get();
		Notification shown = shadowOf(s).getLastForegroundNotification();
		assertEquals("70%", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The foreground id matches the id used for the regular notification, so both modes use
		// the same slot.
		assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
	}
}
