package lib3c.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import lib3c.os.lib3c_android;

/**
 * The Database SQL Helper, takes care of using the internal callbacks of
 * SQLite to the Database helper interface.
 */
class lib3c_db_helper extends SQLiteOpenHelper
{
    /**
     * The database helper for callbacks
     */
    private final ilib3c_db_helper helper;

    /**
     * Our interface to the SQLite Database
     * @param context an Android Context, required for SQLite interface
     * @param helper the Helper for DB create and upgrade
     */
    lib3c_db_helper(Context context, ilib3c_db_helper helper)
    {
        // The helper name is the database file name and its version drives onCreate/onUpgrade;
        // null selects the default cursor factory.
        super(context.getApplicationContext(), helper.getName(), null, helper.getVersion());
        this.helper = helper;
    }

    /**
     * Create the DB directly from the table structure
     *
     * @param db the database we want
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Create errors are logged and rethrown, so SQLiteOpenHelper rolls back the
        // transaction and create runs again on the next open.
        try {
            // Call helper for creating the DB
            helper.onCreate(db);
        } catch (Exception e) {
            Log.e(lib3c_db.TAG, "Failed to create database", e);
            throw e;
        }
    }

    /**
     * Upgrade the DB through the helper
     *
     * @param db         the current open database
     * @param oldVersion the old version
     * @param newVersion the new version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(lib3c_db.TAG, "Upgrading database '" + getDatabaseName() + "' from version " + oldVersion + " to " + newVersion);
        try {
            helper.onUpgrade(db, oldVersion, newVersion);
        } catch (Exception e) {
            Log.e(lib3c_db.TAG, "Error upgrading database from version " + oldVersion + " to " + newVersion, e);
            lib3c_android.logThrowable(e);
            // Rethrowing rolls back the upgrade transaction and leaves the old version, so the
            // upgrade runs again on the next open.
            throw e;
        }
        Log.w(lib3c_db.TAG, "Done upgrading database '" + getDatabaseName() + "' from version " + oldVersion + " to " + newVersion);
    }

    /**
     * Downgrading databases is currently a no-op
     *
     * @param db         the database being downgraded
     * @param oldVersion the current DB version
     * @param newVersion the new DB version
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // We don't downgrade
    }
}
