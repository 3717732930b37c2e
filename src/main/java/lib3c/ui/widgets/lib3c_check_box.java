package lib3c.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatCheckBox;

import lib3c.settings.lib3c_settings;

/**
 * Check box tinted with the usage color. With prevent touch set it ignores touches, so the row
 * holding it decides when it toggles.
 */
public class lib3c_check_box extends AppCompatCheckBox
{
    private boolean prevent_touch;

    public lib3c_check_box(Context context)
    {
        this(context, null);
    }

    public lib3c_check_box(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setPreventTouch(boolean prevent)
    {
        prevent_touch = prevent;
        // Clickable and focusable are dropped as well, so clicks and focus go to the holding row
        // rather than to the box.
        setClickable(!prevent);
        setFocusable(!prevent);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false leaves the touch unhandled, so it passes to the parent row instead of
        // toggling the box.
        if (prevent_touch)
            return false;
        return super.onTouchEvent(event);
    }

    /**
     * Set the usage color to the button drawable, grey when disabled
     *
     * @param d the original drawable
     */
    @Override
    public void setButtonDrawable(Drawable d)
    {
        // The layout preview uses a fixed color instead of reading the settings.
        int color = isInEditMode() ? 0xFF33B5E5 : lib3c_settings.getUsageColor();
        if (d != null)
        {
            // The first matching state set wins: not-enabled gives grey, and the empty set matches
            // every other state.
            d.setTintList(new ColorStateList(
                    new int[][] { new int[] { -android.R.attr.state_enabled }, new int[] { 0 } },
                    new int[] { 0xFF888888, color }));
        }
        super.setButtonDrawable(d);
    }
}
