/*
 * Background view that paints a three-color gradient from top-left to bottom-right, built from the
 * usage color. A single GradientDrawable is cached in static fields and shared by the instances
 * created while the color stays the same. A new instance rebuilds it only when the usage color
 * differs from the cached one, and existing instances keep the drawable they were given.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import lib3c.settings.lib3c_settings;
import lib3c.ui.utils.lib3c_colors;

public class lib3c_gradient_view_transparent extends View {
    private static int base_color;
    private static GradientDrawable gradient;

    public lib3c_gradient_view_transparent(Context context) {
        this(context, null);
    }

    public lib3c_gradient_view_transparent(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layout editors use a fixed color instead of reading settings.
        int color = isInEditMode() ? -13388315 : lib3c_settings.getUsageColor();
        if (gradient == null || color != base_color) {
            base_color = color;
            // The two other stops are derived from the base color by getLowerColor with different
            // shift values.
            int lighter = lib3c_colors.getLowerColor(color, 64, 127);
            int darker = lib3c_colors.getLowerColor(base_color, -16, 127);
            int[] array = {base_color, lighter, darker};
            gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, array);
        }
        setBackground(gradient);
    }
}
