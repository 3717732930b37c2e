/*
 * Static helpers that build and tint drawables around the app's usage colour: two-tone bar
 * rectangles whose border shade follows the light or dark theme, colours moved onto the usage hue,
 * and bitmap tinting through a colour matrix. Resource lookups go through getDrawable, which turns
 * failures into null. The recycle helpers leave the system default activity icon alone; its
 * drawable is fetched once and kept in a static field.
 */
package lib3c.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import androidx.appcompat.widget.AppCompatImageView;

import lib3c.settings.lib3c_settings;

public class lib3c_drawables {
    /**
     * Layer 0 (shifted border colour) is inset only by pad top and bottom, layer 1 (col) one more
     * pixel on every side, leaving a 1 px border. Light theme darkens the border by 80, dark theme
     * lightens it. E.g. col 0xFF3366CC, light: border r 51-80 clamped to 0, g 22, b 124.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static Drawable getRectDrawable(int col, int alpha, int pad) {
        int delta = 80;
        ShapeDrawable sd = new ShapeDrawable(new RectShape());
        sd.getPaint().setColor(col);
        sd.setAlpha(alpha);
        ShapeDrawable sd2 = new ShapeDrawable(new RectShape());
        if (!lib3c_settings.getLightTheme()) {
            delta = -delta;
        }
        sd2.getPaint().setColor(lib3c_colors.getLowerColor(col, delta, 0));
        sd2.setAlpha(alpha);
        Drawable[] drawables = new Drawable[]{sd2, sd};
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        layerDrawable.setLayerInset(0, 0, pad, 0, pad);
        layerDrawable.setLayerInset(1, 1, pad + 1, 1, pad + 1);
        return layerDrawable;
    }

    /**
     * Returns a solid rectangle filled with the current usage colour.
     */
    public static Drawable getFlatGradient() {
        ShapeDrawable sd = new ShapeDrawable(new RectShape());
        sd.getPaint().setColor(lib3c_settings.getUsageColor());
        return sd;
    }

    /**
     * Free and used bars swap shading by theme: free is the full colour in light theme and halved
     * channels (e.g. 200 becomes 100) in dark theme, and getRectDrawableUsed does the opposite;
     * both force alpha 255.
     */
    public static Drawable getRectDrawableFree(int col) {
        if (lib3c_settings.getLightTheme()) {
            return getRectDrawable(col, 255, 0);
        }
        return getRectDrawable(Color.argb(255, Color.red(col) / 2, Color.green(col) / 2, Color.blue(col) / 2), 255, 0);
    }

    public static Drawable getRectDrawableUsed(int col) {
        if (lib3c_settings.getLightTheme()) {
            return getRectDrawable(Color.argb(255, Color.red(col) / 2, Color.green(col) / 2, Color.blue(col) / 2), 255, 0);
        }
        return getRectDrawable(col, 255, 0);
    }

    /**
     * Keeps col's saturation and value but takes the hue of the usage colour, so a pale red
     * becomes a pale shade of the user's hue; the result is fully opaque.
     */
    public static int getHueColor(int col) {
        int system_color = lib3c_settings.getUsageColor();
        float[] hsv = new float[3];
        Color.colorToHSV(system_color, hsv);
        float[] hsv2 = new float[3];
        Color.colorToHSV(col, hsv2);
        hsv[1] = hsv2[1];
        hsv[2] = hsv2[2];
        return Color.HSVToColor(hsv);
    }

    /**
     * Tints through the view's colour filter (SRC_ATOP for the int overload) instead of rendering
     * a new bitmap.
     */
    public static void setTintDrawable(AppCompatImageView target, int res) {
        target.setImageResource(res);
        target.setColorFilter(lib3c_settings.getUsageColor());
    }

    public static BitmapDrawable getTintDrawable(Context context, int res) {
        return getTintDrawable(context, res, lib3c_settings.getUsageColor());
    }

    public static Bitmap getTintDrawableBitmap(Context context, int res, int color) {
        return getTintDrawable(context, res, color).getBitmap();
    }

    /**
     * The matrix zeroes every RGB coefficient and adds the target colour as an offset while
     * copying alpha, so each pixel becomes color with the icon's own alpha, e.g. (255,128,0) at
     * alpha 100. Needs positive intrinsic width and height, as Bitmap.createBitmap throws
     * otherwise. The filter is removed after drawing so the drawable is left unfiltered. A missing
     * resource yields an empty BitmapDrawable rather than null.
     */
    public static BitmapDrawable getTintDrawable(Context context, int res, int color) {
        Drawable bt = getDrawable(context, res);
        if (bt != null) {
            Bitmap bm = Bitmap.createBitmap(bt.getIntrinsicWidth(), bt.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);

            float p_red = Color.red(color);
            float p_green = Color.green(color);
            float p_blue = Color.blue(color);
            float[] matrix = new float[]{
                    0, 0, 0, 0, p_red,
                    0, 0, 0, 0, p_green,
                    0, 0, 0, 0, p_blue,
                    0, 0, 0, 1, 0
            };

            bt.setBounds(0, 0, bt.getIntrinsicWidth(), bt.getIntrinsicHeight());
            bt.setColorFilter(new ColorMatrixColorFilter(matrix));
            bt.draw(c);
            bt.setColorFilter(null);

            return new BitmapDrawable(context.getResources(), bm);
        }
        return new BitmapDrawable();

    }

    /**
     * Skips bitmaps that are already recycled; bm must not be null.
     */
    public static void recycle(Bitmap bm) {
        if (!bm.isRecycled()) bm.recycle();
    }

    /**
     * Also leaves the default activity icon's bitmap untouched.
     */
    public static void recycle(Context context, Bitmap bm) {
        if (!bm.isRecycled() && !isDefaultActivityIcon(context, bm)) bm.recycle();
    }

    /**
     * Filled on first use by isDefaultActivityIcon and kept for the life of the process.
     */
    private static Drawable default_icon = null;

    private static boolean isDefaultActivityIcon(Context context, Bitmap bm) {
        if (default_icon == null) default_icon = context.getPackageManager().getDefaultActivityIcon();
        // Identity comparison: only the exact bitmap object behind that icon matches, not an
        // equal-looking copy.
        return (default_icon instanceof BitmapDrawable) && (bm == ((BitmapDrawable) default_icon).getBitmap());
    }

    /**
     * Returns null both for missing resources and for drawables that are not bitmaps, such as
     * vectors or shapes.
     */
    public static Bitmap getBitmapDrawable(Context cx, int res) {
        Drawable dw = getDrawable(cx, res);
        if (dw instanceof BitmapDrawable) return ((BitmapDrawable) dw).getBitmap();
        return null;
    }

    /**
     * Any exception from the lookup, such as Resources.NotFoundException for an unknown id,
     * becomes null, so callers must check the result.
     */
    public static Drawable getDrawable(Context context, int res) {
        try {
            return context.getDrawable(res);
        } catch (Exception ignored) {
            return null;
        }
    }
}
