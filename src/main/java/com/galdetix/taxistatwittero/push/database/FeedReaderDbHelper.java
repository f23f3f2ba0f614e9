/*
 * Gives the driver's screens their service rows: listing cursors by state, counts, and single
 * fields of one service looked up by ID. It also makes state changes and deletions limited to one
 * TAXI_ID, and adds reservations to the calendar with a clash check. Every query runs on the
 * inherited static db, which the static methods use without checking, so getInstance must have run
 * first. Cursors returned by the public queries are open and the caller closes them; the private
 * helpers close their own.
 */
package com.galdetix.taxistatwittero.push.database;

import android.content.Context;
import android.database.Cursor;

import com.galdetix.taxistatwittero.general.constante.StringsUtil;
import com.galdetix.taxistatwittero.push.database.FeedReaderContract.FeedEntry;

/**
 * The driver's side of the same database: FeedReader.db with the MESSAGE and NOTIF tables of
 * FeedReaderDbHelperUser, whose static db handle it shares. getInstance opens that handle, so the
 * static methods below work after it has been called once.
 */
public class FeedReaderDbHelper extends FeedReaderDbHelperUser {

	/** ESTADO of a service the driver has accepted and not finished. */
	private static final String ACEPTADOS = " ESTADO IN ('ACEPTADO','EN CAMINO','LLEGO') ";

	/**
	 * Created once and kept for the process, so the context passed to any later getInstance call
	 * is ignored.
	 */
	private static FeedReaderDbHelper instance;

	public FeedReaderDbHelper(Context context) {
		super(context);
	}

	public static FeedReaderDbHelper getInstance(Context p_oContext) {
		if (FeedReaderDbHelper.instance == null) FeedReaderDbHelper.instance = new FeedReaderDbHelper(p_oContext);
		// db is opened here only when nothing has set it yet, so the handle may already come from
		// FeedReaderDbHelperUser.
		if (db == null) db = FeedReaderDbHelper.instance.getWritableDatabase();
		return FeedReaderDbHelper.instance;
	}

	/** owner "1": the driver's accepted services ("Mis servicios"); otherwise the pending ones. */
	public Cursor query_messages(String taxiId, String owner) {
		// Any owner other than "1" selects pending rows, and owner must not be null. The condition
		// strings carry their own surrounding spaces, which the concatenation relies on: "AND" + "
		// ESTADO='NUEVO' " + "ORDER" reads as valid SQL.
		String estado = owner.equals("1") ? ACEPTADOS : " ESTADO='NUEVO' ";
		return db.rawQuery("SELECT * FROM MESSAGE WHERE TAXI_ID=? AND" + estado + "ORDER BY _id DESC", new String[]{taxiId});
	}

	public Cursor query_notif(String taxiId) {
		return db.rawQuery("SELECT * FROM NOTIF ORDER BY _id DESC", null);
	}

	/** The driver's accepted immediate App services (HASTWITTER "0"), the ones NUM_INMEDIATA records. */
	private Cursor inmediatos(String taxiId) {
		// TYPE "1" or "true" marks a reservation, so NOT IN keeps the immediate services. A row
		// whose TYPE is NULL is left out as well, because NULL NOT IN (...) is not true in SQL.
		return db.rawQuery("SELECT ID FROM MESSAGE WHERE TAXI_ID=? AND" + ACEPTADOS + "AND TYPE NOT IN ('1','true') AND HASTWITTER='0'", new String[]{taxiId});
	}

	public int countInm(String taxiId) {
		Cursor c = inmediatos(taxiId);
		int count = c.getCount();
		c.close();
		return count;
	}

	public String getIdInm(String taxiId) {
		Cursor c = inmediatos(taxiId);
		// With no ORDER BY, SQLite decides which of several rows comes first. No row gives "".
		String id = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return id;
	}

	public boolean inDatabase(String id) {
		return exist(id);
	}

	/** The column's value in the service's row, "" when there is no such row. */
	private static String getField(String id, String column) {
		// column is concatenated into the SQL and only the FeedEntry names below are passed to it,
		// while id is bound. When several rows share the ID, the first one read is used.
		Cursor c = db.rawQuery("SELECT " + column + " FROM MESSAGE WHERE ID=?", new String[]{id});
		String value = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		// A NULL value and a missing row both come back as "", so callers cannot tell them apart.
		return value == null ? "" : value;
	}

