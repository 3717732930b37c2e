package lib3c.db.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import lib3c.db.lib3c_db;
import lib3c.files.utils.lib3c_mount_info;
import lib3c.lib3c_2;
import lib3c.lib3c_strings;

/**
 * The manager for the database Favorites table
 */
public class lib3c_favs_table extends lib3c_db
{
    /**
     * Constant used as key in database for Favorites name
     */
    private       final String        KEY_NAME        = "name";
    /**
     * Constant used as key in database for Favorites directory
     */
    private       final String        KEY_PATH        = "path";
    /**
     * The constant that defines the Favorites database name
     */
    private       final String        TABLE_FAVS      = "explorer_favs";
    /**
     * SQL create statement
     */
    static final String DB_CREATE = "create table explorer_favs (name text primary key, path text);";
    /**
     * Cached favorites
     */
    private final    TreeMap<String, String> favs            = new TreeMap<>(lib3c_strings.stringComparator);

    /**
     * Create a lib3c_db instance and open/close at will
     *
     * @param context an Android Context
     */
    public lib3c_favs_table(Context context)
    {
        // The table classes in this package all use a lib3c_files_db helper, so they share one
        // connection to lib3c_files.db.
        super(context, new lib3c_files_db());
    }

    /**
     * Create a lib3c_db instance and open/close at will
     *
     * @param context an Android Context
     * @param db the already opened new SQLite DB
     */
    public lib3c_favs_table(Context context, SQLiteDatabase db)
    {
        super(context, db);
    }

    @Override
    public void finalize() throws Throwable
    {
        super.finalize();
        // Clear cache at unload time
        favs.clear();
    }

    /**
     * Get a favorite path
     *
     * @param name the name of the Favorite
     * @return the full path saved to it
     */
    public String getFav(String name)
    {
        // An empty cache means not loaded yet; an empty table is therefore re-read on each call,
        // and loadFavs() seeds defaults.
        if (favs.size() == 0) {
            loadFavs();
        }
        return favs.get(name);
    }

    /**
     * Get a list of available Favorites
     *
     * @return array of Favorites names
     */
    public String[] getFavs()
    {
        if (favs.size() == 0) {
            loadFavs();
        }
        return favs.keySet().toArray(new String[0]);
    }

    /**
     * Get array of paths for matching favs
     *
     * @return array of full path saved to Favorites
     */
    public String[] getPaths()
    {
        if (favs.size() == 0) {
            loadFavs();
        }
        return favs.values().toArray(new String[0]);
    }

    /**
     * Set or create a new Favorite with this name->path
     *
     * @param name the name of the Favorite
     * @param path the full path to the Favorite
     */
    public void setFav(String name, String path)
    {
        if (favs.size() == 0) {
            loadFavs();
        }
        internalSetFav(name, path);
    }

    /**
     * Internally create or set a new Favorite to this name->path
     *
     * @param name the new Favorite custom name
     * @param path the full path to the directory
     */
    private void internalSetFav(String name, String path)
    {
        // Initial values
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_PATH, path);

        // Insert into database
        try {
            // Names already cached go straight to update; others try insert and fall back to
            // update when insert returns -1, as on a primary key conflict.
            if (favs.containsKey(name) || getDB().insert(TABLE_FAVS, null, values) == -1) {
                // If insert failed, try to update and see if that works
                getDB().update(TABLE_FAVS, values, KEY_NAME + " = ?", new String[] { name });
            }
        } catch (Exception e) {
            // Only logged; the cache is still updated below.
            Log.w(TAG, "Failed to store fav", e);
        }

        // Add to local map
        favs.put(name, path);
    }

    /**
     * Delete a Favorite from database
     *
     * @param name the name of the Favorite
     */
    public void deleteFav(String name)
    {
        try {
            Log.w(TAG, "Deleting fav " + name);
            getDB().delete(TABLE_FAVS, "name=?", new String[] { name });
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete fav", e);
        }
        // Reloading after the delete keeps the cache in step with the table; if that empties it,
        // defaults are seeded again.
        if (favs.size() == 0) {
            loadFavs();
        }
        favs.remove(name);
    }

    /**
     * Load all Favorites from the database
     */
    private void loadFavs()
    {
        // Now the Favorites
        Cursor cursor = null;
        try {
            cursor = getDB().query(TABLE_FAVS, null, null, null, null, null, null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load favs", e);
        }
        if (cursor != null) {
            // Columns are read by position, relying on the create order name, path.
            cursor.moveToFirst();
            int numRows = cursor.getCount();
            // Empty local cache
            favs.clear();
            for (int i = 0; i < numRows; ++i) {
                // Add to cache
                favs.put(cursor.getString(0), cursor.getString(1));
                cursor.moveToNext();
            }
            cursor.close();
        }

        // Add default Internal Memory Favorites
        if (favs.size() == 0) {
            // Defaults are added only when the table has no rows, and are written to the database,
            // not just the cache.
            if (lib3c_2.root_available) {
                internalSetFav("Root", "/");
            } else {
                internalSetFav("System", "/system");
                internalSetFav("Vendor", "/vendor");
            }

            // Now actual detected SD Cards
            lib3c_sd_links_table table = new lib3c_sd_links_table(context);
            // A separate table instance on the same database name only bumps the shared count, so
            // closing it leaves this connection open.
            ArrayList<String[]> links = table.getSDLinks();
            table.close();

            // Build a cache from links
            int numRows = links.size();
            ArrayList<String> linked = new ArrayList<>();
            for (int i = 0; i < numRows; ++i) {
                // Index 0 is the link path; index 1 is its destination.
                linked.add(links.get(i)[0]);
            }

            // Add SD mount points that aren't linked paths
            lib3c_mount_info mount_info = new lib3c_mount_info(context);
            String[] sd_array = mount_info.getSDMountPoints();
            for (String sd_file : sd_array) {
                // Skip linked paths to avoid duplication
                File file = new File(sd_file);
                if (linked.contains(file.getPath())) {
                    continue;
                }

                // SD Card?
                String name = "SD:" + file.getName();
                // Example: /storage/1234-ABCD becomes "SD:1234-ABCD"; skipped when that name or
                // path is already a favorite.
                if (!favs.containsKey(name) && !favs.containsValue(file.getPath())) {
                    internalSetFav(name, file.getPath());
                }
            }
        }
    }
}
