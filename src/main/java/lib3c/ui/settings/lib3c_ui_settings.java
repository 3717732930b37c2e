package lib3c.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import lib3c.inapps.lib3c_inapp;
import lib3c.lib3c_2;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.activities.lib3c_activity_fragment;
import lib3c.ui.settings.fragments.lib3c_header_fragment;
import lib3c.ui.utils.lib3c_ui_utils;

/**
 * Settings screen: shows the headers (the app's and the standard ones) and opens the screen of a
 * clicked header, or the one named by the ":android:show_fragment" extra, on top of them.
 * Its fragments call back into it to refresh the UI, restart it, remove preferences and gate
 * the pro-only ones.
 */
public class lib3c_ui_settings extends lib3c_activity_fragment implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
	/**
	 * restartUI puts these extras in its own intent so the re-created activity reopens the same
	 * screen.
	 */
	public static final String EXTRA_SHOW_FRAGMENT = ":android:show_fragment";
	public static final String EXTRA_SHOW_FRAGMENT_ARGUMENTS = ":android:show_fragment_args";

	/**
	 * Shared listener for values that change what the screens show (font sizes, language,
	 * temperature, colours). Called with nulls when a value was stored by code. Returning true
	 * lets the preference store its value before the posted restart reads it.
	 */
	public final Preference.OnPreferenceChangeListener uiChanged = (preference, newValue) -> {
		Log.d("3c.ui", "Settings changed UI for " + (preference != null ? preference.getKey() : null));
		restartUI();
		return true;
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The light/dark app theme, set before the window exists
		lib3c_2.checkAppContext(this);
		setTheme(lib3c_ui_utils.getActivityStyle());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib3c_settings_activity);
		setTitle(R.string.prefs_title_settings);

		FragmentManager fm = getSupportFragmentManager();
		// Back to the headers shows the settings title again
		fm.addOnBackStackChangedListener(() -> {
			if (fm.getBackStackEntryCount() == 0) setTitle(R.string.prefs_title_settings);
		});
		// Only on a fresh start; after re-creation the fragment manager restores the shown screen
		// and its back stack itself.
		if (fm.findFragmentById(R.id.settings_content) == null) {
			// commitNow rather than commit: the header fragment and its preference screen must
			// exist before the title loop below reads them.
			fm.beginTransaction().replace(R.id.settings_content, new lib3c_header_fragment()).commitNow();

			// A screen requested by name opens above the headers, so Back leads to them
			String name = getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT);
			if (name != null) {
				try {
					// Throws for an unknown class name; the catch below then leaves only the
					// headers shown.
					Fragment fragment = fm.getFragmentFactory().instantiate(getClassLoader(), name);
					fragment.setArguments(getIntent().getBundleExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS));
					// pushFragment does not use the caller, so null is accepted here.
					pushFragment(null, fragment);
					// the title of the header that opens this screen, as a click on it sets
					PreferenceScreen headers = ((PreferenceFragmentCompat) fm.findFragmentById(R.id.settings_content)).getPreferenceScreen();
					for (int i = 0; i < headers.getPreferenceCount(); i++)
						if (name.equals(headers.getPreference(i).getFragment())) setTitle(headers.getPreference(i).getTitle());
				}
				catch (Exception e) {
					Log.e("3c.ui", "Cannot open settings screen " + name, e);
				}
			}
		}
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// the action bar's title was set explicitly (fixTitle), it follows the opened screen
		lib3c_ui_utils.fixTitle(this);
	}

	@Override
	public boolean onPreferenceStartFragment(@NonNull PreferenceFragmentCompat caller, @NonNull Preference pref) {
		// Returning false leaves the click to the caller's own handling.
		if (pref.getFragment() == null) return false;
		Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), pref.getFragment());
		fragment.setArguments(pref.getExtras());
		pushFragment(caller, fragment);
		if (pref.getTitle() != null) setTitle(pref.getTitle());
		return true;
	}

	/**
	 * Shows the fragment in place of the caller's screen; Back returns to it.
	 */
	public void pushFragment(PreferenceFragmentCompat caller, Fragment fragment) {
		// Each screen adds one back stack entry named by its class; when Back pops to 0 entries
		// the listener in onCreate sets the settings title again.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.settings_content, fragment)
				.addToBackStack(fragment.getClass().getName())
				.commit();
	}

	/**
	 * Re-opens the settings on the current screen once the changed values are stored, with the
	 * settings caches cleared so the theme, colours, fonts and language are read again.
	 */
	public void restartUI() {
		// Posted, so the change listener returns true and the new value is stored before this
		// runs.
		new Handler(Looper.getMainLooper()).post(() -> {
			// A second posted restart from the same burst of changes finds the activity finishing
			// and does nothing.
			if (isFinishing()) return;
			lib3c_settings.clearSettingsCache();

			// A copy of the intent, so any other extras it was started with are kept.
			Intent intent = new Intent(getIntent());
			Fragment current = getSupportFragmentManager().findFragmentById(R.id.settings_content);
			// Only a screen above the headers is reopened. Its back stack is not kept, so Back
			// from the reopened screen goes straight to the headers.
			if (current != null && !(current instanceof lib3c_header_fragment)) {
				intent.putExtra(EXTRA_SHOW_FRAGMENT, current.getClass().getName());
				intent.putExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS, current.getArguments());
			} else {
				intent.removeExtra(EXTRA_SHOW_FRAGMENT);
				intent.removeExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS);
			}
			finish();
			// Both transitions are suppressed, on finish and on start, so the restart looks like
			// an in-place refresh.
			overridePendingTransition(0, 0);
			startActivity(intent);
			overridePendingTransition(0, 0);
		});
	}

	/**
	 * Removes the preference of the given key from its category (or the given one).
	 */
	public void removePreference(PreferenceScreen screen, int keyRes, PreferenceGroup category) {
		Preference pref = screen.findPreference(getString(keyRes));
		if (pref == null) return;

		// PreferenceGroup.removePreference only finds direct children, so the group holding the
		// preference is needed; the screen is the last fallback.
		PreferenceGroup parent = category != null ? category : pref.getParent();
		if (parent == null) parent = screen;
		parent.removePreference(pref);
	}

	/**
	 * Pro-only preference: disabled unless the in-app item is owned, else it reports its
	 * changes to the listener.
	 */
	public void disableProOnly(PreferenceScreen screen, int keyRes, String inappId, Preference.OnPreferenceChangeListener listener) {
		Preference pref = screen.findPreference(getString(keyRes));
		if (pref == null) return;

		if (lib3c_inapp.isLicensed(this, inappId)) {
			pref.setEnabled(true);
			pref.setOnPreferenceChangeListener(listener);
		} else {
			pref.setEnabled(false);
			// a list shows its value as summary, the purchase note replaces it
			pref.setSummaryProvider(null);
			pref.setSummary(R.string.prefs_pro_only);
		}
	}
}
