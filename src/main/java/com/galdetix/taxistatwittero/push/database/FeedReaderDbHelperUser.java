/*
 * Keeps a local SQLite store of service messages and notifications and links booked services to
 * the device calendar. getInstance lazily creates one process-wide helper, and most static methods
 * share the static db field, opening it readable through that helper on first use. updateStatus,
 * updateID and updateCal use db without opening it, so a call such as exist or query_service must
 * have run first, while addCal, deleteCal and query_notif do nothing useful while db is null.
 * addCal builds a calendar event from a row's address and date fields. deleteCal later finds that
 * event again by rebuilding the same title, location and start/end times.
 */
package com.galdetix.taxistatwittero.push.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.galdetix.taxistatwittero.general.constante.StringsUtil;
import com.galdetix.taxistatwittero.push.database.FeedReaderContract.FeedEntry;

import java.sql.Date;
import java.util.TimeZone;

public class FeedReaderDbHelperUser extends SQLiteOpenHelper {
	// If you change the database schema, you must increment the database
	// version.
	public static final int DATABASE_VERSION = 2;
	public static final String DATABASE_NAME = "FeedReader.db";
	private static final String TEXT_TYPE = " TEXT";
    private static final String IMAGE_TYPE=" BLOB";
	private static final String COMMA_SEP = ",";
	/**
	 * Every column except _ID is TEXT, including ID, READ and AGENDA, so comparisons such as ID=?
	 * and AGENDA='1' are string comparisons.
	 */
	private static final String SQL_CREATE_ENTRIES =
			"CREATE TABLE " + FeedEntry.TABLE_NAME + " (" +
					FeedEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
					FeedEntry.COLUMN_NAME_NOMBRE + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_APELLIDO + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_DIRECCION + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_EDIFICIO + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_HORA + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_FECHA + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_ID + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_CODIGO + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_ESTADO + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_CIUDAD + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_MARCA + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_PLACA + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_TYPE + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_FOTO + TEXT_TYPE + COMMA_SEP +				
					FeedEntry.COLUMN_NAME_CREADO + TEXT_TYPE + COMMA_SEP +					
					FeedEntry.COLUMN_NAME_PROPINA + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_DESTINO + TEXT_TYPE + COMMA_SEP +
	
					FeedEntry.COLUMN_NAME_TAXI_ID + TEXT_TYPE + COMMA_SEP +					
					FeedEntry.COLUMN_NAME_AGENDA + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_READ + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_TELEFONO + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_TWITTER + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_CLIENTES_ID + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_DELIVERY_TIME + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_HASTWITTER + TEXT_TYPE +
					" )";
	
	
	private static final String SQL_DELETE_ENTRIES =
			"DROP TABLE IF EXISTS " + FeedEntry.TABLE_NAME;
	


	private static final String SQL_CREATE_ENTRIES_NOTIF =
			"CREATE TABLE " + FeedEntry.TABLE_NAME_NOTIF + " (" +
					FeedEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
					FeedEntry.COLUMN_NAME_ID + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_TAXI_ID+ TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_FECHA + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_TITULO + TEXT_TYPE + COMMA_SEP +
					FeedEntry.COLUMN_NAME_CONTENIDO + TEXT_TYPE + 
					" )";
	
	
	private static final String SQL_DELETE_ENTRIES_NOTIF =
			"DROP TABLE IF EXISTS " + FeedEntry.TABLE_NAME_NOTIF;
	
	/**
	 * getInstance creates this helper on first use and keeps the Context from that first call;
	 * later Contexts are ignored.
	 */
	private static FeedReaderDbHelperUser instance;
	public static FeedReaderDbHelperUser getInstance(Context p_oContext) {
          if (FeedReaderDbHelperUser.instance == null) FeedReaderDbHelperUser.instance =  new FeedReaderDbHelperUser(p_oContext);
        

        return FeedReaderDbHelperUser.instance;
    }
	
