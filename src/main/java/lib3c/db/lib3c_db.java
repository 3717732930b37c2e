package lib3c.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

import lib3c.lib3c_2;
import lib3c.os.lib3c_thread;

/**
 * An interface to the database that caches the DB and uses the Helper to manage it
 */
public class lib3c_db
{
    /**
     * Log tag for loggable messages
     */
    public static final String TAG = "3c.db";
    /**
     * Lock to ensure no race conditions on DB opening/closing
     */
    protected static final Object lock = new Object();
    /**
     * Cached application Context
     */
    protected final Context context;
    /**
     * The helper to get the database from
     */
    protected ilib3c_db_helper helper;
    /**
     * The SQLiteOpenHelper instance that is used as our best way to access SQLite databases
     */
    private lib3c_db_helper DBHelper;
    /**
     * To know if we're opened and access to the data is free (opened native call) or not (closed)
     */
    protected boolean opened;
    /**
     * A record of opens/closes done. When this goes to 0, we'll close the DB
     */
    private final static HashMap<String, Integer> lock_counts = new HashMap<>();
    /**
     * The shared database interface
     */
    private final static HashMap<String, SQLiteDatabase> dbs = new HashMap<>();
    /**
     * Exception thrown on create, so we can complain if we're not closed when finalized (would mean
     * we leaked the application Context)
     */
    private Exception create_exception;

    /**
     * Initialize this instance, always call from derived classes to ensure resources are in place
     *
     * @param context an Android Context (will ensure it's the Application Context, not the Activity context)
     * @param helper your custom DB helper implementation for the DB manager to call back
     */
    public lib3c_db(Context context, ilib3c_db_helper helper)
    {
        this.context = context.getApplicationContext();
        this.helper = helper;

        // Records where this instance was built so finalize() can log it if close() was never
        // called.
        create_exception = new Exception("Process has leaked " + getClass().getName());
        synchronized (lock) {
            // Only the first instance for a database name opens it; later ones reuse the cached
            // SQLiteDatabase.
            if (getAndIncreaseLockCount() == 0) {
                // Open DB at first access
                openAll();
            }
            opened = true;
        }
    }

    /**
     * Initialize this instance, always call from derived classes to ensure resources are in place
     *
     * @param context an Android Context (will ensure it's the Application Context, not the Activity context)
     * @param db the already opened new SQLite DB
     */
    public lib3c_db(Context context, SQLiteDatabase db)
    {
        if (context != null)
            this.context = context.getApplicationContext();
        else
            this.context = null;

        // Use the already opened DB, the derived class could be accessing it during open
        synchronized (lock) {
            // helper is not set here, so currentKey() is null and this DB is stored under the null
            // key. opened stays false, so close() leaves that entry and its count alone.
            dbs.put(currentKey(), db);
            getAndIncreaseLockCount();
        }
    }

    @Override
    public void finalize() throws Throwable
    {
        super.finalize();
        // Ensure we've been cleaned up! If close was never called, we'll remain
        // opened and have a context leak
        if (create_exception != null || opened) {
            // Only instances from the helper constructor can reach this; the other constructor
            // sets neither field.
            Log.w(TAG, getClass().getName() + ".close() was never called to clean-up resources", create_exception);

            // Auto close, make sure we're not calling on a stopping thread
            new lib3c_thread() {
                @Override
                public void runThread()
                {
                    lib3c_db.this.close();
                }
            };
        }
    }

    /**
     * Close the DB, always call from derived classes to clean up resources
     */
    public void close()
    {
        // Close DB in last instance accessing it
        if (opened) {
            // Clearing opened first makes further close() calls no-ops, so each instance lowers
            // the count at most once.
            create_exception = null;
            opened = false;
            synchronized (lock) {
                // The last instance for this name closes the shared DB; dropping helper also makes
                // currentKey() null for this instance.
                if (reduceAndGetLockCount() == 0) {
                    SQLiteDatabase db = dbs.remove(currentKey());
                    if (db != null) {
                        db.close();
                    }
                    if (DBHelper != null) {
                        DBHelper.close();
                        DBHelper = null;
                        helper = null;
                    }
                }
            }
        }
    }

