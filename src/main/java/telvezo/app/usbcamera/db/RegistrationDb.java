/*
 * Stores and looks up the expiry time of a registration key in DbHelper's registration table, one
 * row per key, opening the database on each call.
 */
package telvezo.app.usbcamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps the expiry time stored for a registration key.
 */
public class RegistrationDb {
	private final DbHelper helper;

	public RegistrationDb(Context context) {
		helper = new DbHelper(context);
	}

	/**
	 * Stores the time for the key, replacing an earlier one; false if it could not be stored.
	 */
	public boolean insert(String key, long time) {
		ContentValues values = new ContentValues();
		values.put(DbHelper.COLUMN_KEY, key);
		values.put(DbHelper.COLUMN_EXPIRE, time);
		// insertWithOnConflict returns -1 on failure; with REPLACE, a row for an existing key is
		// replaced rather than duplicated.
		return helper.getWritableDatabase().insertWithOnConflict(DbHelper.TABLE_REGISTRATION, null, values,
				SQLiteDatabase.CONFLICT_REPLACE) != -1;
	}

	/**
	 * The time stored for the key, or 0 when none is.
	 */
	public long getExpireTime(String key) {
		// Passes the key as a selection argument, so quotes in it need no escaping.
		Cursor c = helper.getReadableDatabase().query(DbHelper.TABLE_REGISTRATION, new String[] {DbHelper.COLUMN_EXPIRE},
				DbHelper.COLUMN_KEY + " = ?", new String[] {key}, null, null, null);
		try {
			// Returns at most one row, since the key is the primary key; 0 also comes back for a
			// key stored with time 0.
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			// Closes the cursor in finally, so it is freed even if reading throws.
			c.close();
		}
	}
}
