package lib3c.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The interface that database helpers must implement
 */
public interface ilib3c_db_helper
{
    /**
     * Get database name, for version checking
     *
     * @return the name of the database
     */
    String getName();

    /**
     * Get database version
     *
     * @return the version number of the database
     */
    int getVersion();

    /**
     * Called to create the database on onCreate, needs to create all tables and actual data
     *
     * @param db the database being created
     */
    void onCreate(SQLiteDatabase db);


    /**
     * Called on onUpgrade to upgrade from oldVersion to newVersion
     *
     * @param db the database being upgraded
     * @param oldVersion the current DB version
     * @param newVersion the version to upgrade to
     */
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Called on onOpen to finish implementation
     *
     * @param db the opened database
     */
    void onOpen(SQLiteDatabase db);
}
