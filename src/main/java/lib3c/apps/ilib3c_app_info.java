package lib3c.apps;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

/**
 * Maps an ApplicationInfo to the display label and icon used when listing apps.
 */
public interface ilib3c_app_info
{
    /**
     * Returns the label associated with given appInfo
     */
    String getName(ApplicationInfo appInfo);

    /**
     * Returns the icon associated with given appInfo
     */
    Drawable getIcon(ApplicationInfo appInfo);
}
