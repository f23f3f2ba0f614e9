/*
 * Holds the table and column names that the SQLite helper builds its schema and queries from.
 * FeedEntry carries the MESSAGE table's column names and, in the same type, the NOTIF table's name
 * and its two own columns. Because FeedEntry implements BaseColumns it also supplies _ID, which
 * the helper uses as each table's integer primary key.
 */
package com.galdetix.taxistatwittero.push.database;

import android.provider.BaseColumns;

public final class FeedReaderContract {

	/* Inner class that defines the table contents */
	public static abstract class FeedEntry implements BaseColumns {
		public static final String TABLE_NAME = "MESSAGE";	
		/**
		 * ID is a separate text column, distinct from BaseColumns._ID; the helper finds, updates
		 * and deletes rows by this value, not by _ID.
		 */
		public static final String COLUMN_NAME_ID = "ID";
		public static final String COLUMN_NAME_CODIGO="CODIGO";
		public static final String COLUMN_NAME_ESTADO = "ESTADO";
		public static final String COLUMN_NAME_NOMBRE = "NOMBRE";
		public static final String COLUMN_NAME_APELLIDO="APELLIDO";
		public static final String COLUMN_NAME_DIRECCION="DIRECCION";
		public static final String COLUMN_NAME_EDIFICIO="EDIFICIO";
		public static final String COLUMN_NAME_HORA="HORA";
		public static final String COLUMN_NAME_FECHA="FECHA";
		public static final String COLUMN_NAME_CIUDAD = "CIUDAD";
		public static final String COLUMN_NAME_MARCA = "MARCA";
		public static final String COLUMN_NAME_PLACA = "PLACA";
		public static final String COLUMN_NAME_TYPE = "TYPE";
		public static final String COLUMN_NAME_FOTO = "FOTO";
		public static final String COLUMN_NAME_CREADO = "CREADO";
		public static final String COLUMN_NAME_PROPINA = "PROPINA";	
		public static final String COLUMN_NAME_DESTINO = "DESTINO";	
		public static final String COLUMN_NAME_TAXI_ID = "TAXI_ID";	
		public static final String COLUMN_NAME_AGENDA= "AGENDA";		
		public static final String COLUMN_NAME_READ= "READ";	
		public static final String COLUMN_NAME_TELEFONO= "TELEFONO";	
		public static final String COLUMN_NAME_TWITTER= "TWITTER";	
		public static final String COLUMN_NAME_CLIENTES_ID= "CLIENTES_ID";	
		public static final String COLUMN_NAME_DELIVERY_TIME= "DELIVERY_TIME";	
		public static final String COLUMN_NAME_HASTWITTER= "HASTWITTER";
		
		
		
		//Notifications
		public static final String TABLE_NAME_NOTIF = "NOTIF";
		/**
		 * TITULO and CONTENIDO belong only to the NOTIF table, which also reuses ID, TAXI_ID and
		 * FECHA from above.
		 */
		public static final String COLUMN_NAME_TITULO = "TITULO";
		public static final String COLUMN_NAME_CONTENIDO = "CONTENIDO";
		
		
	}

}