    /**
     * Get the database instance to work on
     *
     * @return an opened DB instance
     */
    public SQLiteDatabase getDB()
    {
        // A missing entry means the last user closed the DB or opening failed; it is then reopened
        // under the lock.
        SQLiteDatabase db = dbs.get(currentKey());
        if (db == null) {
            Log.e(TAG, "Error DB is NULL, lock_count = " + lock_counts.get(currentKey()), new Exception("DB is NULL or closed"));
            // NULL DB? MEGAFAIL! (re-open)
            synchronized (lock) {
                // Open DB at first access
                openAll();
            }
        }
        return dbs.get(currentKey());
    }

    /**
     * Open both in-memory and on-disk DBs
     */
    private void openAll()
    {
        if (DBHelper == null) {
            DBHelper = new lib3c_db_helper(context, helper);
        }

        // Always using writable DB so we have support for triggers, etc
        try {
            // Skips opening when another instance already cached a DB under this name.
            SQLiteDatabase db = dbs.get(currentKey());
            if (db == null) {
                db = DBHelper.getWritableDatabase();
                dbs.put(currentKey(), db);
                if (db.isReadOnly()) {
                    // Get read-only? Try to repair
                    Log.e(TAG, "DB is READ-ONLY, attempting to repair");
                    db.close();
                    // Make sure DB exists, is owned by caller
                    int uid = context.getApplicationInfo().uid;
                    String dir = context.getApplicationInfo().dataDir;
                    // Ownership and mode are set on the app's data directory, the parent of its
                    // databases folder, before retrying.
                    lib3c_2.chown(lib3c_2.haveRoot(), true, uid, uid, dir);
                    // And has full rwx access
                    lib3c_2.chmod(lib3c_2.haveRoot(), true, "755", dir);
                    // Try getting the DB again, after the fix
                    db = DBHelper.getWritableDatabase();
                    dbs.put(currentKey(), db);
                    if (db.isReadOnly()) {
                        Log.e(TAG, "Can't open WRITABLE DB");
                    }
                } else if (!db.isOpen()) {
                    Log.e(TAG, "DB is NOT actually opened, attempting again in 1 second");
                    dbs.remove(currentKey());
                    db.close();
                    SystemClock.sleep(500);
                    openAll();
                    return;
                }
                // Runs after the DB is cached, so helper code can already reach it through
                // getDB().
                helper.onOpen(db);
            }
        } catch (Exception e) {
            // Failures are only logged; dbs may then have no entry and getDB() returns null.
            Log.e(TAG, "Can't open DB", e);
        }
    }

    /**
     * Increase the open lock count (will not decrease, use reduceAndGetLockCount for that)
     *
     * @return the previous lock count
     */
    private int getAndIncreaseLockCount()
    {
        // A missing entry (-1) counts as 0: the first caller gets 0 and stores 1.
        int ret = Math.max(getLockCount(), 0);
        lock_counts.put(currentKey(), ret + 1);
        return ret;
    }

    /**
     * Get the open lock count (number of instances that think this DB is opened)
     *
     * @return the current lock count
     */
    protected int getLockCount()
    {
        Integer ret = lock_counts.get(currentKey());
        return ret == null ? -1 : ret;
    }

    /**
     * Reduce the open lock count (will not go down to below 0)
     *
     * @return the current lock count
     */
    private int reduceAndGetLockCount()
    {
        // Example: 2 becomes 1, and 1 becomes 0 and triggers the close; 0 and -1 are stored
        // unchanged, and -1 never triggers it.
        int ret = getLockCount();
        if (ret > 0) {
            --ret;
        }
        lock_counts.put(currentKey(), ret);
        return ret;
    }

    /**
     * Key for parsing the HashMaps according to the current helper name
     *
     * @return the current name or null if the helper is null
     */
    private String currentKey()
    {
        // Keys are database names, so every table class using the same helper name shares one
        // connection and count.
        return helper != null ? helper.getName() : null;
    }
}
