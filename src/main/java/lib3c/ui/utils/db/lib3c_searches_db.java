/*
 * Describes the lib3c_searches.db database at version 1; onCreate creates search_history with an
 * autoincrement _id, a group_id and a search_string column, while onOpen and onUpgrade leave the
 * database unchanged.
 */
package lib3c.ui.utils.db;

import android.database.sqlite.SQLiteDatabase;

import lib3c.db.ilib3c_db_helper;

public class lib3c_searches_db implements ilib3c_db_helper {

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table search_history (_id integer primary key autoincrement, group_id text, search_string text);");
    }

    @Override
    public void onOpen(@SuppressWarnings("NullableProblems") SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public String getName() {
        return "lib3c_searches.db";
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
