/*
 * Creates and versions the local SQLite file that holds queued tracker rows, with one table whose
 * column names come from the TrackerDatabase constants. SQLiteOpenHelper calls onCreate when the
 * file has no schema yet, and calls onUpgrade when the stored version is below DATABASE_VERSION.
 * onUpgrade drops the table and recreates it, so queued rows are discarded instead of migrated.
 * SQL errors in either step are logged and not rethrown. In the table, urlid is an autoincrement
 * key, and sessionid and mode are declared not null.
 */
package com.mimeza.affleinapptracker.a;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mimeza.prefs.TrackerLogger;

public class Ad2cDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs, and that
	 * empties the tracker table.
	 */
	private static final int DATABASE_VERSION = 6;
	private static final String DATABASE_NAME = "Ad2cTracker.db";
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TrackerDatabase.TABLE_NAME + "(" + TrackerDatabase.URL_ID
			+ " integer primary key autoincrement, "
			+ TrackerDatabase.AD2C_ID + " text, "
			+ TrackerDatabase.SESSION_ID + " text not null,"
			+ TrackerDatabase.PAGE + " text,"
			+ TrackerDatabase.PAGE_DETAIL + " text,"
			+ TrackerDatabase.EVENT + " text,"
			+ TrackerDatabase.PUBLISHER + " text,"
			+ TrackerDatabase.UNIQUEVISITORCOOKIE + " text,"
			+ TrackerDatabase.FINGERPRINT + " text,"
			+ TrackerDatabase.OPERATOR + " text,"
			+ TrackerDatabase.NETWORKTYPE + " text,"
			+ TrackerDatabase.VERSION + " text,"
			+ TrackerDatabase.ODIN + " text,"
			+ TrackerDatabase.UDID + " text," 
			+ TrackerDatabase.TIMEIN + " text," 
			+ TrackerDatabase.PREV_TIMEIN + " text," 
			+ TrackerDatabase.TIMEOUT + " text," 
			+ TrackerDatabase.TIMESPENT + " text," 
			+ TrackerDatabase.MODE + " integer not null,"
			+ TrackerDatabase.SOURCE + " text,"
			+ TrackerDatabase.PEVENT + " text,"
			+ TrackerDatabase.PTID + " text,"
			+ TrackerDatabase.PQTY + " integer,"
			+ TrackerDatabase.PAMOUNT + " text,"
			+ TrackerDatabase.PCURRENCY + " text,"
			+ TrackerDatabase.PREV_PAGE + " text,"
			+ TrackerDatabase.SUB_ID + " text,"
			+ TrackerDatabase.EXTRA_PARAMS + " text"
			+ ");";
	public Ad2cDatabaseHelper(Context context) {
		// A null cursor factory means queries return the platform's default cursor type.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase database) {
		try {
			// Because sessionid and mode are declared not null, an insert that leaves either one
			// out fails at the SQLite level.
			database.execSQL(DATABASE_CREATE);
		} catch(SQLException e) {
			// The exception is logged and swallowed, so the helper still finishes opening and
			// records the new version even if the table was not created.
			TrackerLogger.log(3, "onCreate Exception: " + e.getMessage());
		}
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			TrackerLogger.log(1, Ad2cDatabaseHelper.class.getName()
					+ " => Upgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will destroy all old data");
			// IF EXISTS lets the drop succeed on a file where the earlier create had failed.
			db.execSQL("DROP TABLE IF EXISTS " + TrackerDatabase.TABLE_NAME);
			// Reusing onCreate makes an upgraded database get exactly the same schema as a fresh
			// install.
			onCreate(db);
		} catch(SQLException e) {
			TrackerLogger.log(3, "onUpgrade Exception: " + e.getMessage());
		}
	}
}