	/**
	 * The static methods share this one connection; once set it stays set for every later call.
	 */
	public static SQLiteDatabase db;
	public FeedReaderDbHelperUser(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file does not exist yet; it creates both
	 * tables.
	 */
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_ENTRIES);
		db.execSQL(SQL_CREATE_ENTRIES_NOTIF);
	}

	/**
	 * Runs for any upward version change regardless of oldVersion; NOTIF is dropped as well so
	 * that onCreate can recreate both tables without hitting an existing one.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Discard the data and start over
		db.execSQL(SQL_DELETE_ENTRIES);
		db.execSQL(SQL_DELETE_ENTRIES_NOTIF);
		onCreate(db);
	}

	/**
	 * Returns messages whose ESTADO is not 'Nuevo'; rows with NULL ESTADO are excluded too,
	 * because NULL != 'Nuevo' is not true in SQL. ID is TEXT, so the descending order is textual,
	 * e.g. '9' comes before '10'. The caller closes the cursor.
	 */
	public Cursor query_messages(){
		if(db==null){
			// These lazy-open paths pass a null Context, so they rely on getInstance having
			// already been called with a real one.
			FeedReaderDbHelperUser feedReaderDbHelper = FeedReaderDbHelperUser.getInstance(null);
			db=feedReaderDbHelper.getReadableDatabase();
		}
		Cursor c = db.rawQuery("SELECT * FROM MESSAGE WHERE ESTADO!='Nuevo' ORDER BY ID DESC",null);
		return c;
	}
	/**
	 * Returns a cursor over all rows with this ID, empty when there are none; the caller closes
	 * it.
	 */
	public static Cursor query_service(String id) {
		if(db==null){
			FeedReaderDbHelperUser feedReaderDbHelper = FeedReaderDbHelperUser.getInstance(null);
			db=feedReaderDbHelper.getReadableDatabase();
		}
		Cursor c = db.rawQuery("SELECT * FROM MESSAGE WHERE ID=?",new String[]{id});
		return c;
	}
	/**
	 * Sets ESTADO on every row carrying this ID and changes nothing when no row matches.
	 */
	public static void updateStatus(String status,String id){
		String query = "UPDATE MESSAGE SET ESTADO=? WHERE ID=?";
		Cursor c = db.rawQuery(query,new String[]{status,id});
		ContentValues values = new ContentValues();
		values.put(FeedEntry.COLUMN_NAME_ESTADO,status);
		db.update(FeedEntry.TABLE_NAME, values, "ID=?", new String[]{id});
		c.close();

	}
	
	/**
	 * exist opens db if needed, so the DELETE always runs on an open connection; an unknown ID is
	 * skipped.
	 */
	public static void deleteServ(String id) {
		if(exist(id)){
			String statement = "DELETE FROM MESSAGE WHERE ID=?";
			db.execSQL(statement, new Object[]{id});
		}
		
	}
	public Cursor query_notif(Context context){
		Cursor c=null;
		if (db!=null) c = db.rawQuery("SELECT * FROM NOTIF",null);
		return c;
	}
	/**
	 * True when at least one MESSAGE row has this ID; the cursor is closed before either result is
	 * returned.
	 */
	public static Boolean exist(String idServ){
		if(db==null){
			FeedReaderDbHelperUser feedReaderDbHelper = FeedReaderDbHelperUser.getInstance(null);
			db=feedReaderDbHelper.getReadableDatabase();
		}
		Cursor cursor = db.rawQuery("SELECT * FROM MESSAGE WHERE ID=?",new String[]{idServ});
		if (cursor!=null) {
			if (cursor.moveToFirst()){
				cursor.close();
				return true;
			}
			else{
				cursor.close();
				return false;
			}
		}
		else{
			cursor.close();
			return false;
		}
	}
	//Gets service status and returns
	public static String getStatus(String idServ){
		String status;
		if(db==null){
			FeedReaderDbHelperUser feedReaderDbHelper = FeedReaderDbHelperUser.getInstance(null);
			db=feedReaderDbHelper.getReadableDatabase();
		}
		if(exist(idServ)){
			Cursor cursor = db.rawQuery("SELECT * FROM MESSAGE WHERE ID=?",new String[]{idServ});
			if (cursor!=null) {
				if (cursor.moveToFirst()){
					int TypeIndex = cursor.getColumnIndexOrThrow(FeedEntry.COLUMN_NAME_ESTADO);
					status = cursor.getString(TypeIndex);
					Log.i("FeedReaderDbHelperUser","ESTADO "+status);
					cursor.close();
				}
				else{
					status="";
				}
			}
			else{
				status="";
			}
		}
		else{
			status="";
		}
		return status;
	}
	//Gets service type
	public static String getType(String idServ){
		String type;
		if(exist(idServ)){
			Cursor cursor = db.rawQuery("SELECT * FROM MESSAGE WHERE ID=?",new String[]{idServ});
			if (cursor!=null) {
				if (cursor.moveToFirst()){
					int TypeIndex = cursor.getColumnIndexOrThrow(FeedEntry.COLUMN_NAME_TYPE);
					type = cursor.getString(TypeIndex);
					cursor.close();
				}
				else{
					type="";
				}
			}
			else{
				type="";
			}
		}
		else{
			type="";
		}
		return type;
	}
	//Change IDS
	public void updateID(String idOld,String id){
		String query = "UPDATE MESSAGE SET ID=? WHERE ID=?";
		Cursor c = db.rawQuery(query,new String[]{id,idOld});
		ContentValues values = new ContentValues();
		values.put(FeedEntry.COLUMN_NAME_ID,id);
		db.update(FeedEntry.TABLE_NAME, values, "ID=?", new String[]{idOld});
		c.close();
		Log.i("UPDATE DB"," UPDATED DB NEW ID "+id+" old id "+idOld);
	}

	/**
	 * Sets AGENDA to '1', the flag getCal reads to tell that the service is already on the
	 * calendar.
	 */
	public static void updateCal(String id) {
		String query = "UPDATE MESSAGE SET AGENDA='1' WHERE ID=?";
		Cursor c = db.rawQuery(query,new String[]{id});
		ContentValues values = new ContentValues();
		values.put(FeedEntry.COLUMN_NAME_AGENDA,"1");
		db.update(FeedEntry.TABLE_NAME, values, "ID=?", new String[]{id});
		c.close();
	}
	/**
	 * Normalises AGENDA to '1' or '0': a missing row or any value other than '1' gives '0'.
	 */
	public static String getCal(String idServ) {
		String cal;
		if(db==null){
			FeedReaderDbHelperUser feedReaderDbHelper = FeedReaderDbHelperUser.getInstance(null);
			db=feedReaderDbHelper.getReadableDatabase();
		}
		if(exist(idServ)){
			Cursor cursor = db.rawQuery("SELECT * FROM MESSAGE WHERE ID=?",new String[]{idServ});
			if (cursor!=null) {
				if (cursor.moveToFirst()){
					int TypeIndex = cursor.getColumnIndexOrThrow(FeedEntry.COLUMN_NAME_AGENDA);
					cal = cursor.getString(TypeIndex);
					cursor.close();
					if (!cal.equals("1")){
						cal="0";
					}
				}
				else{
					cal="0";
				}
			}
			else{
				cal="0";
			}
		}
		else{
			cal="0";
		}
		return cal;
	}
	//CALENDAR
	//Add to Calendar
	public static String addCal(String idServ, Context context){
		String result = "";
		Uri CALENDAR_URI = calendarURI();
		if (db!=null){
			Cursor cursor = db.rawQuery("SELECT * FROM MESSAGE WHERE ID=?",new String[]{idServ});
				if (cursor!=null){
					if (cursor.moveToFirst()){
						int AddressIndex = cursor.getColumnIndexOrThrow(FeedEntry.COLUMN_NAME_DIRECCION);
						int EdificioIndex = cursor.getColumnIndexOrThrow(FeedEntry.COLUMN_NAME_EDIFICIO);
						int FechaIndex = cursor.getColumnIndexOrThrow(FeedEntry.COLUMN_NAME_FECHA);
						int HoraIndex = cursor.getColumnIndexOrThrow(FeedEntry.COLUMN_NAME_HORA);
						String Address = cursor.getString(AddressIndex)+". Barrio/Lugar: "+cursor.getString(EdificioIndex)+". Id: "+idServ;
						String Date = cursor.getString(FechaIndex);
						String Time = cursor.getString(HoraIndex);
						String DateComplete = Date+" "+Time;
						long longtDate = StringsUtil.myDateParser(DateComplete);
						// The event runs from 30 minutes before the booked time to one hour after:
						// for a booked time T, dtstart = T - 1 800 000 and dtend = T + 3 600 000
						// milliseconds.
						long longStartDate = longtDate-1800000L;
						long longEndDate = longtDate+3600000L;
						ContentValues l_event = new ContentValues();
						l_event.put("eventTimezone", TimeZone.getDefault().getID());
						l_event.put("calendar_id", 1);
						// deleteCal matches on this title and on the single-space description
						// below.
						l_event.put("title","Servicio Reservado");
						l_event.put("description", " ");
						// deleteCal rebuilds exactly this "Direccion: … Barrio/Lugar: … Id: …"
						// string to find the event, so the two formats must stay in step.
						l_event.put("eventLocation", "Direccion: "+Address);
						l_event.put("dtstart",longStartDate);
						l_event.put("dtend",longEndDate);
						l_event.put("allDay", 0);
						l_event.put("hasAlarm", 1);
						Uri l_uri = context.getContentResolver().insert(CALENDAR_URI, l_event);
						System.out.println("addEvent: Build.VERSION.SDK_INT < 14: " + l_uri);
						cursor.close();
						// AGENDA is marked only once the calendar has taken the event.
						if (l_uri != null) {
							updateCal(idServ);
							result = "success";
						}
					}
					else{
						cursor.close();
					}
				}
		}

		return result;
	}

	@SuppressLint("NewApi")
	public static Uri calendarURI() {
		Uri CALENDAR_URI;
		if (Integer.parseInt(Build.VERSION.SDK)>7 && Integer.parseInt(Build.VERSION.SDK)<=13){
			CALENDAR_URI = Uri.parse("content://com.android.calendar/events");
		}
		else {
			if (Integer.parseInt(Build.VERSION.SDK)>=14){
				CALENDAR_URI = CalendarContract.Events.CONTENT_URI;
			}
			else{
				CALENDAR_URI = Uri.parse("content://calendar/events");
			}
		}
		return CALENDAR_URI;
	}

	//Delete from calendar
	public static int deleteCal(Context context,String idServ){
		Uri CALENDAR_URI = calendarURI();
		Log.i("delete", "delete cal");
		String Address="";
		String Edificio="";
		long longStartDate=0;
		long longEndDate=0;
		int rows;
		if (db!=null){
			Cursor cursor;
			// '0' means all services: the MESSAGE query then only needs to return some row for the
			// calendar scan to run.
			if (idServ.equals("0")){
				cursor = db.rawQuery("SELECT * FROM MESSAGE ",null);
			}
			else{
				cursor = db.rawQuery("SELECT * FROM MESSAGE WHERE ID=?",new String[]{idServ});
			}

			if (cursor!=null){
				if (cursor.moveToFirst()){
					if (!idServ.equals("0")){
						int AddressIndex = cursor.getColumnIndexOrThrow(FeedEntry.COLUMN_NAME_DIRECCION);
						int FechaIndex = cursor.getColumnIndexOrThrow(FeedEntry.COLUMN_NAME_FECHA);
						int HoraIndex = cursor.getColumnIndexOrThrow(FeedEntry.COLUMN_NAME_HORA);
						int EdificioIndex = cursor.getColumnIndexOrThrow(FeedEntry.COLUMN_NAME_EDIFICIO);
						Address = cursor.getString(AddressIndex);
						Log.i("Direccion",Address);
						String Date1 = cursor.getString(FechaIndex);
						String Time = cursor.getString(HoraIndex);
						Edificio = cursor.getString(EdificioIndex);
						long longtDate = StringsUtil.myDateParser(Date1+" "+Time);
						// Uses the same offsets as addCal, so the recomputed times equal the
						// stored dtstart and dtend.
						longStartDate = longtDate - 1800000L;
						longEndDate = longtDate + 3600000L;
					}
					// Reads every event the calendar provider exposes and walks them in order,
					// checking each against the service.
					Cursor cursors = context.getContentResolver().query(CALENDAR_URI, new String[]{"_id", "title", "description", "dtstart", "dtend", "eventLocation"}, null, null, null);
					cursors.moveToFirst();
					String[] CalNames = new String[cursors.getCount()];
					int[] CalIds = new int[cursors.getCount()];
					for (int i = 0; i < CalNames.length; i++) {
						CalIds[i] = cursors.getInt(0);
						CalNames[i] = "Event " + (cursors.getInt(0)) + ": \nTitle: " + cursors.getString(1) + "\nDescription: " + cursors.getString(2) + "\nStart Date: " + new Date(cursors.getLong(3)) + "\nEnd Date : " + new Date(cursors.getLong(4)) + "\nLocation : " + cursors.getString(5);
						if ("Servicio Reservado".equals(cursors.getString(1))) {
							Log.i("Serv found", "Serv Found");
							if (idServ.equals("0")) {
								// Deletes by title alone, so one call removes every "Servicio
								// Reservado" event and the scan ends at the first hit.
								rows = context.getContentResolver().delete(CALENDAR_URI, "title=?", new String[]{(cursors.getString(1))});
								String txt = Integer.toString(rows) + " servicio(s) borrado del Calendario!";
								Toast toast = Toast.makeText(context, txt, Toast.LENGTH_LONG);
								toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
								toast.show();
								cursors.close(); cursor.close();
								return rows;
							} else {
								if (" ".equals(cursors.getString(2)) && ("Direccion: " + Address + ". Barrio/Lugar: " + Edificio + ". Id: " + idServ).equals(cursors.getString(5))) {
									Date mDate = new Date(cursors.getLong(3));
									Date nDate = new Date(cursors.getLong(4));
									long startTime = mDate.getTime();
									long endTime = nDate.getTime();
									// The text fields and the exact millisecond times must all
									// match. An event whose service date, time, address or
									// building changed after it was added is not found.
									if (startTime == longStartDate && endTime == longEndDate) {
										rows = context.getContentResolver().delete(CALENDAR_URI,
												"title=?" + " and " + "eventLocation=?" + " and " + "description=?" + " and " + "dtstart=?" + " and " + "dtend=?",
												new String[]{cursors.getString(1), cursors.getString(5), cursors.getString(2), String.valueOf(startTime), String.valueOf(endTime)});
										cursors.close(); cursor.close();
										return rows;
									}
								}
							}
						}
						cursors.moveToNext();
					}
					cursors.close();
				}
				cursor.close();
			}
		}
		return 0;
	}

}
