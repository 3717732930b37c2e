package lib3c.db.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.TreeMap;

import lib3c.db.lib3c_db;
import lib3c.files.data.lib3c_net_folder;
import lib3c.lib3c_strings;
import lib3c.lib3c_utils;

/**
 * The manager for the database Network Folders table
 */
public class lib3c_nets_table extends lib3c_db
{
    /**
     * Constant used as key in database for Network Folder name
     */
    private final String       KEY_NAME    = "name";
    /**
     * Constant used as key in database for Network type
     */
    private final String       KEY_TYPE      = "type";
    /**
     * Constant used as key in database for Network path
     */
    private final String       KEY_PATH      = "path";
    /**
     * Constant used as key in database for Network domain
     */
    private final String       KEY_DOMAIN    = "domain";
    /**
     * Constant used as key in database for Network username (when specific)
     */
    private final String       KEY_USER      = "user";
    /**
     * Constant used as key in database for Network password (when specific and not anonymous)
     */
    private final String       KEY_PWD       = "password";
    /**
     * Constant used as key in database for Network server
     */
    private final String       KEY_SERVER    = "server";
    /**
     * Constant used as key in database for Network port
     */
    private final String       KEY_PORT      = "port";
    /**
     * Private constant used as key in database for Network secure FTPS
     */
    private final String       KEY_SECURE    = "secure";
    /**
     * The constant that defines the Network Folders database name
     */
    static final  String       TABLE_NET_FOLDERS = "explorer_nets";
    /**
     * The SQL create statement
     */
    static final String DB_CREATE =
            "create table " + TABLE_NET_FOLDERS +
            " (name name primary key, type text, domain text, user text, password text, server text, path text, port int, secure int);";
    /**
     * Cached Network folders
     */
    private final TreeMap<String, lib3c_net_folder> nets = new TreeMap<>(lib3c_strings.stringComparator);

    /**
     * Create a lib3c_db instance and open/close at will
     *
     * @param context an Android Context
     */
    public lib3c_nets_table(Context context)
    {
        super(context, new lib3c_files_db());
    }

    /**
     * Create a lib3c_db instance and open/close at will
     *
     * @param context an Android Context
     * @param db the already opened new SQLite DB
     */
    public lib3c_nets_table(Context context, SQLiteDatabase db)
    {
        // Wraps a DB that is already open, such as the one passed to onUpgrade.
        super(context, db);
    }

    /**
     * Get list of stored Network Folder names
     *
     * @return array of names
     */
    public String[] getFolders()
    {
        // An empty cache means not loaded yet, so an empty table is re-read on every call.
        if (nets.size() == 0) {
            loadNetFolders();
        }
        return nets.keySet().toArray(new String[0]);
    }

    /**
     * Get Network Folder by name
     *
     * @param name the Network Folder name
     *
     * @return the Network Folder instance, or null if not found
     */
    public lib3c_net_folder getNetFolder(String name)
    {
        if (nets.size() == 0) {
            loadNetFolders();
        }
        return nets.get(name);
    }

    /**
     * Get list of stored Network Folders
     *
     * @return array of Network Folders
     */
    public lib3c_net_folder[] getNetFolders()
    {
        if (nets.size() == 0) {
            loadNetFolders();
        }
        return nets.values().toArray(new lib3c_net_folder[0]);
    }

