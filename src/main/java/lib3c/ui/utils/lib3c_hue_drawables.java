/*
 * Recolours icons to a target hue, by default the usage colour, and caches usage-colour results in
 * two tiers: an in-memory SparseArray keyed by resource id and a lib3c_bitmaps_table entry named
 * "hue." plus the id. setHueDrawable renders in a lib3c_task and records the task, resource and
 * colour in the view's tag_hue tag, so a later request can skip or cancel it and a superseded
 * result is not shown. deleteHueDrawables empties both tiers; lib3c_application_updated calls it
 * after a package replace.
 */
package lib3c.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;

import lib3c.os.lib3c_task;
import lib3c.settings.lib3c_settings;
import lib3c.ui.R;
import lib3c.ui.utils.db.lib3c_bitmaps_table;

public class lib3c_hue_drawables {
    /**
     * Keyed only by resource id, not by colour; holds usage-colour renders only.
     */
    private final static SparseArray<BitmapDrawable> hue_drawables = new SparseArray<>();

    /**
     * A colour of 0 means the current usage colour.
     */
    public static void setHueDrawable(final Context context, final ImageView imageView, final int res) {
        setHueDrawable(context, imageView, res, 0);
    }

    /**
     * With the tag cleared, a pending task's onPostExecute finds no Object[] and drops its result;
     * the task itself is not cancelled.
     */
    public static void cancelHueDrawable(final ImageView imageView) {
        imageView.setTag(R.id.tag_hue, null);
    }

    public static void setHueDrawable(final Context context, final ImageView imageView, final int res, final int color) {
        // Sanity checks
        if (res == 0) {
            Log.w("3c.ui.utils", "Trying to set 0 icon", new Exception());
            return;
        }

        // Already set before ?
        Object[] prev = (Object[])imageView.getTag(R.id.tag_hue);
        if (prev != null) {
            lib3c_task task = (lib3c_task)prev[0];
            int r = (int)prev[1];
            int c = (int)prev[2];
            if (r == res && c == color) {
                return;
            } else if (task != null) {
                task.cancel(false);
                imageView.setImageDrawable(null);
            }
        }

        // onPostExecute applies the drawable only when the view's tag still names this task, it
        // was not cancelled and the view still has a parent.
        lib3c_task<Void, Void, Void>  task = new lib3c_task<Void, Void, Void>() {
            BitmapDrawable bd;
            @Override
            protected Void doInBackground(Void... voids) {
                bd = getHueDrawable(context, res, color);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Object prev = imageView.getTag(R.id.tag_hue);
                if (prev instanceof Object[]) {
                    lib3c_task task2 = (lib3c_task)((Object[])prev)[0];
                    if (task2 == this && !isCancelled() && imageView.getParent() != null) {
                        imageView.setImageDrawable(bd);
                        imageView.invalidate();
                    }
                }
            }
        }.executeUI();
        // Set after the task is started; onPostExecute compares against this entry to decide
        // whether its result is still wanted.
        imageView.setTag(R.id.tag_hue, new Object[]{task, res, color});
    }

    public static Bitmap getHueDrawableBitmap(Context context, int res) {
        return getHueDrawableBitmap(context, res, 0);
    }

    /**
     * Both tiers must be cleared, otherwise an old icon would be served again from whichever tier
     * kept it.
     */
    public static void deleteHueDrawables(Context context) {
        lib3c_bitmaps_table table = new lib3c_bitmaps_table(context);
        table.deleteDrawables("hue*");
        table.close();
        hue_drawables.clear();
    }

    public static BitmapDrawable getHueDrawable(Context context, int res) {
        return getHueDrawable(context, res, 0);
    }

    public static Bitmap getHueDrawableBitmap(Context context, int res, int color) {
        return getHueDrawable(context, res, color).getBitmap();
    }

