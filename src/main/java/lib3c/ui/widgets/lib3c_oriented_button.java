/*
 * Keeps one icon drawable and moves it between the left and top compound slots of a lib3c_button.
 * The icon is read from the existing drawables at construction and placed on the left in
 * landscape. Each configuration change puts it on the left or on top again. The overridden setters
 * keep the remembered icon in step with whatever is set later.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Button that changes the position of its icon depending on orientation.
 * On landscape mode, it will show the icon to the left of the text.
 * On portrait mode, icon will be on top of the text
 */
public class lib3c_oriented_button extends lib3c_button {
    /**
     * The drawable being moved. It is taken from the left (or start) slot, else from the top slot.
     */
    private Drawable icon;

    public lib3c_oriented_button(Context context) {
        this(context, null);
    }

    public lib3c_oriented_button(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable[] compoundDrawables = getCompoundDrawables();
        // getCompoundDrawables returns left, top, right, bottom, so the left slot wins over the
        // top one.
        icon = compoundDrawables[0] != null ? compoundDrawables[0] : compoundDrawables[1];
        if (icon != null) {
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            // In portrait nothing is changed, and the drawables stay where the attributes placed
            // them.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                super.setCompoundDrawables(icon, null, null, null);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if ((icon != null) && (config.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            // Calls super so that the override below does not reassign icon.
            super.setCompoundDrawables(icon, null, null, null);
        } else {
            // Also taken when icon is null, which then clears every compound slot.
            super.setCompoundDrawables(null, icon, null, null);
        }
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
        // Only the left or top drawable is remembered. Right and bottom drawables are dropped at
        // the next orientation change.
        icon = left != null ? left : top;
    }

    @Override
    public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        super.setCompoundDrawablesRelative(start, top, end, bottom);
        // Start is treated like left. On the next configuration change the icon is moved into the
        // absolute left or top slot.
        icon = start != null ? start : top;
    }
}
