// Stand-in for the device's calendar provider (content://com.android.calendar), which is the
// Android host's part and not in Robolectric: one table of events, kept in memory, with insert,
// query and delete as the app uses them. Tests and the start register it for the authority.
package com.galdetix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class Calendario extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
				+ " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER, hasAlarm INTEGER)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The uri is ignored throughout, so an item uri such as events/5 doesn't narrow query,
		// update or delete as on the platform's calendar provider.
		return ContentUris.withAppendedId(uri, db.insert("events", null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query("events", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("events", selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("events", values, selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/event";
	}
}