    /**
     * Draws ic into an ARGB_8888 bitmap at its intrinsic size and moves it to color's hue. A grey
     * target (saturation 0) is rendered through a saturation-0 ColorMatrix; a non-bitmap drawable
     * with a grey target is first wrapped in a BitmapDrawable and recurses once into the bitmap
     * branch. Coloured targets go through updateHSV, passing task so cancellation can stop the
     * pixel loop.
     */
    public static BitmapDrawable getHueDrawable(Context context, Drawable ic, int color, final lib3c_task<?, ?, ?> task) {
        // Long rendering here, will be slow if really needed
        BitmapDrawable result;
        float[] color_hsv = new float[3];
        Color.colorToHSV(color, color_hsv);

        if (ic instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable)ic;
            // This is going to be slow : we will need to recreate the bitmap entirely
            if (color_hsv[1] == 0f) {
                // 100% grey should still be 100% grey : we need some special matrix trick
                // for that
                bd.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                Bitmap bm = Bitmap.createBitmap(bd.getIntrinsicWidth(), bd.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                Paint paint = new Paint();
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0);
                ColorFilter cf = new ColorMatrixColorFilter(cm);
                paint.setColorFilter(cf);
                canvas.drawBitmap(bd.getBitmap(), 0, 0, paint);
                result = new BitmapDrawable(context.getResources(), bm);
            } else {
                Bitmap bitmap = Bitmap.createBitmap(bd.getIntrinsicWidth(), bd.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(bd.getBitmap(), 0, 0, new Paint());
                result = new BitmapDrawable(context.getResources(), updateHSV(bitmap, color_hsv[0], color_hsv[1], color_hsv[2], task));
            }
        } else {
            Bitmap bitmap = Bitmap.createBitmap(ic.getIntrinsicWidth(), ic.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            ic.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            ic.draw(canvas);

            if (color_hsv[1] == 0f) {
                // 100% grey should still be 100% grey, we need some special matrix trick
                // so recall ourselves with the new bitmap, that should call the BitmapDrawable part
                BitmapDrawable bd = new BitmapDrawable(context.getResources(), bitmap);
                return getHueDrawable(context, bd, color, task);
            } else {
                result = new BitmapDrawable(context.getResources(), updateHSV(bitmap, color_hsv[0], color_hsv[1], color_hsv[2], task));
            }
        }

        return result;
    }

    /**
     * Colour 0 falls back to the usage colour, and only usage-colour requests use the caches:
     * memory first, then the database entry, then a fresh render that is written to both. Any
     * other colour is rendered on every call.
     */
    public static BitmapDrawable getHueDrawable(Context context, int res, int color) {
        BitmapDrawable ret = null;
        int sys_color = lib3c_settings.getUsageColor();
        if (color == 0) {
            color = sys_color;
        }

        // Look into database for cached drawables, but only if using system color hue (user defined hues are not cached)
        if (color == sys_color) {
            ret = hue_drawables.get(res);
            if (ret != null) return ret;

            lib3c_bitmaps_table table = new lib3c_bitmaps_table(context);
            ret = table.getDrawableFromDB("hue." + res);
            table.close();
            if (ret != null) return ret;
        }

        // Long rendering here, will be slow if really needed
        float[] color_hsv = new float[3];
        Color.colorToHSV(color, color_hsv);

        // Convert the drawable into a bitmap drawable (fitting its intrinsic size)
        BitmapDrawable bd;
        Drawable ic = lib3c_drawables.getDrawable(context, res);
        // No task is passed, so this render runs to the end even if the requesting task is
        // cancelled.
        bd = getHueDrawable(context, ic, color, null);

        // Save hue icon for future retrieval if we use standard hue
        if (color == sys_color) {
            // Store hue for future use, or at least for this run
            lib3c_bitmaps_table table = new lib3c_bitmaps_table(context);
            table.setDrawableToDB("hue." + res, bd, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
            table.close();
            hue_drawables.put(res, bd);
        }

        return bd;
    }

    /**
     * For every pixel whose alpha is not zero the hue is replaced and the saturation multiplied by
     * the target saturation, while the value is kept. E.g. target hue 30 and saturation 0.5 turn a
     * pixel (hue 240, s 1, v 0.8) into (30, 0.5, 0.8).
     */
    private static Bitmap updateHSV(Bitmap source, float hue, float saturation, float valueScale, final lib3c_task<?, ?, ?> task) {
        //get 1 int representing all pixels in the bitmap.
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        float[] hsv = new float[3];

        source.getPixels(pixels, 0, width, 0, 0, width, height);

        //replace all greys
        for (int i = 0; i < pixels.length; i++) {
            int g = pixels[i];
            // g >> 24 keeps the sign, so a is negative for alpha of 128 or more; the test only
            // needs non-zero, which leaves fully transparent pixels unchanged.
            int a = g >> 24;
            if (a != 0) {
                // Cancellation is checked at each non-transparent pixel; when cancelled, the
                // unmodified source bitmap is returned.
                if (task != null && task.isCancelled()) return source;
                Color.colorToHSV(pixels[i], hsv);
                hsv[0] = hue;
                hsv[1] = hsv[1] * saturation;
                pixels[i] = Color.HSVToColor(a, hsv);
            }
        }

        //convert the bitmap back and return
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
