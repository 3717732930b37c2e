package lib3c.ui.utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import lib3c.db.lib3c_db;

public class lib3c_searches_table extends lib3c_db {
    private final String KEY_ID = "_id";
    private final String KEY_GROUP = "group_id";
    private final String KEY_SEARCH = "search_string";
    private final String TABLE_SEARCH_HISTORY = "search_history";

    /**
     * Constructor
     *
     * @param context a Context to create the database
     */
    public lib3c_searches_table(Context context) {
        super(context, new lib3c_searches_db());
    }

    /*
     * Open cursor onto history from the database by group & search string
     * @param group id of the group
     * @param partialSearch text the stored search strings must contain
     * @return a cursor, or null on failure
     */
    public Cursor getHistoryCursor(String group, String partialSearch) {
        try {
            Cursor cursor = getDB().query(TABLE_SEARCH_HISTORY, new String[] {KEY_ID, KEY_SEARCH},
                    KEY_GROUP + " = ? and " +
                            KEY_SEARCH + " like ?", new String[] { group, "%" + partialSearch + "%" }, null, null, KEY_ID + " DESC");
            Log.d("3c.ui.utils", "Loaded history cursor " + cursor + " for group " + group + " with " + cursor.getCount() + " strings");
            return cursor;
        } catch (Exception e) {
            Log.e("3c.ui.utils", "Can't load history for group " + group, e);
            return null;
        }
    }

    /*
     * Store passed partialSearchString to history table in database
     * @param group id
     * @param partialSearchString to be stored
     */
    public boolean storeSearchString(String group, String partialSearchString) {
        if (existSearchString(group, partialSearchString)) return false;
        // store search string into history
        ContentValues values = new ContentValues();
        values.put(KEY_GROUP, group);
        values.put(KEY_SEARCH, partialSearchString);
        try {
            getDB().insert(TABLE_SEARCH_HISTORY, null, values);
            Log.d("3c.ui.utils", "Insert " + partialSearchString + " into search history for " + group);
        } catch (Exception e) {
            Log.w("3c.ui.utils", "Failed to store search string " + group + " / " + partialSearchString, e);
        }
        return true;
    }

    void deleteSearchString(String group, String searchString) {
        try {
            getDB().delete(TABLE_SEARCH_HISTORY, KEY_GROUP + "=? and " +
                         KEY_SEARCH + "=?", new String[] { group, searchString });
        }
        catch (Exception e) {
            Log.d("3c.ui.utils", "Failed to delete search string " + group + " / " + searchString, e);
        }
    }

    /**
     * Exact match on group and string; returns false on any error as well.
     */
    boolean existSearchString(String group, String searchString) {
        Cursor c;
        try {
            c = getDB().query(TABLE_SEARCH_HISTORY, new String[] {KEY_ID, KEY_SEARCH},
                    KEY_GROUP + " = ? and " +
                            KEY_SEARCH + " = ?", new String[] { group, searchString }, null, null, null);
            if (c != null) {
                boolean exists = c.getCount() != 0;
                c.close();
                return exists;
            }
        } catch (Exception e) {
            Log.e("3c.ui.utils", "Can't check history for group " + group + " / " + searchString, e);
        }
        return false;
    }
}
