/*
 * Requests a window without a title before super.onCreate, and the parent's setContentView then
 * hides the title block for this class.
 */
package lib3c.ui.activities;

import android.os.Bundle;
import android.view.Window;

public class lib3c_activity_dialog_notitle extends lib3c_activity_dialog {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }
}
