/*
 * Persists TrackerEvent rows in the tracker table through one process-wide instance. Each public
 * operation opens the writable database via Ad2cDatabaseHelper, runs a single insert, update,
 * delete or query, and closes the database in finally. openCount tracks nested opens so that the
 * helper is closed only when the count drops back to zero. updateTracker calls getTracker while
 * its own open is still active, so the inner close only decrements the count. Reads project the
 * columns array, and cursorToTracker maps values by position in that array. Failures are logged
 * and turned into a null result, an empty list or a no-op.
 */
package com.mimeza.affleinapptracker.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mimeza.prefs.TrackerLogger;

import java.util.ArrayList;

public class TrackerDatabase {
	// Database fields
	public static final String TABLE_NAME = "tracker";
	public static  final String URL_ID = "urlid";
	public static  final String AD2C_ID = "ad2cid";
	public static  final String SESSION_ID = "sessionid";
	public static final String PAGE = "page";
	public static final String PAGE_DETAIL = "page_detail";
	public static final String EVENT = "event";
	public static final String PUBLISHER = "publisher";
	public static final String SUB_ID = "subid";
	public static  final String UNIQUEVISITORCOOKIE = "uniquevisitorcookie";
	public static  final String FINGERPRINT = "fingerprint";
	public static  final String OPERATOR = "operator";
	public static  final String NETWORKTYPE = "networktype";
	public static  final String VERSION = "version";
	public static  final String ODIN = "odin";
	public static  final String UDID = "udid";
	public static  final String TIMEIN = "timein";
	public static  final String PREV_TIMEIN = "prevtimein";
	public static  final String MODE = "mode";
	public static  final String SOURCE = "source";
	public static  final String PEVENT = "pevent";
	public static  final String PTID = "ptid";
	public static  final String PQTY = "pqty";
	public static  final String PAMOUNT = "pamount";
	public static  final String PCURRENCY = "pcurrency";
	public static  final String TIMEOUT = "timeout";
	public static  final String TIMESPENT = "timespent";
	public static  final String PREV_PAGE = "prevpage";
	public static  final String EXTRA_PARAMS = "extraparams";
	/**
	 * This order, not the create-table order, fixes the cursor indices used in cursorToTracker.
	 * For example, timeout is index 23 here even though it follows prevtimein in the schema. A new
	 * column must be added both here and there at the matching position.
	 */
	private String[] columns = { URL_ID, AD2C_ID, SESSION_ID, PAGE, PAGE_DETAIL, EVENT, PUBLISHER, UNIQUEVISITORCOOKIE, FINGERPRINT, OPERATOR, NETWORKTYPE, VERSION, ODIN, UDID, TIMEIN, PREV_TIMEIN, MODE, SOURCE, PEVENT, PTID, PQTY, PAMOUNT, PCURRENCY, TIMEOUT, TIMESPENT, PREV_PAGE, SUB_ID, EXTRA_PARAMS};
	/**
	 * Created on the first getInstance call. Later calls ignore their context argument and return
	 * this same object.
	 */
	private static TrackerDatabase instance = null;
	private SQLiteDatabase database;
	private Ad2cDatabaseHelper dbHelper;
	/**
	 * Counts openDatabase calls not yet matched by closeDatabase. It is guarded by the
	 * synchronized open and close methods.
	 */
	private int openCount = 0;
	private TrackerDatabase(Context context) {
		try {
			// If helper creation throws, dbHelper stays null and every later open throws inside
			// the callers' try blocks, where it is logged.
			dbHelper = new Ad2cDatabaseHelper(context);
		} catch(Exception e) {
		}
	}
	public static TrackerDatabase getInstance(Context context) {
		try {
			if(instance == null) {
				instance = new TrackerDatabase(context);
			}
		} catch(Exception e) {
		}
		return instance;
	}
	private synchronized void openDatabase() {
		// The count is raised before the early return, so every call is matched by exactly one
		// closeDatabase, whether or not it actually reopened.
		openCount++;
		if(database != null && database.isOpen())
			return;
		// The first call creates or upgrades the file through onCreate or onUpgrade.
		database = dbHelper.getWritableDatabase();
	}
	private synchronized void closeDatabase() {
		try {
			// Clamping at zero absorbs a close that had no matching open, such as the early
			// null-tracker return in insertTracker.
			openCount = (openCount == 0) ? 0 : openCount - 1;
			// Closing the helper closes the shared database, and the next openDatabase reopens it.
			if(database != null && database.isOpen() && openCount == 0)
				dbHelper.close();
		} catch(Exception e) {
		}
	}
	//Database Operations
	//Store Item to Database
	public TrackerEvent insertTracker(TrackerEvent tracker) {
		TrackerEvent returnObj = null;
		Cursor cursor = null;
		try {
			// This returns before any open, but finally still calls closeDatabase, and the zero
			// clamp absorbs that call.
			if(tracker == null)
				return returnObj;

			// urlid is not put, so SQLite assigns the next autoincrement value.
			ContentValues values = new ContentValues();
			values.put(AD2C_ID, tracker.getAd2cId());
			values.put(SESSION_ID, tracker.getSessionId());
			values.put(PAGE, tracker.getPage());
			values.put(PAGE_DETAIL, tracker.getPageDetail());
			values.put(EVENT, tracker.getEvent());
			values.put(PUBLISHER, tracker.getPublisher());
			values.put(UNIQUEVISITORCOOKIE, tracker.getUniqueVisitorCookie());
			values.put(FINGERPRINT, tracker.getFingerprint());
			values.put(OPERATOR, tracker.getOperator());
			values.put(NETWORKTYPE, tracker.getNetworkType());
			values.put(VERSION, tracker.getVersion());
			values.put(ODIN, tracker.getOdin());
			values.put(UDID, tracker.getUdid());
			values.put(TIMEIN, tracker.getTimeIn());
			values.put(TIMEOUT, tracker.getTimeout());
			values.put(TIMESPENT, tracker.getTimeSpent());
			values.put(PREV_TIMEIN, tracker.getPrevTimeIn());
			values.put(MODE, tracker.getMode());
			values.put(SOURCE, tracker.getSource());

			//Adding optional values if available
			if(tracker.getPevent() != null)
				values.put(PEVENT, tracker.getPevent());
			// Null optional text values are left out, so those columns stay NULL. pqty is an int,
			// so it is always written, and 0 when unset.
			if(tracker.getPtid() != null)
				values.put(PTID, tracker.getPtid());
			values.put(PQTY, tracker.getPqty());
			if(tracker.getPamount() != null)
				values.put(PAMOUNT, tracker.getPamount());
			if(tracker.getPcurrency() != null)
				values.put(PCURRENCY, tracker.getPcurrency());
			if(tracker.getPrevPage() != null)
				values.put(PREV_PAGE, tracker.getPrevPage());
			if(tracker.getSubId() != null)
				values.put(SUB_ID, tracker.getSubId());
			// The JSON object is stored as its text form, and setExtraParams parses it back when
			// the row is read.
			if(tracker.getExtraParams() != null)
				values.put(EXTRA_PARAMS, tracker.getExtraParams().toString());

			this.openDatabase();
			long insertId = database.insert(TABLE_NAME, null, values);

			// SQLiteDatabase.insert returns -1 on failure, and the method then returns null.
			if(insertId < 0)
				return returnObj;

			//Log Message
			TrackerLogger.log(1, "added 1 tracker object in db.");
			// The new row is read back so the caller receives its stored values, including the
			// generated urlId.
			cursor = database.query(TABLE_NAME, columns, URL_ID + " = " + insertId, null, null, null, null);
			if(cursor!=null && cursor.moveToFirst()) {
				returnObj = cursorToTracker(cursor);
			}
		} catch (Exception e) {
			TrackerLogger.log(3, "putTrackerObject Exception: " + e.getMessage());
		} finally {
			if(cursor!=null)
				cursor.close();
			this.closeDatabase();
		}
		return returnObj;
	}
	/**
	 * A null tracker throws here, and the exception is logged as null. Unlike insertTracker,
	 * pevent, ptid, pamount and pcurrency are written even when null, which clears them. prevpage
	 * and extraparams keep their old values when null, and subid is never updated.
	 */
	public TrackerEvent updateTracker(TrackerEvent tracker) {
		TrackerEvent returnObj = null;
		try {
			ContentValues values = new ContentValues();
			values.put(AD2C_ID, tracker.getAd2cId());
			values.put(SESSION_ID, tracker.getSessionId());
			values.put(PAGE, tracker.getPage());
			values.put(PAGE_DETAIL, tracker.getPageDetail());
			values.put(EVENT, tracker.getEvent());
			values.put(PUBLISHER, tracker.getPublisher());
			values.put(UNIQUEVISITORCOOKIE, tracker.getUniqueVisitorCookie());
			values.put(FINGERPRINT, tracker.getFingerprint());
			values.put(OPERATOR, tracker.getOperator());
			values.put(NETWORKTYPE, tracker.getNetworkType());
			values.put(VERSION, tracker.getVersion());
			values.put(ODIN, tracker.getOdin());
			values.put(UDID, tracker.getUdid());
			values.put(TIMEIN, tracker.getTimeIn());
			values.put(TIMEOUT, tracker.getTimeout());
			values.put(TIMESPENT, tracker.getTimeSpent());
			values.put(PREV_TIMEIN, tracker.getPrevTimeIn());
			values.put(MODE, tracker.getMode());
			values.put(SOURCE, tracker.getSource());

			//Adding optional values if available
			values.put(PEVENT, tracker.getPevent());

			values.put(PTID, tracker.getPtid());
			values.put(PQTY, tracker.getPqty());
			values.put(PAMOUNT, tracker.getPamount());
			values.put(PCURRENCY, tracker.getPcurrency());
			if(tracker.getPrevPage() != null)
				values.put(PREV_PAGE, tracker.getPrevPage());
			if(tracker.getExtraParams() != null)
				values.put(EXTRA_PARAMS, tracker.getExtraParams().toString());

			this.openDatabase();
			// Rows are matched by urlId. If none match, nothing changes and the getTracker call
			// below returns null.
			database.update(TABLE_NAME, values, URL_ID + "='" + tracker.getUrlId() + "'", null);

			// The database is still open here, so openCount reaches 2 and getTracker's close only
			// brings it back to 1.
			returnObj = this.getTracker(tracker.getUrlId());
		} catch(Exception e) {
			TrackerLogger.log(3, "updateTrackerObject Exception: "+ e.getMessage());
		} finally {
			this.closeDatabase();
		}
		return returnObj;
	}

