/*
 * Two colour helpers: one shifts each RGB channel of an ARGB colour by a fixed step, the other
 * reads a colour resource with the API that suits the running SDK.
 */
package lib3c.ui.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;

public class lib3c_colors {
    /**
     * Subtracts deltargb from each non-zero channel and clamps to 0..255; a negative delta
     * lightens. E.g. 0xFF804000 with 80 gives r 128-80=48, g 64-80 clamped to 0, b stays 0 because
     * it was already 0.
     */
    public static int getLowerColor(int col, int deltargb, int delta_alpha) {
        // Lower the color
        int r = (Color.red(col) != 0 ? Color.red(col) - deltargb : 0);
        int g = (Color.green(col) != 0 ? Color.green(col) - deltargb : 0);
        int b = (Color.blue(col) != 0 ? Color.blue(col) - deltargb : 0);

        if (r < 0) {
            r = 0;
        } else if (r > 255) {
            r = 255;
        }

        if (g < 0) {
            g = 0;
        } else if (g > 255) {
            g = 255;
        }

        if (b < 0) {
            b = 0;
        } else if (b > 255) {
            b = 255;
        }

        return Color.argb(Color.alpha(col) - delta_alpha, r, g, b);
    }

    /**
     * The theme-taking getColor overload exists from API 23 (M); older devices use the
     * single-argument form, and a null theme is passed.
     */
    public static int getColor(Context context, int resid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(resid, null);
        } else {
            return context.getResources().getColor(resid);
        }
    }
}
