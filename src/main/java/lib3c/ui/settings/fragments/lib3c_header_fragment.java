/*
 * Builds the top-level settings list from the header XML supplied by getUISettings and appends the
 * standard headers after it. It hooks two entries: "translate" opens the translation activity, and
 * "inapp" pushes a help fragment flagged "inapp" onto the host activity.
 */
package lib3c.ui.settings.fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import lib3c.ui.R;
import lib3c.ui.settings.activities.lib3c_translate;
import lib3c.ui.settings.lib3c_ui_settings;
import lib3c.ui.utils.lib3c_ui_utils;

/**
 * Titles preference fragment for settings
 */
public class lib3c_header_fragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(lib3c_ui_utils.getUISettings().getHeaderId(), rootKey);
        // addPreferencesFromResource appends to the screen set just above, so the standard headers
        // come after the app's own.
        addPreferencesFromResource(R.xml.lib3c_standard_headers);

        Preference translatePref = findPreference("translate");
        if (translatePref != null) {
            translatePref.setOnPreferenceClickListener(clicked -> {
                startActivity(new Intent(getActivity(), lib3c_translate.class));
                return false;
            });
        }

        Preference inAppPref = findPreference("inapp");
        if (inAppPref != null) {
            inAppPref.setOnPreferenceClickListener(clicked -> {
                // The cast expects the host to be a lib3c_ui_settings, since pushFragment is
                // called on it.
                lib3c_ui_settings activity = (lib3c_ui_settings)getActivity();
                Bundle args = new Bundle();
                args.putBoolean("inapp", true);
                Fragment fragment = new lib3c_help_fragment();
                fragment.setArguments(args);
                activity.pushFragment(this, fragment);

                return false;
            });
        }
    }
}
