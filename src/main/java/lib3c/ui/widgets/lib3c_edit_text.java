/*
 * An EditText whose background is recolored to the stored usage color, and which can route the
 * back key to an activity or a dialog. The back key is caught before the input method sees it, so
 * one press can close the screen or dialog even while the soft keyboard is open.
 */
package lib3c.ui.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import lib3c.settings.lib3c_settings;

public class lib3c_edit_text extends AppCompatEditText {
    /**
     * Built once on the first background set, then reused for every later background.
     */
    private ColorFilter   cf;
    private Activity      theActivity = null;
    private Dialog        theDialog = null;

    public lib3c_edit_text(Context context) {
        super(context);
    }

    public lib3c_edit_text(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivityBackButton(Activity activity) {
        theActivity = activity;
    }

    public void setDialogDismissButton(Dialog dialog) {
        theDialog = dialog;
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        try {
            if (!isInEditMode()) {
                if (cf == null) {
                    int color = lib3c_settings.getUsageColor();
                    // In this 4x5 matrix the RGB rows have zero factors and use the usage color's
                    // components as offsets, while the alpha row keeps the original alpha. For
                    // color 0x3399FF each opaque pixel becomes RGB 51, 153, 255, which keeps the
                    // drawable's shape but not its colors.
                    float[] colorTransform = {
                        0, 0, 0, 0, (color & 0xff0000) >> 16,
                        0, 0, 0, 0, (color & 0xff00) >> 8,
                        0, 0, 0, 0, (color & 0xff),
                        0, 0, 0, 1, 0};

                    cf = new ColorMatrixColorFilter(colorTransform);
                }
                // Any failure while building or applying the filter is swallowed, and the
                // background is still set unfiltered.
                background.setColorFilter(cf);
            }
        } catch (Exception ignored) {
        }

        super.setBackgroundDrawable(background);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // With an activity set, both key-down and key-up are consumed, but only key-up calls
        // onBackPressed, so one press acts once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (theActivity != null) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    theActivity.onBackPressed();
                }
                return true;
            } else if (theDialog != null) {
                // For a dialog, the back key dismisses it on every back event, key-down included.
                theDialog.dismiss();
                return true;
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }
}
