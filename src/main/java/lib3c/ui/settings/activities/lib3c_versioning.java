/*
 * Decides whether to show a what's-new dialog after an app update, and shows it. The installed
 * version name and a keep-informed flag live in the shared preferences from lib3c_settings.
 * showVersioning compares the stored name with the package's versionName, stores the new name, and
 * starts this activity in a new task unless the names match or the user opted out. onCreate parses
 * the versions_array string resource into header and body rows and feeds them to VersionAdapter in
 * a ListView. It also adds an opt-out check box plus OK, help and optional donate buttons.
 */
package lib3c.ui.settings.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import lib3c.inapps.ilib3c_inapps;
import lib3c.inapps.lib3c_inapp;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.activities.lib3c_activity_dialog;
import lib3c.ui.dialogs.lib3c_dialog_inapps;
import lib3c.ui.settings.dialogs.lib3c_dialog_donate;
import lib3c.ui.utils.lib3c_ui_utils;
import lib3c.ui.widgets.lib3c_check_box;
import lib3c.ui.widgets.lib3c_text_view;

public class lib3c_versioning extends lib3c_activity_dialog {

    /**
     * Preference keys: the stored version name is compared against PackageInfo.versionName, and
     * the keep-informed flag counts as true when unset.
     */
    private static final String PrefsInstalledVersion   = "InstalledVersion";
    private static final String PrefsKeepInformed       = "KeepInformed";
    