	public static String getState(String id) {
		return getField(id, FeedEntry.COLUMN_NAME_ESTADO);
	}

	public static String getAddress(String id) {
		return getField(id, FeedEntry.COLUMN_NAME_DIRECCION);
	}

	/** "1" for a reservation, "0" for an immediate service. */
	public static String getTypeTemp(String id) {
		String type = getField(id, FeedEntry.COLUMN_NAME_TYPE);
		// For example, TYPE "true" gives "1", while "0", "false", NULL or no row at all give "0".
		return type.equals("1") || type.equals("true") ? "1" : "0";
	}

	/** "1" for one of the driver's accepted services, "0" for a pending one. */
	public static String getTypeOwner(String id) {
		// Any state other than NUEVO counts as accepted, including the "" of a missing row, so an
		// unknown id gives "1".
		return getState(id).equals("NUEVO") ? "0" : "1";
	}

	public static String hasTwitter(String id) {
		return getField(id, FeedEntry.COLUMN_NAME_HASTWITTER);
	}

	public static String getUsername(String id) {
		return getField(id, FeedEntry.COLUMN_NAME_TWITTER);
	}

	public static Cursor getData(String id, Context context) {
		return query_service(id);
	}

	public static void changeStatus(String id, String estado, String taxiId) {
		// Only a row of this taxi is touched; a wrong taxiId updates nothing and raises no error.
		db.execSQL("UPDATE MESSAGE SET ESTADO=? WHERE ID=? AND TAXI_ID=?", new Object[]{estado, id, taxiId});
	}

	public static void deleteService(String id, String taxiId) {
		db.execSQL("DELETE FROM MESSAGE WHERE ID=? AND TAXI_ID=?", new Object[]{id, taxiId});
	}

	public static void deleteAll(String taxiId) {
		// Removes this taxi's rows only, leaving those of other drivers.
		db.execSQL("DELETE FROM MESSAGE WHERE TAXI_ID=?", new Object[]{taxiId});
	}

	/**
	 * Puts the reservation into the calendar as addCal does. Returns 1 when added, 123 when added
	 * although another of the driver's accepted reservations falls in the same window (its event
	 * runs from 30 min before to 60 min after, so two clash when less than 90 min apart), 0 when
	 * it could not be added.
	 */
	public static int addEvent(String id, Context context) {
		// Opens the shared handle first, so addEvent works even when nothing else has opened db
		// yet.
		getInstance(context);
		boolean clash = false;
		// The subquery finds the driver from this service's own row, so no taxiId parameter is
		// needed. ID!=? keeps the row from clashing with itself.
		Cursor c = db.rawQuery("SELECT FECHA, HORA FROM MESSAGE WHERE ID!=? AND TYPE IN ('1','true') AND" + ACEPTADOS
				+ "AND TAXI_ID=(SELECT TAXI_ID FROM MESSAGE WHERE ID=?)", new String[]{id, id});
		try {
			// FECHA and HORA are joined with a space, the same form used for the other rows. A
			// RuntimeException anywhere up to and including addCal makes the result 0.
			long time = StringsUtil.myDateParser(getField(id, FeedEntry.COLUMN_NAME_FECHA) + " " + getField(id, FeedEntry.COLUMN_NAME_HORA));
			while (c.moveToNext()) {
				// 5400000 ms is 90 minutes. Reservations at 10:00 and 11:20 are 4800000 ms apart
				// and clash; at 10:00 and 11:30 they are exactly 5400000 apart and do not.
				clash |= Math.abs(StringsUtil.myDateParser(c.getString(0) + " " + c.getString(1)) - time) < 5400000L;
			}
			// A clash does not stop the insertion: the event is still added, and the clash only
			// turns the result 1 into 123.
			if (!addCal(id, context).equals("success")) return 0;
		} catch (RuntimeException e) {
			return 0;
		} finally {
			// finally closes the cursor on every path, including the early returns.
			c.close();
		}
		return clash ? 123 : 1;
	}
}
