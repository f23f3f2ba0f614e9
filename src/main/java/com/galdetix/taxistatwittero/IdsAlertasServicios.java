/*
 * Carries one service's id together with a cursor and an address as a unit. The cursor is stored
 * as given and is never moved or closed here.
 */
package com.galdetix.taxistatwittero;

import android.database.Cursor;

/**
 * Un servicio nuevo en la cola de alertas de TaxiMainActivity.
 */
public class IdsAlertasServicios {
	public String id;
	private Cursor cursor;
	private String address;

	public IdsAlertasServicios(String id, Cursor cursor, String address) {
		this.id = id;
		this.cursor = cursor;
		this.address = address;
	}

	public String getId() {
		return id;
	}

	public Cursor getCursor() {
		return cursor;
	}

	public String getAddress() {
		return address;
	}
}