    /**
     * Set a Network Folder to the DB and cache it
     *
     * @param name the name of the folder
     * @param folder the Network Folder to store
     */
    public void setNetFolder(String name, lib3c_net_folder folder)
    {
        // Insert new
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        // loadNetFolders() reads this text back with Type.valueOf(), falling back to SMB2 when it
        // matches no constant.
        values.put(KEY_TYPE, folder.type.toString());
        values.put(KEY_PATH, folder.path);
        values.put(KEY_DOMAIN, folder.domain);
        values.put(KEY_PWD, folder.password);
        values.put(KEY_USER, folder.user);
        values.put(KEY_SERVER, folder.server);
        values.put(KEY_PORT, folder.port);
        values.put(KEY_SECURE, folder.secure ? 1 : 0);
        try {
            // An existing name fails the insert (-1): update that row instead
            if (getDB().insert(TABLE_NET_FOLDERS, null, values) == -1) {
                getDB().update(TABLE_NET_FOLDERS, values, KEY_NAME + " = ?", new String[] { name });
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to store net folder", e);
            return;
        }
        // When the cache is empty it is reloaded from the table, which now includes this row,
        // instead of holding only this one entry.
        if (nets.size() == 0) {
            loadNetFolders();
        } else {
            nets.put(name, folder);
        }
    }

    /**
     * Delete a Network Folder from the database and remove from cache
     *
     * @param name the name of the Folder to handle
     */
    public void deleteFolder(String name)
    {
        try {
            getDB().delete(TABLE_NET_FOLDERS, "name=?", new String[] { name });
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete fav", e);
        }
        // An empty cache is reloaded, which already excludes the deleted row.
        if (nets.size() == 0) {
            loadNetFolders();
        } else {
            nets.remove(name);
        }
    }

    /**
     * Load all Network Folders from the database
     */
    private void loadNetFolders()
    {
        loadNetFolders(null);
    }

    /**
     * Load all Network Folders from database into a TreeMap for fast and sorted access
     *
     * @param backup_table the old table to load from, or null for the current table
     */
    void loadNetFolders(String backup_table)
    {
        // Load Network Folders
        Cursor cursor = null;
        try {
            // backup_table names a pre-version-14 table during onUpgrade; null reads the current
            // one.
            cursor = getDB().query(backup_table == null ? TABLE_NET_FOLDERS : backup_table, null, null, null, null, null, null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load net folders", e);
        }
        if (cursor != null) {
            cursor.moveToFirst();
            int numRows = cursor.getCount();
            // Empty local cache
            nets.clear();
            for (int i = 0; i < numRows; ++i) {
                lib3c_net_folder net = new lib3c_net_folder();
                // Columns are looked up by name because old and current tables differ in layout.
                net.name = cursor.getString(cursor.getColumnIndex(KEY_NAME));

                // Old tables store the type as a number
                String type = cursor.getString(cursor.getColumnIndex(KEY_TYPE));
                // Old tables store the type as a number; text that does not parse falls back to -1
                // and, like unknown numbers, leaves net.type as created.
                if (backup_table != null) {
                    switch (lib3c_utils.safeIntParser(type, -1)) {
                        case 0: // SMB
                            net.type = lib3c_net_folder.Type.SMB;
                            break;
                        case 1: // FTP
                            net.type = lib3c_net_folder.Type.FTP;
                            break;
                        case 2:
                            net.type = lib3c_net_folder.Type.SMB2;
                            break;
                        // FTPS has no type of its own; it maps to FTP with secure set.
                        case 3: // FTPS
                            net.type = lib3c_net_folder.Type.FTP;
                            net.secure = true;
                            break;
                        case 4: // WEB
                            net.type = lib3c_net_folder.Type.WEB;
                            break;
                        default:
                            break;
                    }
                } else {
                    try {
                        net.type = lib3c_net_folder.Type.valueOf(type);
                    } catch (IllegalArgumentException e) {
                        // Text that matches no constant becomes SMB2.
                        net.type = lib3c_net_folder.Type.SMB2; // Default
                    }
                }

                // Misc
                net.domain = cursor.getString(cursor.getColumnIndex(KEY_DOMAIN));
                net.user = cursor.getString(cursor.getColumnIndex(KEY_USER));
                net.password = cursor.getString(cursor.getColumnIndex(KEY_PWD));

                // Server, port and security (kept from the type when the column is missing)
                net.server = cursor.getString(cursor.getColumnIndex(KEY_SERVER));
                int idx = cursor.getColumnIndex(KEY_SECURE);
                // Example: a table without a secure column keeps the value set by the type mapping;
                // a present column is secure only when it holds 1.
                net.secure = (idx == -1 ? net.secure : cursor.getInt(idx) == 1);
                idx = cursor.getColumnIndex(KEY_PORT);
                // Tables without a port column get an empty port.
                net.port = ((idx != -1) ? cursor.getString(idx) : "");

                // Path
                net.path = cursor.getString(cursor.getColumnIndex(KEY_PATH));

                // Add to cache
                nets.put(net.name, net);

                // Done, next row
                cursor.moveToNext();
            }
            cursor.close();
        }
    }
}
