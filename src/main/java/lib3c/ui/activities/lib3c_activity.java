package lib3c.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import lib3c.lib3c_2;
import lib3c.ui.R;
import lib3c.ui.utils.ilib3c_ui_settings;
import lib3c.ui.utils.lib3c_ui_utils;

/**
 * Base of the app's plain screens: everything lib3c_activity_fragment gives (locale, theme, ads,
 * in-app and permission results), an Up button on request and an options menu with Help (the
 * screen's help URL) and Settings (the app's settings screen).
 * onCreate installs no content: subclasses call setTheme/setContentView after super.onCreate().
 */
@SuppressLint("Registered")
public class lib3c_activity extends lib3c_activity_fragment {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The light/dark app theme, set before the window exists; a screen may set its own after
		lib3c_2.checkAppContext(this);
		setTheme(lib3c_ui_utils.getActivityStyle());
		super.onCreate(savedInstanceState);
	}

	/**
	 * Shows or hides the Up arrow of the action bar; the screen handles android.R.id.home.
	 */
	public void showHome(boolean show) {
		// Without an action bar, for example under a NoActionBar theme, this does nothing.
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(show);
			ab.setHomeButtonEnabled(show);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.lib3c_activity_menu, menu);
		// The superclass may add its own items after Help and Settings.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_help) {
			lib3c_ui_utils.showUrl(this, getHelpURL());
			return true;
		}
		else if (id == R.id.menu_settings) {
			ilib3c_ui_settings settings = lib3c_ui_utils.getUISettings();
			// Without registered UI settings the item does nothing but is still consumed.
			if (settings != null) {
				try {
					startActivity(new Intent(this, settings.getSettingsActivity()));
				}
				catch (Exception e) {
					Log.e("3c.ui", "Cannot open settings", e);
				}
			}
			// Returns true even when nothing opened, so Settings never reaches the superclass.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
