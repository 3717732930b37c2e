/*
 * Hands the UI settings layer fixed resources: the header XML, the string resource class and the
 * settings activity class. The widget export, imported-setting update, cache clearing and
 * support-file hooks have empty bodies, so calling them does nothing.
 */
package lib3c.ui;

import android.content.Context;

import lib3c.os.ilib3c_task_progress;
import lib3c.ui.settings.lib3c_ui_settings;
import lib3c.ui.utils.ilib3c_ui_settings;
import lib3c.ui.utils.lib3c_email;

/**
 * The annotation silences the lint warning that each getter always returns the same constant.
 */
@SuppressWarnings("SameReturnValue")
public class lib3c_app_settings implements ilib3c_ui_settings {
    @Override
    public int getHeaderId() {
        return lib3c.icon_pack.R.xml.at_hcs_headers;
    }

    @Override
    public Class<?> getStringClass() {
        return lib3c.icon_pack.R.string.class;
    }

    @Override
    public Class<?> getSettingsActivity() {
        return lib3c_ui_settings.class;
    }

    @Override
    public void exportWidgets(Context ctx) {
    }

    @Override
    public void updateImportedSettings(Context ctx, String key, String old_value) {
    }

    @Override
    public void clearCache(Context ctx) {
    }

    @Override
    public void addSupportFiles(Context ctx, lib3c_email send, String type, ilib3c_task_progress progress) {
    }
}
