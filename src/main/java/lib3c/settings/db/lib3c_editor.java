/*
 * Implements a SharedPreferences editor that writes string values into the shared_prefs SQLite
 * table owned by lib3c_shared_prefs and mirrors them in that object's all_prefs cache. Every put
 * turns its value into a string and passes it to internalPutString. On the main thread the value
 * goes into the cache and into a static pending map shared by all editors. On other threads it is
 * written to the database at once. commit drains the pending map into the database, and apply runs
 * commit on a background task when it is called from the main thread.
 */
package lib3c.settings.db;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lib3c.os.lib3c_task;

public class lib3c_editor implements SharedPreferences.Editor {
    private final String TABLE_SETTINGS = "shared_prefs";
    /**
     * Holds writes queued from the main thread. It is static, so every editor instance adds to and
     * drains the same map.
     */
    private static final ConcurrentHashMap<String, String> new_prefs = new ConcurrentHashMap<String, String>();
    private final lib3c_shared_prefs shared_prefs;

    lib3c_editor(lib3c_shared_prefs prefs) {
        this.shared_prefs = prefs;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        internalPutString(key, value);
        return this;
    }

    void internalPutString(String key, String value) {
        if (shared_prefs.getDB() == null || key == null) {
            return;
        }
        if (value == null) {
            // Remove this shared preference
            remove(key);
            return;
        }
        // Don't save if value is the same
        String current = shared_prefs.all_prefs.get(key);
        // Skips work when the cached value is unchanged. For example, putInt(k, 5) when the cache
        // already holds "5" does not touch the database.
        if (current == value) return;
        if (current != null && current.equals(value)) return;
        // On main thread, cache in memory and queue the write; otherwise write now
        if (Looper.getMainLooper() != null && Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // Caching now lets reads on the main thread see the value at once; the row itself is
            // written later by commit.
            new_prefs.put(key, value);
            shared_prefs.all_prefs.put(key, value);
        } else {
            saveString(key, value);
        }
    }

    private void saveString(String key, String value) {
        saveString(key, value, 5);
    }

    /**
     * Writes one row, and updates the cache only when a row was affected. A key already in the
     * cache tries update first and falls back to insert. This covers main-thread puts, whose key
     * reaches the cache before its row exists. An unknown key tries replace and falls back to
     * update. Any exception causes a retry after 100 ms, so the default of 5 retries allows six
     * attempts and about half a second of sleeping before giving up.
     */
    private void saveString(String key, String value, int retries) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        try {
            int count;
            if (shared_prefs.contains(key)) {
                count = shared_prefs.getDB().update(TABLE_SETTINGS, values, "key = ?", new String[] { key });
                if (count == 0)
                    count = shared_prefs.getDB().insert(TABLE_SETTINGS, null, values) == -1L ? 0 : 1;
            } else {
                // replace allows us to write if there was an earlier insert error
                count = shared_prefs.getDB().replace(TABLE_SETTINGS, null, values) == -1L ? 0 : 1;
                if (count == 0)
                    count = shared_prefs.getDB().update(TABLE_SETTINGS, values, "key = ?", new String[] { key });
            }

            if (count >= 1) {
                shared_prefs.all_prefs.put(key, value);
            } else {
                Log.e("3c.settings", "Failed to save shared preference " + key + " = " + value);
            }
        } catch (Exception e) {
            if (retries > 0) {
                SystemClock.sleep(100);
                saveString(key, value, retries - 1);
            }
            return;
        }
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        internalPutString(key, String.valueOf(value));
        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        internalPutString(key, String.valueOf(value));
        return this;
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        internalPutString(key, String.valueOf(value));
        return this;
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        internalPutString(key, String.valueOf(value));
        return this;
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        if (shared_prefs.getDB() != null) {
            int ret = shared_prefs.getDB().delete(TABLE_SETTINGS, "key = ?", new String[] { key });
            if (ret >= 1) {
                Log.v("3c.settings", "Removed key " + key);
            }
            shared_prefs.all_prefs.remove(key);
            // Removing the key from the pending map too keeps a later commit from writing the
            // removed key back.
            new_prefs.remove(key);
        }
        return this;
    }

    @Override
    public SharedPreferences.Editor clear() {
        if (shared_prefs.getDB() != null) {
            shared_prefs.getDB().delete(TABLE_SETTINGS, null, null);
            shared_prefs.all_prefs.clear();
            new_prefs.clear();
        }
        return this;
    }

    @Override
    public boolean commit() {
        // Copying and then clearing the shared pending map lets the loop below write without
        // iterating the live map.
        final HashMap<String, String> current = new HashMap<String, String>(new_prefs);
        new_prefs.clear();
        // Having nothing pending counts as success.
        if (current.size() == 0) {
            return true;
        }
        boolean ok = true;
        if (shared_prefs.getDB() != null) {
            Log.w("3c.settings", "Commiting " + current.size() + " shared preferences");

            for (String key : current.keySet()) {
                String value = current.get(key);
                // Each key is saved with its own retries. A failed save is only logged; the result
                // is false only when there is no database.
                saveString(key, value);
            }
            current.clear();
        } else {
            Log.e("3c.settings", "Could not commit " + current.size() + " shared preferences");
            ok = false;
        }
        return ok;
    }

    @Override
    public void apply() {
        // From the main thread, the database work moves to a parallel background task. Elsewhere
        // commit runs inline, so apply blocks until the rows are written.
        if (Looper.getMainLooper() != null && Looper.getMainLooper().getThread() == Thread.currentThread()) {
            new lib3c_task<Void, Void, Void>(-1) {
                @Override
                protected Void doInBackground(Void... params) {
                    commit();
                    return null;
                }

                @Override
                protected void onPostExecute(Void nothing) {}

            }.executeParallel();
        } else {
            commit();
        }
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        return this;
    }
}