    /**
     * Read-only check that applies the same rules as showVersioning and never writes the stored
     * version. Unlike showVersioning, an empty stored version (nothing recorded yet) yields false.
     * Any exception, such as the package lookup failing, also gives false.
     */
    public static boolean shouldShowVersioning(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String current = pinfo.versionName;
            String previous = getInstalledVersion();

            Log.d("3c.ui", "Found version:" + current + " previous:" + previous);

            if (previous.isEmpty() || previous.equals(current)) {
                Log.d("3c.ui", "Same version, not showing update");
                return false;
            }

            if (doNotKeepInformed()) {
                Log.d("3c.ui", "User do not wish to see version information");
                return false;
            }
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    public static void showVersioning(Context context, boolean force) {
        try {
            // With force, all version and preference checks are skipped and the activity starts
            // regardless of the stored flag.
            if (!force) {
                // Check installed version
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String current = pinfo.versionName;
                String previous = getInstalledVersion();

                Log.d("3c.ui", "Found version:" + current + " previous:" + previous);

                // The new version is recorded before the opt-out check, so the dialog is offered
                // at most once per version change: the next call sees matching names and returns.
                // An empty stored name differs from any current name, so it is replaced here too
                // and the call goes on to the opt-out check.
                if (!previous.equals(current)) {
                    setInstalledVersion(current);
                }

                if (previous.equals(current)) {
                    Log.d("3c.ui", "Same version, not showing update");
                    return;
                }

                if (doNotKeepInformed()) {
                    Log.d("3c.ui", "User do not wish to see version information");
                    return;
                }
            }
            Log.d("3c.ui", "User wish to see version information");

            Intent intent = new Intent(context, lib3c_versioning.class);
            // NEW_TASK lets this start from a context that is not an Activity, which Android
            // otherwise rejects.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("3c.ui", "Can't show version information", e);
        }
    }

    public static String getInstalledVersion() {
        SharedPreferences prefs = lib3c_settings.getSharedPrefs();
        // Returns an empty string when no version was ever stored.
        return prefs.getString(PrefsInstalledVersion, "");
    }

    /**
     * Stores the running package's versionName; if the package lookup fails, nothing is written.
     */
    public static void setInstalledVersion(final Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String current = pinfo.versionName;
            setInstalledVersion(current);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public static void setInstalledVersion(String version) {
        SharedPreferences.Editor prefs = lib3c_settings.getSharedPrefsEditor();
        prefs.putString(PrefsInstalledVersion, version);
        lib3c_settings.applySharedPrefs(prefs);
    }

    static boolean doNotKeepInformed() {
        SharedPreferences prefs = lib3c_settings.getSharedPrefs();
        // Inverted because the stored flag means keep informed and defaults to true, so a missing
        // key means the user still wants version information.
        return !prefs.getBoolean(PrefsKeepInformed, true);
    }

    static void setKeepInformed(boolean informed) {
        SharedPreferences.Editor prefs = lib3c_settings.getSharedPrefsEditor();
        prefs.putBoolean(PrefsKeepInformed, informed);
        lib3c_settings.applySharedPrefs(prefs);
    }

    /**
     * One list row. A header row has display_version set and carries the version label plus its
     * first detail line. A body row keeps the version but shows only the accumulated detail lines.
     */
    private static class VersionInfo {
        boolean display_version;
        public String version;
        public String details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] versions = null;
        try {
            versions = getResources().getStringArray(R.array.versions_array);
        } catch (Exception e) {
            Log.e("3c.ui", "Cannot load version array");
        }

        // The fallback yields one header row showing this message as its version with empty
        // details, plus an empty body row.
        if (versions == null) {
            versions = new String[]{"No version information at this time"};
        }
        String previous_ver = "";
        VersionInfo current = null;
        int array_len = versions.length;
        List<VersionInfo> infos = new ArrayList<>(array_len);
        Intent intent = getIntent();
        // The donate button shows when there is no intent or the extra is absent; only an explicit
        // false hides it.
        boolean show_donate = intent == null || intent.getBooleanExtra("show_donate", true);
        // Each entry is version|text. A new version string emits a header row holding its first
        // text, then opens a body row that gathers the following lines of that version. For
        // example, 1.2|New UI, 1.2|Fix crash, 1.1|Intro gives: header 1.2 New UI; body • Fix
        // crash; header 1.1 Intro; then a body row whose details stay null.
        for (String version : versions) {
            String[] split = version.split("\\|");
            if (!split[0].equals(previous_ver)) {
                if (current != null) {
                    infos.add(current);
                }
                current = new VersionInfo();
                current.display_version = true;
                current.version = split[0];
                previous_ver = current.version;
                if (split.length > 1) {
                    current.details = split[1];
                } else {
                    current.details = "";
                }
                infos.add(current);
                current = new VersionInfo();
                current.version = previous_ver;
            } else if (current != null) {
                if (current.details == null) {
                    current.details = "";
                }
                if (split.length > 1) {
                    // Lines containing a colon are appended without a bullet. Other lines get a
                    // bullet, preceded by a newline only when text already exists, so the first
                    // bullet has no leading blank line.
                    if (split[1].contains(":")) {
                        current.details = current.details + "\n" + split[1];
                    } else if (current.details.length() != 0) {
                        current.details = current.details + "\n\u2022 " + split[1];
                    } else {
                        current.details = current.details + "\u2022 " + split[1];
                    }
                } else {
                    // An entry with nothing after the version adds a blank line to the body.
                    current.details = current.details + "\n";
                }
            }
        }
        // Flushes the final body row; it is added even when no lines followed its header.
        if (current != null) {
            infos.add(current);
        }
        VersionInfo[] info_array = new VersionInfo[infos.size()];
        infos.toArray(info_array);

        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        String title = getString(R.string.versioning_title);

        // Main layout
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Version list
        ListView list = new ListView(this);
        // Weight 1 with wrap height lets the list take the space left after the check box.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Set list view adapter
        list.setAdapter(new VersionAdapter(this, info_array));

        CheckBox no_keep_informed = new lib3c_check_box(this);
        // The box is checked when the user opted out. Ticking it stores keep-informed false, and
        // unticking stores true.
        no_keep_informed.setChecked(doNotKeepInformed());
        no_keep_informed.setText(R.string.versioning_check_box);
        no_keep_informed.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Log.v("3c.ui", "User no longer wants to be informed about version information");
            setKeepInformed(!isChecked);
        });
        layout.addView(no_keep_informed, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setPositiveButton(android.R.string.ok,
                v -> finish());
        setNegativeButton(R.string.prefs_title_help,
                v -> {
                    // Show a webpage
                    lib3c_ui_utils.showUrl(getApplicationContext(), "https://help.example/android/?q=node/456", true);
                    finish();
                });

        // Allow user to donate too
        if (show_donate) {
            final ilib3c_inapps inapps = lib3c_inapp.getInApps();
            setNeutralButton(R.string.donate,
                    v -> {
                        // Uses the in-app purchase dialog when any in-app IDs are registered,
                        // otherwise the plain donation dialog.
                        if (inapps.getAllIDs().length != 0) {
                            lib3c_dialog_inapps dialog = new lib3c_dialog_inapps(lib3c_versioning.this);
                            dialog.show();
                        } else {
                            lib3c_dialog_donate dialog = new lib3c_dialog_donate(lib3c_versioning.this);
                            dialog.show();
                        }
                    });
        }

        // Show
        setTitle(title);
        setContentView(layout);
    }

