/*
 * Contract through which shared UI code reaches app-specific pieces: settings activity, string
 * class, header id, settings upgrade between versions, cache clearing, widget export and support
 * attachments.
 */
package lib3c.ui.utils;

import android.content.Context;

import lib3c.os.ilib3c_task_progress;

public interface ilib3c_ui_settings {
    Class<?> getSettingsActivity();
    Class<?> getStringClass();
    int getHeaderId();
    void updateImportedSettings(Context context, String remoteVersion, String localVersion);
    void clearCache(Context context);
    void exportWidgets(Context context);
    void addSupportFiles(Context parent, lib3c_email mailer, String modulePackage, ilib3c_task_progress progress);
}
