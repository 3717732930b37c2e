/*
 * Opens the preferences screen the way the launcher would, then checks its action bar and its help
 * and settings menu items through the activity shadow. Intents the screen started during setup are
 * drained first, so each getNextStartedActivity afterwards returns the intent produced by the menu
 * click.
 */
package lib3c.ui.activities;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ccc71.at.icons.preferences;
import lib3c.ui.R;
import lib3c.ui.settings.lib3c_ui_settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's screens (the launcher is a lib3c_activity): Help opens the screen's own help page,
 * Settings opens the app's settings screen, the Up arrow shows.
 */
@RunWith(RobolectricTestRunner.class)
public class lib3c_activityTest {

	@Test
	public void launcherMenuOpensHelpPageAndSettings() {
		// An explicit MAIN and LAUNCHER intent gives the screen the same starting intent as when
		// it is opened from the home screen.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), preferences.class.getName());
		preferences screen = Robolectric.buildActivity(preferences.class, launcher).setup().get();
		ShadowActivity shadow = shadowOf(screen);
		while (shadow.getNextStartedActivity() != null) {
			// drop what the screen started by itself
		}

		ActionBar ab = screen.getSupportActionBar();
		assertNotNull(ab);
		// The Up flag is expected even on the launcher screen.
		assertTrue((ab.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		assertTrue(shadow.clickMenuItem(R.id.menu_help));
		Intent help = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		// Help must open a VIEW intent whose data is the screen's own getHelpURL.
		assertEquals(Uri.parse(screen.getHelpURL()), help.getData());

		assertTrue(shadow.clickMenuItem(R.id.menu_settings));
		Intent settings = shadow.getNextStartedActivity();
		assertEquals(lib3c_ui_settings.class.getName(), settings.getComponent().getClassName());
	}
}
