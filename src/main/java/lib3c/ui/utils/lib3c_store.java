package lib3c.ui.utils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.preference.Preference;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;

import java.util.Locale;

import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.lib3c_ui_toasts;
import lib3c.ui.settings.lib3c_ui_settings;

public class lib3c_store {
    /**
     * An Application context needs SplitCompat.install, while any other context is treated as an
     * activity and needs installActivity before split resources are visible.
     */
    public static void installSplit(Context context) {
        if (context instanceof Application) {
            SplitCompat.install(context);
        }
        else {
            SplitCompat.installActivity(context);
        }
    }

    /**
     * Requests the split for the given language, then refreshes the settings page.
     *
     * @param ui the settings activity
     * @param next the language to install
     * @param current the language to restore on failure
     * @param preference the changed preference
     * @param newValue the new preference value
     */
    public static void installLanguage(final lib3c_ui_settings ui, final String next, final String current, final Preference preference, final Object newValue) {
        // Only the language part of the tag is requested, e.g. "pt-BR" becomes "pt", so the split
        // is keyed by language alone.
        String tag = next;
        int idx = tag.indexOf("-");
        if (idx != -1) {
            tag = tag.substring(0,idx);
        }
        Log.d("3c.ui", "Installing language " + tag + " with tag " + Locale.forLanguageTag(tag));

        SplitInstallRequest request = SplitInstallRequest.newBuilder().addLanguage(Locale.forLanguageTag(tag)).build();
        SplitInstallManager splitInstallManager = SplitInstallManagerFactory.create(ui);
        lib3c_ui_toasts.showToast(ui, R.string.text_loading, false);

        // The complete listener runs on both success and failure, so the settings page is
        // refreshed either way; on failure the language is also set back to the previous value.
        splitInstallManager.startInstall(request).addOnSuccessListener
                (
                        result -> lib3c_ui_toasts.showToast(ui, R.string.text_op_success, false)
                ).addOnCompleteListener
                (
                        task -> {
                            // get back on the page with the new texts
                            ui.uiChanged.onPreferenceChange(preference, newValue);
                        }
                ).addOnFailureListener
                (
                        e -> {
                            lib3c_ui_toasts.showToast(ui, R.string.text_op_failed, false);
                            // reset
                            lib3c_settings.setLanguage(ui, current);
                        }
                );
    }
}