    /**
     * Builds rows in code: each row is a LinearLayout with the version TextView at child 0 and the
     * details TextView at child 1. getView relies on that order when reusing convertView. The
     * activity is held only through a weak reference.
     */
    private static class VersionAdapter extends BaseAdapter {
        WeakReference<lib3c_versioning> wr;
        private final VersionInfo[] versionInfos;
        float density;

        VersionAdapter(lib3c_versioning instance, VersionInfo[] versions) {
            wr = new WeakReference<>(instance);
            versionInfos = versions;
            density = instance.getResources().getDisplayMetrics().density;
        }

        @Override
        public int getCount() {
            return versionInfos.length;
        }

        @Override
        public Object getItem(int position) {
            return versionInfos[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * IDs are positions, which stay stable because the row array is fixed at construction.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            lib3c_versioning instance = wr.get();
            final VersionInfo info = versionInfos[position];

            LinearLayout layout;
            TextView version;
            TextView details;

            // Padding is 5 dp in pixels. At density 2.0 that is 10 px, half_padding is 5 px, and
            // half_padding >> 1 is 2 px.
            int padding = (int) (5.0f * density);
            int half_padding = padding / 2;
            if (convertView == null) {
                layout = new LinearLayout(instance);
                layout.setPadding(half_padding, half_padding, half_padding, half_padding);

                version = new lib3c_text_view(instance);
                version.setGravity(Gravity.CENTER);
                layout.addView(version, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ((LinearLayout.LayoutParams) version.getLayoutParams()).setMargins(padding, padding, padding, half_padding >> 1);

                details = new lib3c_text_view(instance);
                details.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                // WEB_URLS autolinking makes web addresses in the detail text clickable.
                details.setAutoLinkMask(Linkify.WEB_URLS);
                details.setGravity(Gravity.CENTER_VERTICAL);
                layout.addView(details, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                layout = (LinearLayout) convertView;
                version = (TextView) layout.getChildAt(0);
                details = (TextView) layout.getChildAt(1);
            }

            // Set version text
            details.setText(info.details);

            // initViews runs on every bind, after the text is set and before the typefaces below,
            // so those typefaces are applied after it.
            lib3c_ui_utils.initViews(instance, layout);

            // Both branches reset text, typeface and margins, because a recycled row may
            // previously have shown the other kind. Header rows get a small bottom margin and body
            // rows a small top margin, which draws a header and its body together.
            if (info.display_version) {
                version.setText(info.version);
                version.setTypeface(Typeface.DEFAULT_BOLD);
                details.setTypeface(Typeface.DEFAULT_BOLD);
                ((LinearLayout.LayoutParams) details.getLayoutParams()).setMargins(padding, padding, padding, half_padding >> 1);
            } else {
                version.setText("");
                version.setTypeface(Typeface.DEFAULT);
                details.setTypeface(Typeface.DEFAULT);
                ((LinearLayout.LayoutParams) details.getLayoutParams()).setMargins(padding, half_padding >> 1, padding, padding);
            }

            return layout;
        }
    }
}