	// Delete particular data item
	public void deleteTracker(long itemId) {
		try {
			this.openDatabase();
			// Deleting an id with no row is not an error; zero rows are affected.
			database.delete(TABLE_NAME, URL_ID + " = " + itemId, null);
		} catch(Exception e) {
			TrackerLogger.log(3, "deleteItem Exception: " + e.getMessage());
		} finally {
			this.closeDatabase();
		}
	}

	//Get Item from Database
	public TrackerEvent getTracker(long urlId) {
		TrackerEvent returnObj = null;
		Cursor cursor = null;

		try {
			this.openDatabase();
			cursor = database.query(TABLE_NAME, columns, URL_ID + " = " + urlId, null, null, null, null);

			if(cursor != null && cursor.moveToFirst()) {
				returnObj = cursorToTracker(cursor);
			}
		} catch(Exception e) {
			TrackerLogger.log(3, "getTrackerObject Exception: " + e.getMessage());
		} finally {
			if(cursor!=null)
				cursor.close();
			this.closeDatabase();
		}
		return returnObj;
	}

	//Get All Item from Database
	public ArrayList getTrackers(Context context) {
		// Returns every row in whatever order SQLite yields, with no sorting. The list is empty
		// when the table is empty or a failure occurs.
		ArrayList returnObj = new ArrayList();
		Cursor cursor = null;

		try {
			this.openDatabase();
			cursor = database.query(TABLE_NAME, columns, null, null, null, null, null);
			// On an empty table moveToFirst returns false, and the finally block still closes the
			// cursor and the database.
			if(cursor== null || !cursor.moveToFirst()){
				return returnObj;
			}

			do {
				TrackerEvent tracker = cursorToTracker(cursor);
				// Rows that fail to map are skipped instead of added as null.
				if(tracker != null){
					returnObj.add(tracker);
				}
			} while (cursor.moveToNext());
		} catch (Exception e) {
			TrackerLogger.log(3, "getTrackerObjects Exception: " + e.getMessage());
		} finally {
			if(cursor!=null)
				cursor.close();
			this.closeDatabase();
		}
		return returnObj;
	}

