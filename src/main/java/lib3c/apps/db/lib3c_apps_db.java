package lib3c.apps.db;

import android.database.sqlite.SQLiteDatabase;

import lib3c.db.ilib3c_db_helper;

/**
 * The implementation of DB creation, upgrade and opening for the package cache (names, icons,
 * backups and sizes tables of lib3c_package_table)
 */
public class lib3c_apps_db implements ilib3c_db_helper
{
    @Override
    public String getName()
    {
        return "lib3c_apps.db";
    }

    @Override
    public int getVersion()
    {
        // Raising this runs onUpgrade, which drops all four cache tables along with their content.
        return 1;
    }

    /**
     * This runs for a new file and after every upgrade, so all four tables match this version.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Create tables
        db.execSQL(lib3c_package_table.NAMES_DB_CREATE);
        db.execSQL(lib3c_package_table.ICONS_DB_CREATE);
        db.execSQL(lib3c_package_table.BACKUPS_DB_CREATE);
        db.execSQL(lib3c_package_table.SIZES_DB_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Cache tables only: drop and rebuild them, the content is read again from the packages
        db.execSQL("drop table IF EXISTS backups;");
        db.execSQL("drop table IF EXISTS names;");
        db.execSQL("drop table IF EXISTS icons;");
        db.execSQL("drop table IF EXISTS sizes;");
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
    }
}
