/*
 * Opens the app's SQLite database and creates its two tables on first use. credentials is keyed by
 * name, and registration is keyed by reg_key and holds an integer expiry. RegistrationDb reads and
 * writes the registration table through the package-visible table and column names.
 */
package telvezo.app.usbcamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: saved login credentials and registration times.
 */
public class DbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "usbcamera.db";
	private static final int DB_VERSION = 1;
	static final String TABLE_REGISTRATION = "registration";
	static final String COLUMN_KEY = "reg_key";
	static final String COLUMN_EXPIRE = "expire_time";

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet.
		db.execSQL("CREATE TABLE credentials (name TEXT PRIMARY KEY, password TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_REGISTRATION + " (" + COLUMN_KEY + " TEXT PRIMARY KEY, "
				+ COLUMN_EXPIRE + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Stores the login of the user, replacing an earlier one of the same name.
	 */
	public void saveCredentials(String name, String password) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("password", password);
		// With CONFLICT_REPLACE, an existing row of the same name is deleted before the new row is
		// inserted, so each name keeps one row.
		getWritableDatabase().insertWithOnConflict("credentials", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
