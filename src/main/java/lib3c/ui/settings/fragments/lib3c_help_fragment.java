/*
 * Builds the support screen from an XML preference resource and attaches click handlers for store
 * rating, donations, in-app purchases, the release list, support email, logcat capture, the
 * privacy policy, data consent, and settings export and import. Export and import go through the
 * system document picker: their handlers launch a create or open request with a request code, and
 * onActivityResult routes the returned Uri to exportSettings or importSettings. Export zips the
 * private data directory and the external package folder into two staged zips and then bundles
 * both into the chosen file. Import copies the chosen file into the cache, unpacks it, and
 * extracts each inner zip back to its location, rewriting stored paths when the data came from
 * another package. Both run as lib3c_task_progress tasks that set a success flag in doInBackground
 * and report it in onPostExecute, while the static lib3c_email_support.debugging process is shared
 * state that also controls whether the debug entry is shown.
 */
package lib3c.ui.settings.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lib3c.files.ilib3c_file;
import lib3c.files.lib3c_document;
import lib3c.files.lib3c_file_create;
import lib3c.files.lib3c_file_helper;
import lib3c.files.lib3c_files;
import lib3c.files.lib3c_zip_config;
import lib3c.files.utils.lib3c_mount_info;
import lib3c.inapps.lib3c_inapp;
import lib3c.lib3c_2;
import lib3c.lib3c_callback_data;
import lib3c.lib3c_uri;
import lib3c.lib3c_utils;
import lib3c.os.lib3c_os;
import lib3c.os.lib3c_thread;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.dialogs.lib3c_dialog_inapps;
import lib3c.ui.dialogs.lib3c_dialog_yes_no;
import lib3c.ui.lib3c_ui_files;
import lib3c.ui.lib3c_ui_toasts;
import lib3c.ui.progress.lib3c_task_progress;
import lib3c.ui.settings.activities.lib3c_versioning;
import lib3c.ui.settings.dialogs.lib3c_dialog_donate;
import lib3c.ui.settings.lib3c_email_support;
import lib3c.ui.settings.lib3c_ui_settings;
import lib3c.ui.starters.lib3c_ui_starters;
import lib3c.ui.utils.lib3c_data_consent_dialog;
import lib3c.ui.utils.lib3c_ui_utils;

/**
 * Preference fragment that expects a lib3c_ui_settings host, since onCreatePreferences and
 * onActivityResult both cast getActivity() to that type.
 */
public class lib3c_help_fragment extends PreferenceFragmentCompat {

    /**
     * Request codes passed to startActivityForResult and compared in onActivityResult; they only
     * need to differ from each other so that a picker result reaches the right handler.
     */
    private static final int RESULT_IMPORT = 1354;
    private static final int RESULT_EXPORT = 1355;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Set preferences from XML resource
        setPreferencesFromResource(R.xml.at_hcs_support, s);

