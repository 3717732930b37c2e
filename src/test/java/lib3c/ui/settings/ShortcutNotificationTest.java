/*
 * Follows the notification shortcut from choice to tap. The notification screen starts
 * lib3c_shortcut_create for a result; the test picks the settings screen in its list, returns the
 * result to the fragment and checks that the id is stored and lib3c_shortcut_service is started.
 * The service is then run to see its foreground notification, whose tap intent opens
 * lib3c_ui_settings. A second test calls lib3c_shortcut_receiver directly: with a stored shortcut
 * it starts the service, and without one it disables its own component.
 */
package lib3c.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.preference.PreferenceFragmentCompat;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import lib3c.lib3c_2;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.adapters.lib3c_nav_bar_adapter;
import lib3c.ui.settings.fragments.lib3c_base_notification_fragment;
import lib3c.ui.shortcuts.lib3c_shortcut_create;
import lib3c.ui.utils.lib3c_shortcut;

@RunWith(RobolectricTestRunner.class)
public class ShortcutNotificationTest {
	/**
	 * Set in setUp and shared by the helpers.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		lib3c_2.setAppContext(app);
	}

	/** Stored at once (an apply from the main thread would be written after the test) */
	private void setNotifShortcut(int id) {
		lib3c_settings.getSharedPrefsEditor().putInt(app.getString(R.string.PREFSKEY_NOTIFICATION_SHORTCUT), id).commit();
	}

	/**
	 * Searches the view tree depth first and returns the first ExpandableListView found, or null
	 * when none is in it yet.
	 */
	private static ExpandableListView findList(View view) {
		if (view instanceof ExpandableListView) return (ExpandableListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ExpandableListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void pickedShortcutIsPostedAndItsTapOpensTheScreen() throws Exception {
		// -1 means no shortcut is stored, which makes the preference open the picker.
		setNotifShortcut(-1);
		lib3c_ui_settings settings = Robolectric.buildActivity(lib3c_ui_settings.class).setup().get();
		// commitNow attaches the notification screen at once, without going through the headers.
		settings.getSupportFragmentManager().beginTransaction()
				.replace(R.id.settings_content, new lib3c_base_notification_fragment()).commitNow();
		PreferenceFragmentCompat notif = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_content);

		// no shortcut yet: the preference opens the picker
		notif.findPreference(settings.getString(R.string.PREFSKEY_NOTIFICATION_SHORTCUT)).performClick();
		// The picker is started for a result, which lets the fragment receive the chosen id in
		// onActivityResult.
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(lib3c_shortcut_create.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(lib3c_shortcut_create.ACTION_GET_NOTIF_SHORTCUT, request.intent.getAction());

		// the picker lists the app's screens; the settings screen is picked
		// created, not shown: the picker asks for a new layout after each layout pass
		Activity picker = Robolectric.buildActivity(lib3c_shortcut_create.class, request.intent).create().start().resume().get();
		// The list only appears after some layout work, so its presence is polled.
		SettingsScreensTest.waitFor(() -> findList(picker.getWindow().getDecorView()) != null);
		ExpandableListView list = findList(picker.getWindow().getDecorView());
		lib3c_nav_bar_adapter adapter = (lib3c_nav_bar_adapter) list.getExpandableListAdapter();
		int group = -1;
		// Every group is scanned and null groups are skipped; if several match, the last one is
		// kept.
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			lib3c_shortcut sc = (lib3c_shortcut) adapter.getGroup(g);
			if (sc != null && sc.activity == lib3c_ui_settings.class) group = g;
		}
		assertTrue(group != -1);
		((lib3c_shortcut_create) picker).onGroupClick(list, adapter.getGroupView(group, false, null, list), group, group);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		// -1 as the default tells a missing extra apart from a real id.
		int id = result.getIntExtra(lib3c_shortcut_create.EXTRA_SHORTCUT_ID, -1);
		assertTrue(id != -1);

		// the result is stored and the shortcut service started
		notif.onActivityResult(10, Activity.RESULT_OK, result);
		SettingsScreensTest.waitFor(() -> lib3c_settings.getNotifShortcut(app) == id);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(lib3c_shortcut_service.class.getName(), start.getComponent().getClassName());

		// The service is created and given one start command with flags 0 and start id 1, as the
		// system would send it.
		ServiceController<lib3c_shortcut_service> controller = Robolectric.buildService(lib3c_shortcut_service.class, start).create().startCommand(0, 1);
		lib3c_shortcut_service service = controller.get();
		SettingsScreensTest.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The notification must be posted in the foreground under id 10101.
		assertEquals(10101, shadowOf(service).getLastForegroundNotificationId());

		// The saved intent is what the content PendingIntent would launch on a tap.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(lib3c_ui_settings.class.getName(), tap.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(lib3c_ui_settings.class, tap).setup().get());
	}

	@Test
	public void receiverStartsTheServiceOrDisablesItself() {
		// onReceive is called directly with each broadcast action; no broadcast is sent.
		lib3c_shortcut_receiver receiver = new lib3c_shortcut_receiver();
		ComponentName self = new ComponentName(app, lib3c_shortcut_receiver.class);

		setNotifShortcut(1);
		receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With shortcut 1 stored, a boot broadcast starts the service.
		assertEquals(lib3c_shortcut_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		setNotifShortcut(-1);
		receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		// With -1 stored, no service starts and the receiver turns its own component off.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(self));
	}
}
