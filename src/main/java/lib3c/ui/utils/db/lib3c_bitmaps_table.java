/*
 * Persists drawables as PNG blobs in a bitmaps table keyed by name, in the database described by
 * lib3c_visuals_db. setDrawableToDB reuses or renders a bitmap, resizes it and writes it with
 * replace. getDrawableFromDB decodes a row back into a new BitmapDrawable, and deleteDrawables
 * removes rows by glob pattern. The mutable_drawables map is emptied by cleanUp, which runs after
 * each delete and when close leaves the lock count at zero, and its bitmaps are then handed off
 * for recycling.
 */
package lib3c.ui.utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import lib3c.apps.lib3c_apps;
import lib3c.db.lib3c_db;
import lib3c.os.lib3c_thread;
import lib3c.ui.utils.lib3c_drawables;

public class lib3c_bitmaps_table extends lib3c_db {
    /**
     * Create table for bitmaps
     */
    static final String BITMAPS_DB_CREATE =
            "create table bitmaps (name text primary key not null, icon blob not null);";

    private static final String KEY_NAME = "name";
    private static final String KEY_ICON = "icon";
    private static final String TABLE_BITMAPS = "bitmaps";

    /**
     * Guarded by synchronizing on itself; cleanUp copies and clears it under that lock, so the
     * recycling works on a private copy.
     */
    private final HashMap<String, BitmapDrawable> mutable_drawables =
            new HashMap<>();

    /**
     * Constructor
     *
     * @param context a Context to create the database
     */
    public lib3c_bitmaps_table(Context context) {
        super(context, new lib3c_visuals_db());
    }

    /**
     * cleanUp runs only when getLockCount is zero after the base close; otherwise the cached
     * drawables stay in place.
     */
    @Override
    public void close() {
        super.close();
        if (getLockCount() == 0) {
            cleanUp();
        }
    }

    private void cleanUp() {
        HashMap<String, BitmapDrawable> drawables;
        synchronized (mutable_drawables) {
            drawables = new HashMap<>(mutable_drawables);
            mutable_drawables.clear();
        }
        if (drawables.size() != 0) {
            // The copy is passed as user_data to lib3c_thread, whose runThread detaches each
            // drawable's callback, recycles its bitmap through lib3c_drawables and then requests a
            // GC; an empty map never gets a thread.
            new lib3c_thread(drawables) {
                @Override
                public void runThread() {
                    @SuppressWarnings("unchecked")
                    HashMap<String, BitmapDrawable> drawables = (HashMap<String, BitmapDrawable>) this.user_data;
                    int count = drawables.size();
                    if (count != 0) {
                        Log.d("3c.ui.utils", "Recycling package_db bitmaps/drawables: " + count);
                        for (BitmapDrawable drawable : drawables.values()) {
                            if (drawable == null) continue;
                            drawable.setCallback(null);
                            Bitmap bmp = drawable.getBitmap();
                            if (bmp != null) {
                                lib3c_drawables.recycle(lib3c_bitmaps_table.this.context, bmp);
                            }
                        }
                        drawables.clear();
                    }
                    System.gc();
                }
            };
        }
    }

    /*
     * Get an icon from the database
     *
     * @param name the name of the icon
     *
     * @return the icon, or null if none
     */
    public BitmapDrawable getDrawableFromDB(String name) {

        Cursor cursor = null;
        try {
            // The name is bound as a parameter and matched against the primary key, so at most one
            // row comes back.
            cursor = getDB().query(TABLE_BITMAPS,
                    new String[] { KEY_ICON }, KEY_NAME + " = ?", new String[] { name }, null, null, null);

            // A missing row yields null, and so does any failure, which is logged; the finally
            // block closes the cursor on every path.
            if (cursor != null && cursor.moveToFirst()) {
                byte[] icon = cursor.getBlob(cursor.getColumnIndex(KEY_ICON));
                Bitmap bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
                return new BitmapDrawable(context.getResources(), bitmap);
            }
        }
        catch (Exception e) {
            Log.e("3c.ui.utils", "Failed loading package drawable " + name, e);
        }
        finally {
            if (cursor != null)
                try {
                    cursor.close();
                }
                catch (Exception e) {
                    // cursor not opened properly, ignore
                }
        }
        return null;
    }

    /**
     * Delete saved drawables whose names match the given glob pattern
     *
     * @param pattern null to delete all
     */
    public void deleteDrawables(String pattern) {
        try {
            int count;
            if (pattern == null)
            {
                // Under SQLite GLOB, "*" matches every name, so null clears the table; GLOB is
                // case-sensitive, e.g. "pkg.*" removes "pkg.a" but not "PKG.a".
                pattern = "*";
            }
            count = getDB().delete(TABLE_BITMAPS, KEY_NAME + " GLOB ?", new String[] { pattern });
            // Cached drawables are recycled after every delete, whatever the pattern.
            cleanUp();
            Log.v("3c.ui.utils", "Removed " + count + " hue drawables");
        }
        catch (Exception e) {
            Log.e("3c.ui.utils", "Failed to delete hue drawables", e);
        }
    }

    /*
     * Put an icon into the database
     *
     * @param name the name of the icon
     *
     * @param drw the drawable to put
     */
    public void setDrawableToDB(String name, Drawable drw, int width, int height) {
        try {
            Bitmap bitmap;
            // A BitmapDrawable's own bitmap is reused. Any other drawable is drawn onto a new
            // width×height ARGB_8888 bitmap, which needs both sizes above zero; otherwise
            // createBitmap throws and the failure is logged.
            if (drw instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drw).getBitmap();
            }
            else {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drw.setBounds(0, 0, width, height);
                drw.draw(canvas);
            }
            if (bitmap != null) {
                // Resize bitmap to the requested size
                Bitmap resized = lib3c_apps.getResizedBitmap(bitmap, width, height);
                if (resized != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 does not change the output.
                    resized.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    byte[] icon = bos.toByteArray();
                    ContentValues values = new ContentValues();
                    values.put(KEY_NAME, name);
                    values.put(KEY_ICON, icon);
                    // replace overwrites an existing row with the same name instead of failing on
                    // the primary key.
                    getDB().replace(TABLE_BITMAPS, null, values);
                    // The resized copy is recycled only when it is a separate bitmap from the
                    // source.
                    if (resized != bitmap) {
                        resized.recycle();
                    }
                }
                // Only a bitmap created here is recycled; a BitmapDrawable's bitmap still belongs
                // to the caller's drawable.
                if (!(drw instanceof BitmapDrawable)) {
                    bitmap.recycle();
                }
            }
        }
        catch (Exception e) {
            Log.e("3c.ui.utils", "Failed to set icon to DB for " + name, e);
        }
    }
}
