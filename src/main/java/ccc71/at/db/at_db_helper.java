package ccc71.at.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the icon pack database, whose only table gfx keeps the graph history.
 */
public class at_db_helper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "at_icons.db";
	private static final int DATABASE_VERSION = 1;

	public at_db_helper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(at_graph_data_db.CREATE_TABLE_GFX);
	}

	/**
	 * Raising DATABASE_VERSION runs this with the existing gfx table and rows left exactly as they
	 * are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
