/*
 * Static init and checkUpdate hooks that take an Activity; both have empty bodies.
 */
package lib3c.ui.utils;

import android.app.Activity;

public class lib3c_update {
    static public void init(Activity activity) {
    }

    static public void checkUpdate(Activity activity) {
    }
}
