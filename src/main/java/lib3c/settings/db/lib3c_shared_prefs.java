/*
 * Implements SharedPreferences on top of a SQLite table named shared_prefs with text columns key
 * and value. Every value is kept as a string in the in-memory all_prefs map, which all getters
 * read from. The constructor opens the database through the lib3c_db base class and loads every
 * row. If there are none, it imports the stock default preferences file through a lib3c_editor.
 * Writes go through lib3c_editor, which updates both the table and the map, and
 * onSharedPreferenceChanged lets another preferences store push its changes into this one.
 */
package lib3c.settings.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lib3c.db.ilib3c_db_helper;
import lib3c.db.lib3c_db;

/**
 * Main class for shared preferences, using SqlLite database for storage
 */
public class lib3c_shared_prefs extends lib3c_db implements SharedPreferences, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Package-private so lib3c_editor can update it after each write. Values are stored as strings
     * and parsed by the typed getters.
     */
    HashMap<String, String> all_prefs = new HashMap<String, String>();
    /**
     * Set by the helper's onCreate, so it is true once the database file has had to be created in
     * this process.
     */
    public static boolean first_time_creation;

    private static class at_db_helper implements ilib3c_db_helper {
        private final Context ctx;

        at_db_helper(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public String getName() {
            return "at_prefs.db";
        }

        @Override
        public int getVersion() {
            // Raising this above a stored version makes onUpgrade run; moving to version 2
            // triggers the boolean copy below.
            return 2;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            first_time_creation = true;
            Log.w("3c.settings", "First-time installation...");
            try {
                db.execSQL("create table shared_prefs (`key` text primary key, value text);");
            } catch (Exception e) {
                Log.e("3c.settings", "Failed to create database");
                return;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Databases created before version 2 copy every value equal to "true" or "false" into
            // the default SharedPreferences as real booleans. Other values are not copied.
            if (oldVersion < 2) {
                try {
                    // Get our shared preferences
                    Cursor cursor = db.query("shared_prefs", null, null, null, null, null, null);
                    if (cursor == null) return;
                    if (cursor.moveToFirst()) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                        do {
                            // Column 0 is key and column 1 is value, following the column order of
                            // the create statement, since the query selects all columns.
                            String key   = cursor.getString(0);
                            String value = cursor.getString(1);

                            // Copy boolean values to the stock shared preferences
                            if (value != null) {
                                if (value.equals("false")) {
                                    editor.putBoolean(key, false);
                                } else if (value.equals("true")) {
                                    editor.putBoolean(key, true);
                                }
                            }

                        } while (cursor.moveToNext());
                        editor.apply();
                    }
                    cursor.close();
                } catch (Exception e) {
                    Log.e("3c.settings", "Failed to get shared preferences", e);
                }
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
        }
    }

    public lib3c_shared_prefs(Context ctx) {
        super(ctx, new at_db_helper(ctx));
        reloadPrefs();
    }

    /**
     * Refreshes one key from the table. Only a found row changes the cache, so a missing row
     * leaves any cached value as it was.
     */
    private void reloadKey(final String k) {
        // reload this key from DB
        try {
            Cursor cursor = getDB().query("shared_prefs", null, "KEY = ?", new String[] { k }, null, null, null);
            if (cursor == null) return;
            if (cursor.moveToFirst()) {
                String v = cursor.getString(1);
                all_prefs.put(k, v);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("3c.settings", "Failed to update shared preferences KEY", e);
        }
    }

    /**
     * Adds every row to the cache without clearing it first, so keys that are cached but absent
     * from the table stay in place.
     */
    public void reloadPrefs() {
        // load all prefs from DB
        try {
            Cursor cursor = getDB().query("shared_prefs", null, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String k = cursor.getString(0);
                        String v = cursor.getString(1);
                        all_prefs.put(k, v);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("3c.settings", "Failed to get shared preferences", e);
        }
        Log.w("3c.settings", "Loaded " + all_prefs.size() + " shared preference settings");
        // An empty table triggers an import from the default preferences file, whose name is the
        // package name plus _preferences.
        if (all_prefs.size() == 0) {
            //Also, read the old preferences file if it exists.
            Map all_file_prefs = context.getSharedPreferences(context.getPackageName() + "_preferences",0).getAll();

            lib3c_editor sp = (lib3c_editor) edit();

            for(Object key : all_file_prefs.keySet())
                sp.internalPutString((String) key, all_file_prefs.get(key) == null ? null : String.valueOf(all_file_prefs.get(key)));

            sp.apply();

            Log.w("3c.settings", "Imported " + all_file_prefs.size() + " shared preference settings");
        }
    }

    @Override
    public Map<String, ?> getAll() {
        // Returns the cache map itself, not a copy, so callers see later changes.
        return all_prefs;
    }

    @Override
    public String getString(String k, String s) {
        return getString(k, s, false);
    }

    public String getString(String k, String s, boolean force) {
        // When force is set, this key is reread from the table before the cached lookup.
        if (force) {
            reloadKey(k);
        }
        String v = all_prefs.get(k);
        if (v == null)
            return s;
        else
            return v;
    }

    @Override
    public int getInt(String k, int i) {
        try {
            // A value that does not parse, such as "abc", falls back to the default i.
            String v = all_prefs.get(k);
            if (v == null)
                return i;
            else
                return Integer.parseInt(v);
        } catch (Exception e) {
            return i;
        }
    }

    @Override
    public long getLong(String k, long l) {
        try {
            String v = all_prefs.get(k);
            if (v == null) {
                Log.e("3c.settings", "Prefs " + k + " default " + l);
                return l;
            } else {
                Log.w("3c.settings", "Prefs " + k + " value " + v);
                return Long.parseLong(v);
            }
        } catch (Exception e) {
            Log.e("3c.settings", "Prefs " + k + " default " + l, e);
            return l;
        }
    }

    @Override
    public float getFloat(String k, float f) {
        try {
            String v = all_prefs.get(k);
            if (v == null)
                return f;
            else
                return Float.parseFloat(v);
        } catch (Exception e) {
            return f;
        }
    }

    @Override
    public boolean getBoolean(String k, boolean b) {
        try {
            // Boolean.parseBoolean does not throw: any stored text other than "true" in any letter
            // case gives false, not the default.
            String v = all_prefs.get(k);
            if (v == null)
                return b;
            else
                return Boolean.parseBoolean(v);
        } catch (Exception e) {
            return b;
        }
    }

    @Override
    public boolean contains(String k) {
        return all_prefs.containsKey(k);
    }

    @Override
    public Editor edit() {
        // Each call returns a new editor, but all editors share the static pending map in
        // lib3c_editor.
        return new lib3c_editor(this);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // unsupported
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // unsupported
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        Log.e("3c.settings", "Received changed shared preference " + key);
        // The value is read from the sending store and kept here in its toString form, so Boolean
        // true becomes "true". A missing value removes the key.
        Object o = prefs.getAll().get(key);
        lib3c_editor e = (lib3c_editor) this.edit();
        if (o == null)
            e.internalPutString(key, null);
        else
            e.internalPutString(key, o.toString());
        e.apply();
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return null;
    }
}
