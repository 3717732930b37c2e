/*
 * Describes the SQLite file "lib3c_visuals.db" at version 1, holding a bitmaps table of image
 * blobs keyed by name and a names table mapping a package to a name.
 */
package lib3c.ui.utils.db;

import android.database.sqlite.SQLiteDatabase;

import lib3c.db.ilib3c_db_helper;

public class lib3c_visuals_db implements ilib3c_db_helper
{
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("create table bitmaps (name text primary key not null, icon blob not null);");
        db.execSQL("create table names (package text primary key not null, name text not null);");
    }

    @Override
    public String getName()
    {
        return "lib3c_visuals.db";
    }

    @Override
    public int getVersion()
    {
        return 1;
    }

    /**
     * Nothing to migrate while getVersion stays at 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion)
    {
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
    }
}
