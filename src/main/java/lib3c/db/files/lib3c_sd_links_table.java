package lib3c.db.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import lib3c.db.lib3c_db;

/**
 * SQL for SD Links array
 */
public class lib3c_sd_links_table extends lib3c_db
{
    /**
     *  The constant that defines the SD Links off-table database name
     */
    private               final String TABLE_SD_LINKS_OFF  = "sd_links";

    /**
     * Constant for SD Links path column
     */
    private               final String KEY_PATH           = "path";

    /**
     * Constant for SD Links linked destination column
     */
    private               final String KEY_DEST           = "destination";

    /**
     * SQL create statement
     */
    static final String DB_CREATE = "create table sd_links (path text primary key, destination text);";

    /**
     * Create a lib3c_db instance and open/close at will
     *
     * @param context an Android Context
     */
    public lib3c_sd_links_table(Context context)
    {
        super(context, new lib3c_files_db());
    }

    /**
     * Create a lib3c_db instance and open/close at will
     *
     * @param context an Android Context
     * @param db the already opened new SQLite DB
     */
    public lib3c_sd_links_table(Context context, SQLiteDatabase db)
    {
        super(context, db);
    }

    /**
     * Add a new SD Link entry
     *
     * @param path the original path
     * @param sd the linked SD Card (/storage/emulated/0/)
     */
    public void addSDLink(String path, String sd)
    {
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_PATH, path);
            values.put(KEY_DEST, sd);
            // A path already present makes insert return -1 without throwing, so its existing
            // destination is kept.
            getDB().insert(TABLE_SD_LINKS_OFF, null, values);
        } catch (Exception e) {
            Log.e(TAG, "Failed to add path " + path + " to " + sd);
        }
    }

    /**
     * Delete a SD Link entry
     *
     * @param path the original path
     */
    public void deleteSDLink(String path)
    {
        try {
            // Deleting a path that is not stored affects no rows and is not an error.
            getDB().delete(TABLE_SD_LINKS_OFF, KEY_PATH + " = ?", new String[] { path });
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete path " + path);
        }
    }

    /**
     * Get the number of SD Links
     *
     * @return the number of SD Links for mounting
     */
    public int getSDLinkCount()
    {
        int ret = 0;
        // Unlike the other methods, errors from the query are not caught here and reach the
        // caller.
        Cursor cursor = getDB().query(TABLE_SD_LINKS_OFF, null, null, null, null, null, null);
        if (cursor != null) {
            ret = cursor.getCount();
            cursor.close();
        }
        return ret;
    }

    /**
     * Load list of SD Links
     *
     * @return ArrayList of SD links for mounting
     */
    public ArrayList<String[]> getSDLinks()
    {
        // Sorted by path; each entry is {path, destination}.
        Cursor cursor = getDB().query(TABLE_SD_LINKS_OFF, null, null, null, null, null, KEY_PATH);
        ArrayList<String[]> links = new ArrayList<>();
        if (cursor != null) {
            // moveToFirst() is false for an empty result, so the loop body never reads a missing
            // row.
            if (cursor.moveToFirst()) do {
                links.add(new String[] { cursor.getString(cursor.getColumnIndex(KEY_PATH)), cursor.getString(cursor.getColumnIndex(KEY_DEST)) });
            } while (cursor.moveToNext());
            cursor.close();
        }
        return links;
    }
}
