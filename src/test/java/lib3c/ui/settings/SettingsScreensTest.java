/*
 * Drives lib3c_ui_settings under Robolectric the way a user would. Screens are opened by clicking
 * their keys in lib3c_header_fragment, then the helper checks the fragment class and the action
 * bar title. List values are set as their dialog sets them and read back through lib3c_settings,
 * whose cache is cleared whenever stored values must be read again. The main looper is idled after
 * each UI action so posted transactions and callbacks run. Work that ends later is polled with
 * waitFor, which ShortcutNotificationTest reuses.
 */
package lib3c.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import lib3c.lib3c_2;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.dialogs.lib3c_dialog_yes_no;
import lib3c.ui.lib3c_yes_no;
import lib3c.ui.settings.fragments.lib3c_base_notification_fragment;
import lib3c.ui.settings.fragments.lib3c_general_fragment;
import lib3c.ui.settings.fragments.lib3c_header_fragment;
import lib3c.ui.settings.fragments.lib3c_theme_colors_fragment;
import lib3c.ui.settings.fragments.lib3c_theme_fragment;
import lib3c.ui.settings.prefs.lib3c_list_preference;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/**
	 * Built fresh in setUp; the theme test replaces it with an activity built after its stored
	 * theme was changed.
	 */
	private lib3c_ui_settings settings;

	@Before
	public void setUp() {
		// The app context is registered before the activity is built.
		lib3c_2.setAppContext(RuntimeEnvironment.getApplication());
		settings = Robolectric.buildActivity(lib3c_ui_settings.class).setup().get();
	}

	/**
	 * Polls up to 300 times, each round running pending main-looper work and then sleeping 10 ms,
	 * so about three seconds plus the idle time. It stops early as soon as the condition holds,
	 * and the final assert fails the test if it never does.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private Fragment current(lib3c_ui_settings activity) {
		// Screens, the headers included, are hosted in R.id.settings_content, so this returns
		// whichever one is showing now.
		return activity.getSupportFragmentManager().findFragmentById(R.id.settings_content);
	}

	/** Clicks the header with that key, returns the screen it opened */
	private PreferenceFragmentCompat open(String header, Class<?> expected) {
		PreferenceFragmentCompat headers = (PreferenceFragmentCompat) current(settings);
		assertTrue(headers instanceof lib3c_header_fragment);
		Preference pref = headers.findPreference(header);
		// The header key is the failure message, so a missing key is named in the report.
		assertNotNull(header, pref);
		pref.performClick();
		// Idling lets the fragment transaction started by the click commit before the new screen
		// is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment fragment = current(settings);
		assertEquals(expected, fragment.getClass());
		// the action bar shows the opened screen's title
		assertEquals(pref.getTitle().toString(), settings.getSupportActionBar().getTitle().toString());
		return (PreferenceFragmentCompat) fragment;
	}

	/** Chooses a value in a list as a click in its dialog does */
	private static void choose(PreferenceFragmentCompat screen, int key, String value) {
		// findPreference yields null when the key is not on this screen, hence the check before
		// use.
		lib3c_list_preference list = screen.findPreference(screen.getString(key));
		assertNotNull(list);
		// The value is set only when the change listener accepts it, as the dialog does; a
		// rejected value leaves the stored one untouched.
		if (list.callChangeListener(value)) list.setValue(value);
	}

	@Test
	public void eachScreenOpensFromTheHeadersAndStoresItsValues() throws Exception {
		PreferenceFragmentCompat general = open("header_general", lib3c_general_fragment.class);
		// The list stores the string "2", while getTemperatureUnit returns it as the int 2.
		choose(general, R.string.PREFSKEY_TEMPERATURE, "2");
		assertEquals(2, lib3c_settings.getTemperatureUnit(settings));
		// Back leads to the headers again
		settings.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current(settings) instanceof lib3c_header_fragment);

		// the app's purchase list names the advanced theme: its items are disabled, as this build
		// licenses nothing (its signature check fails, whatever the store holds)
		PreferenceFragmentCompat theme = open("header_theme", lib3c_theme_fragment.class);
		Preference fontSize = theme.findPreference(settings.getString(R.string.PREFSKEY_FONT_SIZE));
		// Items gated by the licence are shown disabled with the pro-only summary, while the light
		// theme choice stays usable.
		assertFalse(fontSize.isEnabled());
		assertEquals(settings.getString(R.string.prefs_pro_only), fontSize.getSummary().toString());
		assertTrue(theme.findPreference(settings.getString(R.string.PREFSKEY_LIGHT_THEME)).isEnabled());
		settings.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		// a colour set to its default through the colour dialog's middle button
		lib3c_settings.setUserColor(settings, 0xFFFF0000);
		lib3c_settings.clearSettingsCache();
		PreferenceFragmentCompat colors = open("header_colors", lib3c_theme_colors_fragment.class);
		colors.findPreference(settings.getString(R.string.PREFSKEY_USER_COLOR)).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_middle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The cache is cleared again so getUserColor reads what the middle button stored.
		lib3c_settings.clearSettingsCache();
		// The expected default depends on which theme is active.
		assertEquals(lib3c_settings.getLightTheme() ? 0xFF0048FF : 0xFF539DFF, lib3c_settings.getUserColor());
		settings.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		// API 35: the system channel screen is offered, the hidden switch is removed
		PreferenceFragmentCompat notif = open("header_notifications", lib3c_base_notification_fragment.class);
		assertNull(notif.findPreference(settings.getString(R.string.PREFSKEY_NOTIF_HIDDEN)));
		notif.findPreference(settings.getString(R.string.PREFSKEY_NOTIF_SETTINGS)).performClick();
		// The click starts the system screen instead of one of the app's own.
		Intent channel = shadowOf(settings).getNextStartedActivity();
		assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", channel.getAction());
		assertEquals("general", channel.getStringExtra("android.provider.extra.CHANNEL_ID"));
	}

	@Test
	public void themeChangeRestartsWithTheNewTheme() {
		// commit writes at once. Storing "0" first means getLightTheme is false before, so
		// choosing "1" is a real change.
		lib3c_settings.getSharedPrefsEditor().putString(settings.getString(R.string.PREFSKEY_LIGHT_THEME), "0").commit();
		lib3c_settings.clearSettingsCache();
		// Rebuilt so the activity starts under the stored theme.
		settings = Robolectric.buildActivity(lib3c_ui_settings.class).setup().get();
		PreferenceFragmentCompat theme = open("header_theme", lib3c_theme_fragment.class);
		choose(theme, R.string.PREFSKEY_LIGHT_THEME, "1");
		shadowOf(Looper.getMainLooper()).idle();

		// The change finishes the activity and starts it again, carrying the theme screen's class
		// name so the restart reopens that screen.
		assertTrue(settings.isFinishing());
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(lib3c_theme_fragment.class.getName(), restart.getStringExtra(lib3c_ui_settings.EXTRA_SHOW_FRAGMENT));
		assertTrue(lib3c_settings.getLightTheme());

		// the restarted screen shows the theme screen (above the headers) in the light theme
		lib3c_ui_settings restarted = Robolectric.buildActivity(lib3c_ui_settings.class, restart).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current(restarted) instanceof lib3c_theme_fragment);
		assertEquals(settings.getString(R.string.prefs_screen_theme), restarted.getSupportActionBar().getTitle().toString());
		// The restarted activity picked up the light theme style resource.
		assertEquals(R.style.lib3c_ui_theme_light, (int) shadowOf(restarted).callGetThemeResId());
	}

	@Test
	public void resetYesNoClearsTheRememberedAnswersOnlyWhenConfirmed() throws Exception {
		// The first assert shows this is the stored answer that doNotAskYesNo reads for
		// ROOT_REQUEST.
		lib3c_settings.getSharedPrefsEditor().putBoolean("YesNo_Ask_-255", true).commit();
		assertTrue(lib3c_dialog_yes_no.doNotAskYesNo(lib3c_yes_no.ROOT_REQUEST));

		PreferenceFragmentCompat general = open("header_general", lib3c_general_fragment.class);
		Preference reset = general.findPreference(settings.getString(R.string.PREFSKEY_RESET_YES_NO));
		reset.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Declining must leave the remembered answer in place.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lib3c_dialog_yes_no.doNotAskYesNo(lib3c_yes_no.ROOT_REQUEST));

		reset.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polled instead of asserted at once, leaving room for the clearing to finish after the
		// click returns.
		waitFor(() -> !lib3c_dialog_yes_no.doNotAskYesNo(lib3c_yes_no.ROOT_REQUEST));
	}

	@Test
	public void appDataLocationFollowsTheChoice() throws Exception {
		PreferenceFragmentCompat general = open("header_general", lib3c_general_fragment.class);
		String pkg = settings.getPackageName();

		choose(general, R.string.PREFSKEY_APP_DATA, "0");
		// Choice "0" puts app data in the app's folder under Android/data; the location is polled
		// until it follows the choice.
		waitFor(() -> lib3c_settings.getAppDataLocation(settings).endsWith("/Android/data/" + pkg + "/"));
		assertEquals("0", lib3c_settings.getAppDataLocationPrefs(settings));

		choose(general, R.string.PREFSKEY_APP_DATA, "1");
		// Choice "1" moves the location to a path ending in "/at/".
		waitFor(() -> lib3c_settings.getAppDataLocation(settings).endsWith("/at/"));
		assertEquals("1", lib3c_settings.getAppDataLocationPrefs(settings));
		// Unlike a theme change, moving the data location does not restart the activity.
		assertFalse(settings.isFinishing());
	}
}
