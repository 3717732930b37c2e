/*
 * Contract for activities: application context, finishing state, a permission callback setter and
 * two init-completion calls.
 */
package lib3c.ui.utils.activities;

import android.content.Context;

import lib3c.lib3c_callback_data;

public interface ilib3c_activity_interface {
    Context getApplicationContext();
    boolean isFinishing();
    void setPermissionCallback(lib3c_callback_data permissionCallback);
    void finishInit();
    void finishAdsInit();
}
