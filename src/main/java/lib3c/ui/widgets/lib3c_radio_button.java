package lib3c.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import lib3c.settings.lib3c_settings;

/**
 * Radio button that ignores text size changes and tints its button with the usage color.
 */
public class lib3c_radio_button extends AppCompatRadioButton {
    private ColorFilter cf;

    /**
     * Constructor
     *
     * @param context the context in which the view is created
     */
    public lib3c_radio_button(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     *
     * @param context the context in which the view is created
     * @param attrs   the attributes of the widget
     */
    public lib3c_radio_button(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the two-argument constructor resets the typeface to default normal; the
        // three-argument one keeps the styled typeface.
        setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    }

    public lib3c_radio_button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set the internal text size
     *
     * @param size this size is ignored here
     */
    @Override
    public void setTextSize(float size) {
        // do nothing
    }

    /**
     * Set the usage color to the button drawable
     *
     * @param d the original drawable
     */
    @Override
    public void setButtonDrawable(Drawable d) {
        int color;
        // In the layout editor the settings cannot be read, so a fixed blue is used instead.
        if (isInEditMode()) color = 0xFF33B5E5;
        else color = lib3c_settings.getUsageColor();

        ColorStateList colorStateList = new ColorStateList(
                new int[][] {
                        new int[] { -android.R.attr.state_enabled }, // disabled
                        new int[] {  0 } // default
                },
                new int[] {
                        0xFF888888, // disabled
                        color
                }
        );

        if (d != null) {
            d.setTintList(colorStateList);
        }

        super.setButtonDrawable(d);
    }
}
