/*
 * Callback run with a Context after the app package has been replaced.
 */
package lib3c.ui.utils;

import android.content.Context;

public interface ilib3c_updated {
    void onUpdate(Context context);
}