	private TrackerEvent cursorToTracker(Cursor cursor) {
		// A cursor positioned before its first row has position -1.
		if (cursor == null || cursor.getPosition() < 0) {
			return null;
		}
		TrackerEvent tracker = null;
		try {
			tracker = new TrackerEvent();
			// Each index follows the columns array order, so index 0 is urlid and index 27 is
			// extraparams.
			tracker.setUrlId(cursor.getLong(0));
			tracker.setAd2cId(cursor.getString(1));
			tracker.setSessionId(cursor.getString(2));
			tracker.setPage(cursor.getString(3));
			tracker.setPageDetail(cursor.getString(4));
			tracker.setEvent(cursor.getString(5));
			tracker.setPublisher(cursor.getString(6));
			tracker.setUniqueVisitorCookie(cursor.getString(7));
			tracker.setFingerprint(cursor.getString(8));
			tracker.setOperator(cursor.getString(9));
			tracker.setNetworkType(cursor.getString(10));
			tracker.setVersion(cursor.getString(11));
			tracker.setOdin(cursor.getString(12));
			tracker.setUdid(cursor.getString(13));
			tracker.setTimeIn(cursor.getString(14));
			tracker.setPrevTimeIn(cursor.getString(15));
			// getInt on a NULL value yields 0, which applies to mode here and pqty at index 20.
			tracker.setMode(cursor.getInt(16));
			tracker.setSource(cursor.getString(17));
			tracker.setPevent(cursor.getString(18));
			tracker.setPtid(cursor.getString(19));
			tracker.setPqty(cursor.getInt(20));
			tracker.setPamount(cursor.getString(21));
			tracker.setPcurrency(cursor.getString(22));
			tracker.setTimeout(cursor.getString(23));
			tracker.setTimeSpent(cursor.getString(24));
			tracker.setPrevPage(cursor.getString(25));
			tracker.setSubId(cursor.getString(26));
			tracker.setExtraParams(cursor.getString(27));
		} catch (Exception e) {
			// A failure part-way through returns the partly filled event, not null.
			TrackerLogger.log(3, "cursorToItem Exception: "+ e.getMessage());
		}
		return tracker;
	}
}
