/*
 * Contract for a shortcut catalogue: it lists every lib3c_shortcut, launches one or builds a
 * result intent for it, and checks whether the shortcut's requirements hold for a context.
 */
package lib3c.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface ilib3c_shortcuts {
    lib3c_shortcut[] getAllShortcuts();
    boolean startActivityForResult(Activity caller, lib3c_shortcut shortcut);
    Intent getIntentForResult(Context caller, lib3c_shortcut shortcut, int req, Intent retIntent, int resultCode, int popup_style);
    boolean isRequirementFullfilled(Context context, lib3c_shortcut shortcut);

    /**
     * Each getShortcutFor method returns an int for the named screen; what that int identifies is
     * decided by the implementation.
     */
    int getShortcutForMain();
    int getShortcutForTweaksMEM();
    int getShortcutForTweaksSD();
    int getShortcutForFirewall();
    int getShortcutForCPU();
    int getShortcutForApps();
    int getShortcutForAnalyzer();
    int getShortcutForScheduler();
}