        // Cast parent activity
        final lib3c_ui_settings setting = (lib3c_ui_settings) getActivity();
        // Listeners are wired only when the host activity exists; without it the screen shows with
        // no handlers, though the inapp argument check at the end still runs.
        if (setting != null) {
            PreferenceScreen root = getPreferenceScreen();

            // Rate
            Preference rate = root.findPreference("support_rate");
            if (rate != null)
                rate.setOnPreferenceClickListener(preference -> {
                    String uri;
                    // When checkKey succeeds, the store URL is built from the text_paid_url
                    // resource; otherwise it is built from this app's own package name.
                    if (lib3c_inapp.checkKey(getActivity()))
                        uri = getString(R.string.text_store_url) + getString(R.string.text_paid_url);
                    else
                        uri = getString(R.string.text_store_url) + setting.getPackageName();
                    lib3c_ui_utils.showUrl(getActivity(), uri);
                    // Returning false reports the click as not consumed, so the preference
                    // framework may still apply its default handling; every listener here does the
                    // same.
                    return false;
                });

            // Donate
            Preference donate = root.findPreference("support_donate");
            if (donate != null)
                donate.setOnPreferenceClickListener(preference -> {
                    new lib3c_dialog_donate(setting).show();
                    return false;
                });

            // Donate in APP
            Preference in_app = root.findPreference("support_inapp");
            if (in_app != null) {
                // remove donate if already in inapps
                if (lib3c_inapp.checkKey(getActivity()) || lib3c_inapp.inAppUnsupported()) {
                    root.removePreference(in_app);
                } else {
                    // show in-apps
                    in_app.setOnPreferenceClickListener(preference -> {
                        new lib3c_dialog_inapps(setting).show();
                        return false;
                    });
                }
                // and also if no in apps
                if (lib3c_inapp.getInApps().getAllIDs().length == 0) {
                    root.removePreference(in_app);
                }
            }

            // Version
            Preference version = root.findPreference("support_version");
            if (version != null)
                version.setOnPreferenceClickListener(preference -> {
                    // List of releases
                    Intent versioning_intent = new Intent(getActivity(), lib3c_versioning.class);
                    // Add extra value
                    versioning_intent.putExtra("show_donate", false);
                    // start new activity
                    versioning_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Opens lib3c_versioning with show_donate set to false and
                    // FLAG_ACTIVITY_NEW_TASK set on the intent.
                    startActivity(versioning_intent);
                    return false;
                });

            // Request
            Preference request = root.findPreference("support_request");
            if (request != null)
                request.setOnPreferenceClickListener(preference -> {
                    lib3c_email_support.sendEMailSupport(getActivity(), null);
                    return false;
                });

            // Debug
            Preference debug = root.findPreference("support_debug");
            if (debug != null) {
                debug.setOnPreferenceClickListener(preference -> {
                    // The capture is written as the runThread body of a lib3c_thread, so the
                    // blocking read loop below does not run inside the click listener itself.
                    new lib3c_thread() {
                        public void runThread() {
                            // Captured output goes to support/debug.txt under the app data
                            // location returned by lib3c_settings.
                            String dbg_pathname = lib3c_settings.getAppDataLocation(getActivity()) + "/support/debug.txt";
                            Log.w("3c.ui", "Preparing debug process");
                            // The first logcat run, given -P and this process id, must finish
                            // through waitFor before the long-running capture process starts.
                            try {
                                // start log (exec runs no shell: no quotes around the pid)
                                lib3c_os.exec(lib3c_utils.findBinary("logcat") + " -P " + android.os.Process.myPid()).waitFor();
                                // The capture process is stored in the static
                                // lib3c_email_support.debugging field, which the check further
                                // down uses to keep the debug entry hidden afterwards.
                                lib3c_email_support.debugging = lib3c_os.exec(lib3c_utils.findBinary("logcat") + " -v time");
                                Log.w("3c.ui", "Started debug process " + lib3c_email_support.debugging);
                                InputStream is = lib3c_email_support.debugging.getInputStream();
                                OutputStream fos = null;
                                try {
                                    fos = new FileOutputStream(dbg_pathname);

                                    // Pipe output to file
                                    int val;
                                    byte[] buffer = new byte[1024];
                                    // Copies in 1 KB chunks until read returns -1, which happens
                                    // only once logcat closes its output, so the loop lasts as
                                    // long as the capture does.
                                    while ((val = is.read(buffer)) >= 0) {
                                        fos.write(buffer, 0, val);
                                    }
                                    is.close();

                                    Log.w("3c.ui", "Ended debug process " + lib3c_email_support.debugging);
                                } catch (IOException e) {
                                    Log.e("3c.ui", "Failed to start debug process " + lib3c_email_support.debugging, e);
                                } finally {
                                    // The file stream is closed in finally, so it is released both
                                    // on a normal end and after an IOException.
                                    if (fos != null) {
                                        try {
                                            fos.close();
                                        } catch (IOException ignored) {
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                Log.e("3c.ui", "Failed to start debug process " + lib3c_email_support.debugging, e);
                            }
                        }
                    };
                    // remove
                    root.removePreference(debug);
                    // The entry is removed as soon as it is clicked, so a capture can be started
                    // only once from this screen.
                    return false;
                });

                // only show once
                if (lib3c_email_support.debugging != null) {
                    // When the screen is rebuilt, a non-null debugging process means a capture
                    // already began in this process, so the entry stays hidden.
                    root.removePreference(debug);
                }
            }

            // Privacy policy
            Preference privacy = root.findPreference("privacy_policy");
            if (privacy != null) {
                privacy.setOnPreferenceClickListener(preference -> {
                    lib3c_ui_utils.showUrl(setting, getString(R.string.policy_url));
                    return false;
                });
            }

            // EU Consent
            Preference consent = root.findPreference("ads_consent");
            // The listener is attached when the activity is finishing or the ads-removal item is
            // not licensed; in every other case the consent entry is removed.
            if (consent != null) {
                // do not show if already purchased ads removal
                if (setting.isFinishing() || !lib3c_inapp.isLicensed(setting, lib3c_inapp.getInApps().getAdsRemovalID())) {
                    consent.setOnPreferenceClickListener(preference -> {
                        // The data_consent preference is read as a string, and only the exact
                        // value "true" counts as consented, so a missing (null) value is shown as
                        // not consented.
                        final String consent_value = lib3c_settings.getUIPrefs("data_consent", null);
                        // Create modal dialog
                        new lib3c_data_consent_dialog(setting, "true".equals(consent_value), new lib3c_callback_data() {
                            @Override
                            public void callBack(boolean update_consent, Object data) {
                                // The dialog's boolean decides the action: true asks for EU
                                // consent again, and false starts the ads-removal purchase.
                                if (update_consent) {
                                    // (re)request
                                    lib3c_ui_utils.requestEUConsent(setting, setting.getApplicationContext(), true);
                                } else {
                                    // purchase ad removal
                                    lib3c_inapp.requestPurchase(setting, lib3c_inapp.getInApps().getAdsRemovalID());
                                }
                            }
                        }).show();
                        return false;
                    });
                } else {
                    // Remove if purchased
                    root.removePreference(consent);
                }
            }

            // Exports
            Preference export = root.findPreference("support_export");
            if (export != null) {
                export.setOnPreferenceClickListener(preference -> {
                    // Ask for the file to export to
                    Intent exportIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    // Limits the picker to zip documents and suggests toolbox_settings as the file
                    // name; the writable Uri returns with RESULT_EXPORT.
                    exportIntent.setType("application/zip");
                    exportIntent.putExtra(Intent.EXTRA_TITLE, "toolbox_settings");
                    try {
                        // startActivityForResult throws when no app can handle the intent, so a
                        // failure is only logged and the click still returns normally.
                        startActivityForResult(exportIntent, RESULT_EXPORT);
                    } catch (Exception e) {
                        Log.e("3c.ui", "Failed to request setting file access", e);
                    }
                    return false;
                });
            }

            // Imports
            Preference import_p = root.findPreference("support_import");
            if (import_p != null) {
                import_p.setOnPreferenceClickListener(preference -> {
                    // Ask for the file to import from
                    Intent importIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    importIntent.setType("application/zip");
                    try {
                        // The chosen zip returns with RESULT_IMPORT, and importSettings then asks
                        // for confirmation before anything is overwritten.
                        startActivityForResult(importIntent, RESULT_IMPORT);
                    } catch (Exception e) {
                        Log.e("3c.ui", "Failed to request setting file access", e);
                    }
                    return false;
                });
            }
        }

        // In APP purchase ?
        Bundle args = getArguments();
        if (args != null && args.getBoolean("inapp")) {
            // When the fragment is opened with the inapp argument, the in-app dialog is posted
            // through a Handler to appear 500 ms later rather than during preference creation.
            new Handler().postDelayed(() -> new lib3c_dialog_inapps(setting).show(), 500);
        }
    }

    /**
     * Acts only on a RESULT_OK carrying a non-null Uri; the request code selects import or export,
     * and any other code does nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Got a result
        if (resultCode == Activity.RESULT_OK && data != null) {
            lib3c_ui_settings activity = (lib3c_ui_settings) getActivity();

            Uri target = data.getData();
            if (target != null) {
                if (requestCode == RESULT_IMPORT) {
                    importSettings(activity, target);
                } else if (requestCode == RESULT_EXPORT) {
                    exportSettings(activity, target);
                }
            }
        }
        // super is called for every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //////////////////////////////////////////////////////////////////////
    // Settings import and export
    //////////////////////////////////////////////////////////////////////

    private void exportSettings(final lib3c_ui_settings setting, final Uri zip) {
        // show progress as a dialog
        new lib3c_task_progress(setting, R.string.exporting_settings, R.drawable.shortcut_backups, false, false) {
            // success is assigned by the first zip step and then combined with &=, so any later
            // failed step leaves it false; doInBackground writes it and onPostExecute reads it.
            boolean success = false;

            @Override
            protected void doInBackground() {
                Context context = setting.getApplicationContext();

                // internal app data
                ilib3c_file out_zip1 = lib3c_file_helper.create(context.getExternalFilesDir("").getPath(), "toolbox_internal.zip");
                // Stage one zips the private data directory into toolbox_internal.zip in the
                // external files dir, leaving out the cache, binaries, code_cache, files,
                // app_textures and app_webview subfolders.
                lib3c_zip_config config1 = new lib3c_zip_config(null, false, out_zip1, false, false, null);
                // Exclusion paths are built from main_dir1's canonical path, so they name the same
                // resolved directory as the zipped root.
                ilib3c_file main_dir1 = lib3c_file_create.create(context.getApplicationInfo().dataDir).getCanonicalFile();
                config1.addFile(main_dir1);
                config1.addExclusion(lib3c_file_create.create(lib3c_file_helper.concat(main_dir1.getPath(), "cache")));
                config1.addExclusion(lib3c_file_create.create(lib3c_file_helper.concat(main_dir1.getPath(), "binaries")));
                config1.addExclusion(lib3c_file_create.create(lib3c_file_helper.concat(main_dir1.getPath(), "code_cache")));
                config1.addExclusion(lib3c_file_create.create(lib3c_file_helper.concat(main_dir1.getPath(), "files")));
                config1.addExclusion(lib3c_file_create.create(lib3c_file_helper.concat(main_dir1.getPath(), "app_textures")));
                config1.addExclusion(lib3c_file_create.create(lib3c_file_helper.concat(main_dir1.getPath(), "app_webview")));
                // Plain assignment here, so success reflects only this first zip until the later
                // steps combine their results into it.
                success = lib3c_ui_files.createZIPFile(context, config1, this);
                // Export widgets with the settings
                lib3c_ui_utils.getUISettings().exportWidgets(context);

                // and data also
                ilib3c_file out_zip2 = lib3c_file_helper.create(context.getExternalFilesDir("").getPath(), "toolbox_data.zip");
                // Stage two zips the package folder under the external files dir into
                // toolbox_data.zip, excluding its cache and files subfolders and any
                // toolbox_data.zip inside it.
                lib3c_zip_config config2 = new lib3c_zip_config(null, false, out_zip2, false, false, null);
                ilib3c_file data = lib3c_file_create.create(lib3c_file_helper.concat(lib3c_mount_info.getExternalFilesDir(context), context.getPackageName()));
                config2.addFile(data);
                config2.addExclusion(lib3c_file_create.create(lib3c_file_helper.concat(data.getPath(), "cache")));
                config2.addExclusion(lib3c_file_create.create(lib3c_file_helper.concat(data.getPath(), "files")));
                config2.addExclusion(lib3c_file_create.create(lib3c_file_helper.concat(data.getPath(), "toolbox_data.zip")));
                success &= lib3c_ui_files.createZIPFile(context, config2, this);

                // bundle both into the chosen file
                Log.w("3c.ui", "Creating ZIP file @ " + zip.getPath());
                try {
                    // The chosen Uri is opened through the content resolver, and that stream plus
                    // a lib3c_document wrapper feed the final config, which bundles the two staged
                    // zips; any exception here forces success to false.
                    OutputStream os = setting.getContentResolver().openOutputStream(zip);
                    lib3c_zip_config final_config = new lib3c_zip_config(null, false, new lib3c_document(DocumentFile.fromSingleUri(setting, zip)), os, false, false, null);
                    final_config.addFile(out_zip1);
                    final_config.addFile(out_zip2);
                    success &= lib3c_ui_files.createZIPFile(context, final_config, this);
                } catch (Exception e) {
                    Log.e("3c.ui", "Failed to create ZIP file @ " + zip.toString(), e);
                    success = false;
                }

                // cleanup
                out_zip1.delete();
                // Both staged zips, out_zip1 just above and out_zip2 here, are deleted whatever
                // the outcome, so only the bundle in the chosen file remains.
                out_zip2.delete();
            }

            @Override
            protected void onPostExecute(Void Void) {
                super.onPostExecute(Void);
                // Context
                final Activity _activity = getActivity();

                // getActivity() is read again after the background work, and results are shown
                // only while that activity exists and is not finishing.
                if (_activity != null && !_activity.isFinishing()) {
                    if (success) {
                        new lib3c_dialog_yes_no(_activity,
                                getString(R.string.exported_settings),
                                clicked -> {
                                    if (clicked) {
                                        // Display in folder
                                        ilib3c_file target = lib3c_file_create.create(new lib3c_uri().getRealPathFromURI(context, zip));
                                        ilib3c_file top = target.getParentFile();
                                        // Start activity
                                        Log.i("3c.ui", "Exploring ZIP file @ " + top.getPath());
                                        lib3c_ui_starters.startExplorer(_activity, top);
                                    }
                                })
                                .setNo(android.R.string.ok)
                                .setYes(R.string.activity_explorer);
                    } else {
                        // Notify user
                        lib3c_ui_toasts.showToast(_activity, R.string.text_op_failed, false);
                    }
                }
            }
        }.executeUI();
    }

    /**
     * Nothing is touched until the confirmation dialog returns yes; only then does the progress
     * task run.
     */
    private void importSettings(final lib3c_ui_settings setting, final Uri source_zip) {
        final Activity activity = getActivity();
        new lib3c_dialog_yes_no(activity, R.string.import_settings_confirm, new lib3c_dialog_yes_no.OnYesNoListener() {
            // Dialog handler
            @Override
            public void OnClicked(boolean arg) {
                // Check user input
                if (arg) {
                    // show progress as a dialog
                    new lib3c_task_progress(activity, R.string.importing_settings, R.drawable.shortcut_backups, false, false) {
                        // Stays false unless the outer zip extracts, and becomes true only at the
                        // end of that branch.
                        boolean success = false;

                        protected void doInBackground() {
                            Context context = setting.getApplicationContext();
                            // copy the zip file to the cache
                            String cache = context.getCacheDir().getPath();
                            // The picked document is copied to cache/content.zip so that
                            // extraction works on a plain file path, and the file is removed again
                            // at the end of doInBackground.
                            String zip = cache + "/" + "content.zip";
                            BufferedInputStream is = null;
                            BufferedOutputStream os = null;
                            try {
                                // copy from source
                                is = new BufferedInputStream(context.getContentResolver().openInputStream(source_zip));
                                // to zip
                                os = new BufferedOutputStream(new FileOutputStream(zip));
                                // in 1MB chunks
                                byte[] data = new byte[1024 * 1024];
                                int count;
                                // The copy stops when read returns 0 or -1.
                                while ((count = is.read(data)) > 0) {
                                    os.write(data, 0, count);
                                }
                                os.close();
                                is.close();
                            } catch (Exception e) {
                                // ignore copy errors
                            } finally {
                                // The finally block closes whichever streams were opened, so they
                                // are released even when the copy throws partway.
                                if (os != null) {
                                    try {
                                        os.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }

                            // extract zip
                            if (lib3c_files.extractZipFile(context, zip, cache)) {
                                // dir names the top folder restored from each inner zip and
                                // defaults to this package name.
                                String app_pkg = context.getPackageName();
                                String dir = app_pkg;
                                // check the zip for the subdirs to restore
                                String path = lib3c_file_helper.concat(cache, "toolbox_internal.zip");
                                // no dir found
                                if (!lib3c_file_create.create("zip://" + path + ":" + app_pkg).exists()) {
                                    // get the first root dir from the zip
                                    String[] dirs = lib3c_file_create.create("zip://" + path).list();
                                    // When toolbox_internal.zip has no folder named after this
                                    // package, its first root entry is used, so data exported by
                                    // pkg.one and imported into pkg.two gives dir = pkg.one; with
                                    // no root entries, dir keeps the package name.
                                    if (dirs.length > 0) {
                                        dir = dirs[0];
                                        Log.i("3c.ui", "Importing app " + dir + " in app " + app_pkg);
                                    } else {
                                        // nothing to import
                                        Log.i("3c.ui", "Cannot import app settings, no root files");
                                    }
                                } else {
                                    // simple case
                                    Log.i("3c.ui", "Importing app settings from previous export of " + app_pkg);
                                }
                                // extract the app data (internal files)
                                lib3c_files.extractZipFile(context, path, dir, null, null, null, lib3c_file_create.create(context.getApplicationInfo().dataDir).getCanonicalPath(), null);
                                // delete old zip
                                lib3c_2.rm(false, path);

                                // extract the external app data
                                path = lib3c_file_helper.concat(cache, "toolbox_data.zip");
                                // The external part is extracted the same way, from dir into the
                                // package folder under the external files dir, and its inner zip
                                // is then removed.
                                lib3c_files.extractZipFile(context, path, dir, null, null, null, lib3c_file_helper.concat(lib3c_mount_info.getExternalFilesDir(context), app_pkg), null);
                                // delete old zip
                                lib3c_2.rm(false, path);

                                // reload all the prefs
                                lib3c_settings.reloadSharedPrefs(context);

                                // update modified APP paths
                                if (!dir.equals(app_pkg)) {
                                    // For data from another package, each stored path that
                                    // contains the old name but not the current one has every
                                    // occurrence replaced, so /sdcard/pkg.one/backup becomes
                                    // /sdcard/pkg.two/backup; paths that already hold the current
                                    // name are left alone.
                                    String old_path = lib3c_settings.getAppDataLocation(context);
                                    if (old_path.contains(dir) && !old_path.contains(app_pkg)) {
                                        lib3c_settings.setAppDataLocation(old_path.replace(dir, app_pkg));
                                    }
                                    String old_path2 = lib3c_settings.getBackupLocation();
                                    if (old_path2.contains(dir) && !old_path2.contains(app_pkg)) {
                                        lib3c_settings.setBackupLocation(context, old_path2.replace(dir, app_pkg));
                                    }
                                    String old_path3 = lib3c_settings.getSecondaryBackupLocation();
                                    // no secondary backup location is stored by default
                                    if (old_path3 != null && old_path3.contains(dir) && !old_path3.contains(app_pkg)) {
                                        lib3c_settings.setSecondaryBackupLocation(context, old_path3.replace(dir, app_pkg));
                                    }
                                }
                                // re-load specific APP stuff per UI app
                                lib3c_ui_utils.getUISettings().updateImportedSettings(context, dir, app_pkg);

                                // Reached only after the outer zip extracts; the results of the
                                // inner extractions do not change this flag.
                                success = true;
                            }

                            // remove zip
                            lib3c_2.rm(false, zip);
                        }

                        protected void onPostExecute(Void Void) {
                            super.onPostExecute(Void);
                            // Context
                            final Activity _activity = getActivity();

                            if (_activity != null && !_activity.isFinishing()) {
                                if (success) {
                                    // On success, the dialog's handler calls System.exit(0)
                                    // whichever button is pressed, which ends the process after
                                    // the import.
                                    new lib3c_dialog_yes_no(_activity, getString(R.string.imported_settings), clicked -> System.exit(0), false, false);
                                } else {
                                    // Notify user
                                    lib3c_ui_toasts.showToast(_activity, R.string.text_op_failed, false);
                                }
                            }
                        }
                    }.executeUI();
                }
            }
        });
    }
}
