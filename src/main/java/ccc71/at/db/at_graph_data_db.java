/*
 * Stores graph samples as integer pairs in the gfx table of the shared database and loads them
 * back as at_graph_data items. getHistory reads every row and tracks min and max in public fields.
 * It keeps only the newest max_values items. When the table holds more than twice that limit, it
 * rewrites the table through regulateHistory, which empties it with clearHistory and re-inserts
 * the kept items with addHistory.
 */
package ccc71.at.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import ccc71.at.at_data;

public class at_graph_data_db extends at_db {
	public static final String CREATE_TABLE_GFX = "create table gfx (val integer not null, val2 integer not null);";

	private static final String CREATE_TABLE_CONTENT = " (val integer not null, val2 integer not null);";

	private static final String TABLE_GFX = "gfx";
	private static final String KEY_VAL = "val";
	private static final String KEY_VAL2 = "val2";

	public int min;
	public int max;

	public at_graph_data_db(Context context) {
		super(context);
	}

	public ArrayList<at_graph_data> getHistory(int max_values, boolean has_val2) {
		try {
			Cursor c = getDB().query(TABLE_GFX, null, null, null, null, null, null);
			if (c != null) {
				int count = c.getCount();
				Log.v(at_data.TAG, "Loading " + count + " history records");
				ArrayList<at_graph_data> items = new ArrayList<at_graph_data>(count);
				// Starting at the opposite extremes lets the first value set both bounds; with no
				// rows they stay at MIN_VALUE and MAX_VALUE.
				max = Integer.MIN_VALUE;
				min = Integer.MAX_VALUE;
				if (c.moveToFirst()) {
					do {
						at_graph_data item = new at_graph_data();
						item.data1 = c.getInt(c.getColumnIndex(KEY_VAL));
						// When has_val2 is false, val2 is not read and plays no part in min or
						// max.
						if (has_val2) {
							item.data2 = c.getInt(c.getColumnIndex(KEY_VAL2));
							if (item.data2 > max) max = item.data2;
							if (item.data2 < min) min = item.data2;
						}
						if (item.data1 > max) max = item.data1;
						if (item.data1 < min) min = item.data1;
						items.add(item);
					} while (c.moveToNext());
				}
				c.close();
				// Drops items from the front, so the last rows returned are kept: 10 rows with
				// max_values 6 keeps the last 6. min and max were computed before trimming, so
				// they still cover dropped rows.
				while (items.size() > max_values) {
					items.remove(0);
				}

				// Compares the row count, not the trimmed size. With max_values 6, 13 rows trigger
				// a rewrite down to 6 rows, while 12 rows do not.
				if (count > max_values * 2)
					regulateHistory(items);
				return items;
			}
		} catch (Exception e) {
			Log.e(at_data.TAG, "Error loading graph history " + e.getMessage());
			// A failed load drops and recreates the table, losing all stored history.
			clearHistory();
		}
		Log.v(at_data.TAG, "at_notification - History loaded with min: " + min + " and max: " + max);
		return new ArrayList<at_graph_data>();
	}

	//Insert a value to the graphics db
	public void addHistory(int value1, int value2) {
		try {
			ContentValues vals = new ContentValues();
			vals.put(KEY_VAL, Integer.valueOf(value1));
			vals.put(KEY_VAL2, Integer.valueOf(value2));
			if (getDB().insert(TABLE_GFX, null, vals) == -1) {
				Log.w(at_data.TAG, "Failed inserting into graph history");
			}
		} catch (Exception e) {
			Log.e(at_data.TAG, "Cannot save graph history");
		}
	}

	//Rebuild the graphics table with a given set of values
	public void regulateHistory(ArrayList<at_graph_data> items) {
		try {
			clearHistory();
			for (at_graph_data item : items) {
				addHistory(item.data1, item.data2);
			}
		} catch (Exception e) {
			Log.e(at_data.TAG, "Error regulating graph history");
		}
	}

	public void clearHistory() {
		try {
			// Both statements share one try, so if the drop throws, the create is skipped.
			getDB().execSQL("DROP TABLE " + TABLE_GFX);
			getDB().execSQL(CREATE_TABLE_GFX);
			Log.v(at_data.TAG, "Cleared graph history");
		} catch (Exception e) {
			Log.e(at_data.TAG, "Error clearing graph history");
		}
	}
}
