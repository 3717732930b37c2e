/*
 * Reference-counts one process-wide SQLite connection. Each constructor raises a shared count and
 * opens the helper and database on the first; close() lowers it and releases both at zero. All
 * instances share the static helper and database, guarded by one lock. Subclasses reach the
 * database through getDB().
 */
package ccc71.at.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ccc71.at.at_data;

public class at_db {
	private static final Object lock = new Object();
	private boolean opened;
	private static int lock_count = 0;
	private static at_db_helper DBHelper = null;
	private static SQLiteDatabase db = null;
	protected final Context context;
	private Exception create_exception;

	public at_db(Context ctx) {
		if (ctx != null)
			context = ctx.getApplicationContext();
		else
			context = null;

		synchronized(lock) {
			lock_count += 1;
			// Only the first live instance opens the database; later instances reuse the shared
			// one.
			if (lock_count == 1)
				openAll();
			opened = true;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	private void openAll() {
		DBHelper = new at_db_helper(context);
		try {
			db = DBHelper.getWritableDatabase();
			if (db.isReadOnly())
				Log.e(at_data.TAG, "DB is READ-ONLY");
			else if (!db.isOpen())
				Log.e(at_data.TAG, "DB is NOT actually opened");
		} catch (Exception e) {
			Log.e(at_data.TAG, "Can't open DB", e);
		}
	}

	public void close() {
		// The per-instance flag makes repeated close() calls on one object lower the count only
		// once.
		if (opened) {
			create_exception = null;
			opened = false;

			synchronized (lock) {
				lock_count -= 1;
				if (lock_count == 0) {
					if (db != null) {
						db.close();
						db = null;
					}
					if (DBHelper != null) {
						DBHelper.close();
						DBHelper = null;
					}
				} 
			}
		}
	}

	public SQLiteDatabase getDB() {
		if (db == null) {
			Log.e(at_data.TAG, "Error DB is NULL, lock_count=" + lock_count, new Exception("DB is NULL"));
			// Try to re-open DB
			synchronized (lock) {
				// Reopening leaves lock_count unchanged, so the close that brings it to zero still
				// releases this connection.
				openAll();
			}
		}
		return db;
	}
}
