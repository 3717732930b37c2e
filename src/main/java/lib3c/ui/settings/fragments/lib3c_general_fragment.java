/*
 * Attaches listeners to the general settings screen: app data location, language, temperature, and
 * three reset actions for navbar order, yes/no answers and caches. Every listener uses the host
 * lib3c_ui_settings activity captured when the preferences are created. Work runs in lib3c_task
 * background steps, and toasts or a UI restart follow in onPostExecute.
 */
package lib3c.ui.settings.fragments;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import lib3c.os.lib3c_task;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.adapters.lib3c_nav_bar_adapter;
import lib3c.ui.dialogs.lib3c_dialog_yes_no;
import lib3c.ui.lib3c_ui_toasts;
import lib3c.ui.lib3c_yes_no;
import lib3c.ui.settings.lib3c_ui_settings;
import lib3c.ui.utils.lib3c_store;
import lib3c.ui.utils.lib3c_ui_utils;

/**
 * HCS settings preference fragment
 */
public class lib3c_general_fragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.at_hcs_general, rootKey);

        // Without a lib3c_ui_settings host, none of the listeners below are attached.
        final lib3c_ui_settings setting = (lib3c_ui_settings)getActivity();
        if (setting == null) return;

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        ///////////////////////////////////////////////////////////////////////////////////////
        // Application data location
        ///////////////////////////////////////////////////////////////////////////////////////
        Preference appDataPref = preferenceScreen.findPreference(getResources().getString(R.string.PREFSKEY_APP_DATA));
        if (appDataPref != null) {
            appDataPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p, Object v) {
                    // The new value is passed in before the preference saves it; returning true at
                    // the end lets the preference store it.
                    String location = (String) v;
                    if (location != null) {
                        // Check for content
                        String old = lib3c_settings.getAppDataLocationPrefs(setting);
                        // old is the location stored in preferences and def is the location
                        // currently in effect; both are handed to the task together with the new
                        // location.
                        String def = lib3c_settings.getAppDataLocation(setting);
                        // Arguments after the two flags become task data read in order. The
                        // getTaskData and nextTaskData calls in doInBackground must therefore read
                        // def, location and old in that same order.
                        new lib3c_task<Void, Void, String>(
                                setting,
                                getString(R.string.text_analyzing_content),
                                R.drawable.clear,
                                true, true,
                                def,
                                location,
                                old
                        ) {
                            @Override
                            protected String doInBackground(Void ... values) {
                                String def = (String)getTaskData();
                                String location = (String)nextTaskData();
                                String old = (String) nextTaskData();
                                // With no stored location, or a stored one equal to the one in
                                // effect, both settings are written and "restart" is returned.
                                // Example: def "/a", old "/a", new "/b" sets both to "/b".
                                // Otherwise only the effective location is written here and
                                // "location" is returned.
                                if (old == null || def.equals(old)) {
                                    // That was easy
                                    lib3c_settings.setAppDataLocation(setting, location);
                                    lib3c_settings.setAppDataLocationPrefs(setting, location);
                                    return "restart";
                                }
                                // update old vs new location
                                lib3c_settings.setAppDataLocation(setting, location);
                                return "location";
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                // "restart" calls restartUI; "location" writes both settings again
                                // on the UI thread, using the location captured by the listener.
                                if ("restart".equals(result)) {
                                    setting.restartUI();
                                } else if ("location".equals(result)) {
                                    lib3c_settings.setAppDataLocation(setting, location);
                                    lib3c_settings.setAppDataLocationPrefs(setting, location);
                                }
                            }
                        }.executeUI();
                    }
                    return true;
                }
            });
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        // Language
        ///////////////////////////////////////////////////////////////////////////////////////
        Preference languagePref = preferenceScreen.findPreference(getResources().getText(R.string.PREFSKEY_LANGUAGE));
        if (languagePref != null) {
            languagePref.setOnPreferenceChangeListener((pref, new_value) -> {
                String old_value = lib3c_settings.getLanguage(setting);
                String new_val = (String) new_value;
                // Choosing the current language returns false, so the preference keeps its value
                // and installLanguage is skipped; otherwise installLanguage gets the new and old
                // codes along with the preference and raw value.
                if (!old_value.equals(new_val)) {
                    lib3c_store.installLanguage(setting, new_val, old_value, pref, new_value);
                    return true;
                } else {
                    return false;
                }
            });
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        // Temperature preference change listener
        ///////////////////////////////////////////////////////////////////////////////////////
        Preference temperaturePref = preferenceScreen.findPreference(getResources().getText(R.string.PREFSKEY_TEMPERATURE));
        if (temperaturePref != null) {
            // Temperature changes go to the activity's shared uiChanged listener rather than to a
            // local one.
            temperaturePref.setOnPreferenceChangeListener(setting.uiChanged);
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        // Reset navbar order preference click listener
        ///////////////////////////////////////////////////////////////////////////////////////
        Preference resetNavBarPref = preferenceScreen.findPreference(getString(R.string.PREFSKEY_RESET_NAV_BAR));
        if (resetNavBarPref != null) {
            // The navbar items are reset before restartUI is called, and the success toast follows
            // the restart request.
            resetNavBarPref.setOnPreferenceClickListener(clicked -> {
                lib3c_nav_bar_adapter.resetItems();
                setting.restartUI();
                lib3c_ui_toasts.showToast(setting, R.string.text_op_success, false);
                return true;
            });
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        // Reset yes/no questions preference click listener
        ///////////////////////////////////////////////////////////////////////////////////////
        Preference resetYesNoPref = preferenceScreen.findPreference(getString(R.string.PREFSKEY_RESET_YES_NO));
        if (resetYesNoPref != null) {
            resetYesNoPref.setOnPreferenceClickListener(clicked -> {
                // The confirmation dialog is keyed by RESET_YESNO, and the reset task runs only
                // when the callback reports confirmed.
                new lib3c_dialog_yes_no(
                    setting,
                    lib3c_yes_no.RESET_YESNO,
                    R.string.text_reset_yes_no_confirmation,
                    confirmed -> {
                        if (confirmed) {
                            new lib3c_task<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void ... params) {
                                    // reset the dialog settings cache
                                    for(int i=0; i < lib3c_yes_no.values().length; i++)
                                        lib3c_dialog_yes_no.clearAskYesNo(lib3c_yes_no.values()[i]);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    lib3c_ui_toasts.showToast(setting, R.string.text_op_success, false);
                                }
                            }.execute();
                        }
                    }
                );
                return true;
            });
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        // Reset cache preference click listener
        ///////////////////////////////////////////////////////////////////////////////////////
        Preference resetCachePref = preferenceScreen.findPreference(getString(R.string.PREFSKEY_RESET_CACHE));
        if (resetCachePref != null) {
            resetCachePref.setOnPreferenceClickListener(clicked -> {
                new lib3c_task<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void ... params) {
                        // getActivity() is read when the task runs rather than using the captured
                        // setting, so it is null if the fragment has been detached by then.
                        lib3c_ui_utils.getUISettings().clearCache(lib3c_general_fragment.this.getActivity());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        lib3c_ui_toasts.showToast(setting, R.string.text_op_success, false);
                    }
                }.execute();
                // Returns false and leaves the click unconsumed, while the other two reset entries
                // return true.
                return false;
            });
        }
    }
}
