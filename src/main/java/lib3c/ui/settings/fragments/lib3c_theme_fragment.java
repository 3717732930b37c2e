/*
 * Sets up the theme preference screen. Several advanced keys go through the activity's
 * disableProOnly with the advanced-theme in-app id. It also wires the usage color picker, the
 * light/dark/system theme list and the main action bar buttons list. The usage and main-button
 * handlers share the usage preference: picking main buttons can overwrite the usage color and
 * re-tint its summary. Usage and main-button changes report through activity.uiChanged, while a
 * theme switch resets default colors and restarts the UI.
 */
package lib3c.ui.settings.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import lib3c.inapps.lib3c_inapp;
import lib3c.lib3c_utils;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.dialogs.lib3c_dialog_color;
import lib3c.ui.settings.lib3c_ui_settings;
import lib3c.ui.settings.prefs.lib3c_list_preference;
import lib3c.ui.utils.lib3c_ui_utils;

public class lib3c_theme_fragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.at_hcs_theme, rootKey);

        final lib3c_ui_settings activity = (lib3c_ui_settings) getActivity();
        // Without an activity there is nothing to hand the listeners to, so no preference is
        // wired.
        if (activity == null) return;

        PreferenceScreen p = getPreferenceScreen();

        // advanced settings
        activity.disableProOnly(p, R.string.PREFSKEY_FONT_SIZE, lib3c_inapp.getInApps().getAdvancedThemeID(), activity.uiChanged);
        activity.disableProOnly(p, R.string.PREFSKEY_TAB_FONT_SIZE, lib3c_inapp.getInApps().getAdvancedThemeID(), activity.uiChanged);
        activity.disableProOnly(p, R.string.PREFSKEY_TAB_STYLE, lib3c_inapp.getInApps().getAdvancedThemeID(), activity.uiChanged);

        // Default usage color preference
        final Preference usage = p.findPreference(getString(R.string.PREFSKEY_USAGE_COLOR));
        // The usage row may be absent from the XML, which is why the main-buttons handler also
        // null-checks it.
        if (usage != null) {
            Spannable wordItem = new SpannableString(getString(R.string.prefs_summary_usage_color));
            wordItem.setSpan(new ForegroundColorSpan(lib3c_settings.getUsageColor()), 0, wordItem.length(), 0);
            usage.setSummary(wordItem);
            final lib3c_dialog_color.OnColorChangedListener usage_color_changed = color -> {
                lib3c_settings.setUsageColor(activity, color);
                Spannable wordItem13 = new SpannableString(getString(R.string.prefs_summary_usage_color));
                wordItem13.setSpan(new ForegroundColorSpan(color), 0, wordItem13.length(), 0);
                usage.setSummary(wordItem13);
                // Instead of restarting, the usage color reports the change through uiChanged,
                // using null arguments because no real preference or value is passed.
                activity.uiChanged.onPreferenceChange(null, null);
            };
            usage.setOnPreferenceClickListener(pref -> {
                lib3c_dialog_color dlg = new lib3c_dialog_color(activity, usage_color_changed, lib3c_settings.getUsageColor());
                dlg.show();
                dlg.setDefault(0xff33b5e5);
                return true;
            });
        }

        // icon theme, buttons, ...
        activity.disableProOnly(p, R.string.PREFSKEY_ICON_THEME, lib3c_inapp.getInApps().getAdvancedThemeID(), activity.uiChanged);

        // Light theme
        final lib3c_list_preference light = (lib3c_list_preference) p.findPreference(getString(R.string.PREFSKEY_LIGHT_THEME));
        if (light != null) {
            // The raw setting uses -1 for following the system, 1 for light and any other value
            // for dark.
            final int theme = lib3c_settings.getLightThemeRaw();
            light.setSummary(theme == -1 ? R.string.prefs_system_theme : (theme == 1 ? R.string.prefs_light_theme : R.string.prefs_dark_theme));
            light.setOnPreferenceChangeListener((pref, newValue) -> {
                // A non-numeric value parses to -1 and is treated as "follow system".
                int value = lib3c_utils.safeIntParser((String) newValue, -1);
                if (value != -1) {
                    // Any explicit value other than 0 resets to light defaults, so 1 gives light
                    // and 0 gives dark.
                    lib3c_settings.setDefaultColors(activity, value != 0);
                } else {
                    // For "follow system", light defaults are used only when the current
                    // configuration's night bits equal UI_MODE_NIGHT_NO. For example, a device in
                    // night mode gets dark defaults.
                    lib3c_settings.setDefaultColors(activity, (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO);
                }
                light.setSummary(value == -1 ? R.string.prefs_system_theme : (value == 1 ? R.string.prefs_light_theme : R.string.prefs_dark_theme));
                // The whole UI is restarted so the new theme and its reset colors apply.
                activity.restartUI();
                return true;
            });
        }

        // Main action bar buttons
        activity.disableProOnly(p, R.string.PREFSKEY_MAIN_BUTTONS, lib3c_inapp.getInApps().getAdvancedThemeID(), (pref, newValue) -> {
            int i = Integer.parseInt((String) newValue);
            // The choice is a 1-based index into usage_bar_colors. For example, i = 2 picks
            // element 1, while 0 or anything past the array length leaves the usage color
            // unchanged.
            if (i > 0 && i <= lib3c_ui_utils.usage_bar_colors.length) {
                int color = lib3c_ui_utils.usage_bar_colors[i - 1];
                // A zero entry in the table means that choice carries no usage color.
                if (color != 0) {
                    lib3c_settings.setUsageColor(activity, color);
                    Spannable wordItem12 = new SpannableString(getString(R.string.prefs_summary_usage_color));
                    wordItem12.setSpan(new ForegroundColorSpan(color), 0, wordItem12.length(), 0);
                    if (usage != null)
                        usage.setSummary(wordItem12);
                }
            }
            // uiChanged fires on every choice, whether or not the usage color changed.
            activity.uiChanged.onPreferenceChange(null, null);
            return true;
        });
    }
}
