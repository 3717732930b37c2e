/*
 * Maps package names to application labels through a static HashMap cache shared by all instances,
 * backed by a names table in the lib3c_visuals_db database. Every lookup first loads the whole
 * table once and then reads the cache. getName with an ApplicationInfo falls back to
 * lib3c_apps.getAppName on a miss and stores the result in both the cache and the table. close
 * drops the cache when the lock count is zero, so the next lookup reloads it.
 */
package lib3c.ui.utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;

import lib3c.apps.lib3c_apps;
import lib3c.db.lib3c_db;

public class lib3c_names_table extends lib3c_db {
    /**
     * Create table for names
     */
    static final String NAMES_DB_CREATE =
            "create table names (package text primary key not null, name text not null);";

    private static final String KEY_PKG_NAME = "package";
    private static final String KEY_NAME = "name";
    private static final String TABLE_NAMES = "names";

    private static HashMap<String, String> packageNames;

    /**
     * Constructor
     *
     * @param context a Context to create the database
     */
    public lib3c_names_table(Context context) {
        super(context, new lib3c_visuals_db());
    }

    @Override
    public void close() {
        super.close();
        if (getLockCount() == 0 && packageNames != null) {
            packageNames.clear();
            packageNames = null;
        }
    }

    /**
     * Cache-only lookup: an unknown package returns null, with no fallback and nothing stored.
     */
    public String getName(String package_name) {
        return getNameFromDB(package_name);
    }

    public String getName(ApplicationInfo info) {
        // A null info gives an empty string, not null.
        if (info == null) return "";

        String name = getNameFromDB(info.packageName);
        if (name == null) {
            name = lib3c_apps.getAppName(context, info);
            setNameToDB(info.packageName, name);
        }

        return name;
    }

    private String getNameFromDB(String package_name) {
        // Loads the cache first, so packageNames is non-null for the get below.
        getNamesFromDB();
        return packageNames.get(package_name);
    }

    /*
     * Load all package names from the DB into the cache, once
     */
    private synchronized void getNamesFromDB() {
        if (packageNames == null) {
            packageNames = new HashMap<>();
            try {
                Cursor cursor = getDB().query(TABLE_NAMES,
                        new String[] { KEY_PKG_NAME, KEY_NAME }, null, null, null, null, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        packageNames.put(cursor.getString(cursor.getColumnIndex(KEY_PKG_NAME)),
                                cursor.getString(cursor.getColumnIndex(KEY_NAME)));
                    }
                    cursor.close();
                }
            }
            catch (Exception e) {
                Log.e("3c.ui.utils", "Failed to get names from DB", e);
                // On failure the cache becomes an empty map, so later lookups miss without
                // retrying the query until close clears it.
                packageNames = new HashMap<>();
            }
        }
    }

    /*
     * Store a package name into the cache and the DB
     *
     * @param package_name the package
     *
     * @param name the application name
     */
    private void setNameToDB(String package_name, String name) {
        if (packageNames != null) {
            // An already cached package is neither overwritten nor inserted again, which keeps
            // insert from hitting the primary key.
            if (packageNames.containsKey(package_name)) return;

            packageNames.put(package_name, name);
        }

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_PKG_NAME, package_name);
            values.put(KEY_NAME, name);

            getDB().insert(TABLE_NAMES, null, values);
        }
        catch (Exception e) {
            Log.e("3c.ui.utils", "Failed to set name to DB", e);
        }
    }
}
