/*
 * Seeds the MESSAGE table with five rows for two drivers. It checks which rows each
 * FeedReaderDbHelper query returns and what the deletes leave behind.
 */
package com.galdetix.taxistatwittero.push.database;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentValues;
import android.database.Cursor;

import com.galdetix.taxistatwittero.Corredor;
import com.galdetix.taxistatwittero.Pruebas;

/** The driver's side of the database: which rows each tab and the immediate-service block see. */
@RunWith(Corredor.class)
public class FeedReaderDbHelperTest {
	private FeedReaderDbHelper db;

	@Before
	public void filas() {
		Pruebas.servidores();
		db = FeedReaderDbHelper.getInstance(RuntimeEnvironment.getApplication());
		// Rows 1 to 4 belong to juanp, with different states and TYPE values, one of them the text
		// "true". Row 5 belongs to another driver and has to survive juanp's deletes.
		fila("1", "NUEVO", "0", "juanp");
		fila("2", "ACEPTADO", "0", "juanp");
		fila("3", "LLEGO", "1", "juanp");
		fila("4", "EN CAMINO", "true", "juanp");
		fila("5", "ACEPTADO", "0", "otro");
	}

	private void fila(String id, String estado, String tipo, String taxista) {
		ContentValues v = new ContentValues();
		v.put("ID", id);
		v.put("ESTADO", estado);
		v.put("TYPE", tipo);
		v.put("TAXI_ID", taxista);
		v.put("HASTWITTER", "0");
		// Rows are written through a fresh helper, while the assertions read through getInstance.
		// The test relies on both reaching the same database.
		new FeedReaderDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("MESSAGE", null, v);
	}

	/**
	 * Joins the ID of every row in cursor order and closes the cursor. "432" therefore checks both
	 * which rows came back and their order.
	 */
	private static String ids(Cursor c) {
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) sb.append(c.getString(c.getColumnIndexOrThrow("ID")));
		c.close();
		return sb.toString();
	}

	@Test
	public void tabsAndImmediateServices() {
		assertEquals("1", ids(db.query_messages("juanp", "0")));
		// Tab 1 returns rows 4, 3 and 2 for juanp in descending id order, while tab 0 returns only
		// the NUEVO row 1.
		assertEquals("432", ids(db.query_messages("juanp", "1")));
		assertEquals(1, db.countInm("juanp"));
		assertEquals("2", db.getIdInm("juanp"));
		assertEquals(0, db.countInm("nadie"));
		assertEquals("", db.getIdInm("nadie"));
		// Row 4 was stored with TYPE "true" yet reads back as "1".
		assertEquals("1", FeedReaderDbHelper.getTypeTemp("4"));
		assertEquals("0", FeedReaderDbHelper.getTypeTemp("2"));
		assertEquals("0", FeedReaderDbHelper.getTypeOwner("1"));
		assertEquals("1", FeedReaderDbHelper.getTypeOwner("3"));
		// Row 5 belongs to another driver, so deleting it under juanp leaves it in place.
		FeedReaderDbHelper.deleteService("5", "juanp");
		assertEquals(true, db.inDatabase("5"));
		FeedReaderDbHelper.deleteAll("juanp");
		assertEquals("", ids(db.query_messages("juanp", "1")));
		assertEquals(true, db.inDatabase("5"));
	}
}
