/*
 * Builds the three color pickers for the theme color screen, keyed by the user, system and kernel
 * color preferences. Each row's summary shows its own text tinted with the current color. A click
 * opens a color dialog seeded with the stored color. A chosen color is saved through
 * lib3c_settings, the summary is re-tinted, and the activity restarts its UI. The three blocks
 * follow the same pattern and share only the activity captured below.
 */
package lib3c.ui.settings.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.dialogs.lib3c_dialog_color;
import lib3c.ui.settings.lib3c_ui_settings;

public class lib3c_theme_colors_fragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.at_hcs_general_colors, rootKey);

        // Nothing is wired when the fragment is not attached to an activity, so the rows keep
        // their plain XML summaries.
        final lib3c_ui_settings activity = (lib3c_ui_settings) getActivity();
        if (activity != null) {
            PreferenceScreen p = getPreferenceScreen();

            // user color preference
            Preference user = p.findPreference(getString(R.string.PREFSKEY_USER_COLOR));
            Spannable wordItem = new SpannableString(getString(R.string.prefs_summary_user_color));
            // The span covers the whole summary, from index 0 to its length, so the entire text is
            // drawn in the stored color as a live preview.
            wordItem.setSpan(new ForegroundColorSpan(lib3c_settings.getUserColor()), 0, wordItem.length(), 0);
            user.setSummary(wordItem);
            // Runs when the dialog reports a pick: it persists the color first, then rebuilds the
            // summary span with the new value, then calls restartUI so the new color takes effect.
            final lib3c_dialog_color.OnColorChangedListener user_color_changed = color -> {
                lib3c_settings.setUserColor(activity, color);
                Spannable wordItem1 = new SpannableString(getString(R.string.prefs_summary_user_color));
                wordItem1.setSpan(new ForegroundColorSpan(color), 0, wordItem1.length(), 0);
                user.setSummary(wordItem1);
                activity.restartUI();
            };
            user.setOnPreferenceClickListener(pref -> {
                // The dialog starts from the currently stored color, not the XML default.
                lib3c_dialog_color dlg = new lib3c_dialog_color(activity, user_color_changed, lib3c_settings.getUserColor());
                dlg.show();
                // setDefault is called after show(), and the default differs between light and
                // dark themes.
                dlg.setDefault(lib3c_settings.getLightTheme() ? 0xff0048ff : 0xff539dff);
                return true;
            });

            // system color preference
            Preference system = p.findPreference(getString(R.string.PREFSKEY_SYSTEM_COLOR));
            // The same summary/dialog pattern is reused for the system color.
            wordItem = new SpannableString(getString(R.string.prefs_summary_system_color));
            wordItem.setSpan(new ForegroundColorSpan(lib3c_settings.getSystemColor()), 0, wordItem.length(), 0);
            system.setSummary(wordItem);
            final lib3c_dialog_color.OnColorChangedListener system_color_changed = color -> {
                lib3c_settings.setSystemColor(activity, color);
                Spannable wordItem1 = new SpannableString(getString(R.string.prefs_summary_system_color));
                wordItem1.setSpan(new ForegroundColorSpan(color), 0, wordItem1.length(), 0);
                system.setSummary(wordItem1);
                activity.restartUI();
            };
            system.setOnPreferenceClickListener(pref -> {
                lib3c_dialog_color dlg = new lib3c_dialog_color(activity, system_color_changed, lib3c_settings.getSystemColor());
                dlg.show();
                // The system color has its own light and dark defaults.
                dlg.setDefault(lib3c_settings.getLightTheme() ? 0xffff6262 : 0xffff3955);
                return true;
            });

            // kernel color preference
            Preference kernel = p.findPreference(getString(R.string.PREFSKEY_KERNEL_COLOR));
            // The same pattern is reused for the kernel color.
            wordItem = new SpannableString(getString(R.string.prefs_summary_kernel_color));
            wordItem.setSpan(new ForegroundColorSpan(lib3c_settings.getKernelColor()), 0, wordItem.length(), 0);
            kernel.setSummary(wordItem);
            final lib3c_dialog_color.OnColorChangedListener kernel_color_changed = color -> {
                lib3c_settings.setKernelColor(activity, color);
                Spannable wordItem12 = new SpannableString(getString(R.string.prefs_summary_kernel_color));
                wordItem12.setSpan(new ForegroundColorSpan(color), 0, wordItem12.length(), 0);
                kernel.setSummary(wordItem12);
                activity.restartUI();
            };
            kernel.setOnPreferenceClickListener(pref -> {
                lib3c_dialog_color dlg = new lib3c_dialog_color(activity, kernel_color_changed, lib3c_settings.getKernelColor());
                dlg.show();
                dlg.setDefault(lib3c_settings.getLightTheme() ? 0xff2dad00 : 0xff00ff00);
                return true;
            });
        }
    }
}
