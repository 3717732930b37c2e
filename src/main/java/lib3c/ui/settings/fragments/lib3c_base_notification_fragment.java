/*
 * Builds the notification settings screen and lets the user attach or remove a notification
 * shortcut. On Android O and later it drops the hidden toggle and sends a settings entry to the
 * system page for the "general" channel; below O it drops that entry instead, and clicking the
 * hidden toggle refreshes the shortcut service. The shortcut preference, kept in notifPref,
 * switches between add and remove. Adding launches the shortcut creator for a result, and
 * onActivityResult stores the returned ID, updates the service and moves the preference to its
 * remove state. A stored ID of -1 means no shortcut, and then the hidden toggle is disabled.
 */
package lib3c.ui.settings.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import lib3c.lib3c_utils;
import lib3c.os.lib3c_task;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.lib3c_ui;
import lib3c.ui.lib3c_ui_toasts;
import lib3c.ui.settings.lib3c_shortcut_service;
import lib3c.ui.settings.lib3c_ui_settings;
import lib3c.ui.shortcuts.lib3c_shortcut_create;
import lib3c.ui.shortcuts.lib3c_ui_shortcuts;
import lib3c.ui.utils.lib3c_ui_utils;

/**
 * Notification settings preference fragment
 */
public class lib3c_base_notification_fragment extends PreferenceFragmentCompat {
    /**
     * Request code that onActivityResult matches to recognise the shortcut creator's result.
     */
    private final int       RESULT_NOTIF_SHORTCUT = 10;
    /**
     * Kept as a field so onActivityResult can move the shortcut preference to its remove state
     * after a new ID is saved; it stays null if the XML has no such key.
     */
    private Preference      notifPref = null;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.at_hcs_notification, rootKey);

        // The host activity must be a lib3c_ui_settings, because its removePreference, package
        // name and context are used by every listener below. On null the inflated XML is left
        // without listeners.
        final lib3c_ui_settings setting = (lib3c_ui_settings)getActivity();
        if (setting == null) return;

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        if (lib3c_utils.isMinAPI(Build.VERSION_CODES.O)) {
            setting.removePreference(preferenceScreen, R.string.PREFSKEY_NOTIF_HIDDEN, null);

            Preference settingsPref = preferenceScreen.findPreference(getString(R.string.PREFSKEY_NOTIF_SETTINGS));
            if (settingsPref != null) {
                settingsPref.setOnPreferenceClickListener(clicked -> {
                    Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, setting.getPackageName());

                    NotificationManager notificationManager = (NotificationManager) setting.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Called before startActivity, so the channel setup has already run when the
                    // system page for channel "general" opens.
                    lib3c_ui_shortcuts.createNotificationChannels(setting, notificationManager, "general");

                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "general");

                    // If no activity handles the channel settings action, startActivity throws;
                    // the catch logs it and shows a not-available toast instead of crashing.
                    try {
                        // In Android 8.0 and above, open notification settings
                        Log.e("3c.ui", "Opening notification settings");
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e("3c.ui", "Failed to open notification settings", e);
                        lib3c_ui_toasts.showToast(setting, R.string.text_not_available, false);
                    }
                    // Returning false leaves the click unconsumed, so the preference's default
                    // click handling still runs.
                    return false;
                });
            }
        } else {
            setting.removePreference(preferenceScreen, R.string.PREFSKEY_NOTIF_SETTINGS, null);

            Preference hiddenPref = preferenceScreen.findPreference(getString(R.string.PREFSKEY_NOTIF_HIDDEN));
            if (hiddenPref != null) {
                hiddenPref.setOnPreferenceClickListener(clicked -> {
                    // Below O the hidden toggle only needs the shortcut service refreshed;
                    // returning true marks the click as handled.
                    lib3c_shortcut_service.updateState(setting);
                    return true;
                });
            }
        }

        notifPref = preferenceScreen.findPreference(getString(R.string.PREFSKEY_NOTIFICATION_SHORTCUT));
        if (notifPref != null) {
            // -1 means no shortcut is stored, so the preference offers to add one and the hidden
            // toggle stays disabled until a shortcut exists.
            if (lib3c_settings.getNotifShortcut(setting) == -1) {
                notifPref.setTitle(R.string.prefs_shortcut_notif);
                notifPref.setSummary(R.string.prefs_notifs_summary);
                notifPref.setIcon(lib3c_ui_utils.getResourceId(setting, R.attr.prefs_apps));
                Preference hiddenPref = preferenceScreen.findPreference(getString(R.string.PREFSKEY_NOTIF_HIDDEN));
                if (hiddenPref != null) {
                    hiddenPref.setEnabled(false);
                }
            } else {
                notifPref.setTitle(R.string.prefs_shortcut_notif_remove);
                notifPref.setSummary(R.string.prefs_shortcut_notif_remove_summary);
                notifPref.setIcon(lib3c_ui_utils.getResourceId(setting, R.attr.prefs_kill));
                Preference hiddenPref = preferenceScreen.findPreference(getString(R.string.PREFSKEY_NOTIF_HIDDEN));
                if (hiddenPref != null) {
                    hiddenPref.setEnabled(true);
                }
            }

            // The stored ID is read again at click time rather than trusting the label set above,
            // because onActivityResult may have saved a new ID since then.
            notifPref.setOnPreferenceClickListener(pref -> {
                if (lib3c_settings.getNotifShortcut(setting) == -1) {
                    try {
                        Intent myIntent = new Intent(setting, lib3c_shortcut_create.class);
                        myIntent.setAction("ccc71.at.get.notif.shortcut");
                        myIntent.putExtra("no.input", true);
                        // The creator's answer arrives in onActivityResult under
                        // RESULT_NOTIF_SHORTCUT.
                        startActivityForResult(myIntent, RESULT_NOTIF_SHORTCUT);
                    } catch (Exception e) {
                        Log.e("3c.ui", "Error loading shortcut creation", e);
                    }
                } else {
                    // Remove current shortcut
                    Preference hiddenPref = preferenceScreen.findPreference(getString(R.string.PREFSKEY_NOTIF_HIDDEN));
                    if (hiddenPref != null) {
                        hiddenPref.setEnabled(false);
                    }
                    // The UI goes back to the add state at once, before the background task has
                    // cleared the stored ID.
                    notifPref.setTitle(R.string.prefs_shortcut_notif);
                    pref.setSummary(R.string.prefs_notifs_summary);
                    pref.setIcon(lib3c_ui_utils.getResourceId(setting, R.attr.prefs_apps));
                    // doInBackground writes -1 before calling updateState, so the service sees no
                    // shortcut; onPostExecute calls updateState again after that write has
                    // finished. Example: a stored ID of 5 becomes -1 and the service is refreshed
                    // twice.
                    new lib3c_task<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(@Nullable Void ... params) {
                            // Change prefs first
                            lib3c_settings.setNotifShortcut(setting, -1);

                            // Remove current shortcut
                            lib3c_shortcut_service.updateState(setting);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(@Nullable Void result) {
                            lib3c_shortcut_service.updateState(setting);
                        }
                    }.executeUI();
                    // The toast is shown at once and does not wait for the task to finish.
                    lib3c_ui_toasts.showToast(setting, R.string.text_notif_removed, false);
                }
                return false;
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final lib3c_ui_settings setting = (lib3c_ui_settings) getActivity();

        // A cancelled or empty result carries no data and is ignored, so the stored setting stays
        // unchanged.
        if (data == null) return;

        // Defaults to -1 when the returned intent has no ID extra.
        final int sc_id = data.getIntExtra("ccc71.shortcut.ID", -1);

        lib3c_utils.logIntentExtras(data);

        Log.d("3c.ui", "Received code " + requestCode + " result " + sc_id);

        // save shortcut to settings and service
        if (requestCode == RESULT_NOTIF_SHORTCUT) {
            new lib3c_task<Void, Void, Void>() {
                @Override
                protected Void doInBackground(@Nullable Void ... params) {
                    // setting was captured before the task started and is null if the fragment had
                    // no activity; in that case nothing is saved.
                    if (setting != null) {
                        lib3c_settings.setNotifShortcut(setting, sc_id);
                        lib3c_shortcut_service.updateState(setting);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(@Nullable Void result) {
                    // The fragment may have been detached while the task ran; the preference UI is
                    // then left alone.
                    if (lib3c_base_notification_fragment.this.getActivity() == null) return;

                    if (notifPref != null) {
                        Log.d("3c.ui", "Updating notif preference");
                        notifPref.setTitle(R.string.prefs_shortcut_notif_remove);
                        notifPref.setSummary(R.string.prefs_shortcut_notif_remove_summary);
                        notifPref.setIcon(lib3c_ui_utils.getResourceId(lib3c_base_notification_fragment.this.getActivity(), R.attr.prefs_kill));
                    }
                    Preference hiddenPref = getPreferenceScreen().findPreference(getString(R.string.PREFSKEY_NOTIF_HIDDEN));
                    if (hiddenPref != null) {
                        hiddenPref.setEnabled(true);
                    }
                }
            }.executeUI();

            // After a shortcut result is handled, the doze whitelist request is made when isDozed
            // reports true.
            if (lib3c_ui_utils.isDozed(getActivity())) {
                lib3c_ui.requestDozeWhitelist(getActivity());
            }
        }
    }
}
