/*
 * Keeps a photo URL per message in the MESSAGE table and hands it to the detail screen.
 * insertPhoto writes the URL into the FOTO column of the row whose ID matches, and getPhoto reads
 * FOTO back for an id and passes it to DetailServActivity.setPhoto with the given activity. Each
 * call opens its own helper and database and closes both before handing off. getImage downloads a
 * URL into a byte array and returns null on any failure.
 */
package com.galdetix.taxistatwittero.push.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser;
import com.galdetix.taxistatwittero.usuario.DetailServActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class GetPhoto {

    static String photoString="";
    public static String url="", type="", ID="";
    public static JSONObject jsonInit;
    static JSONObject jsonDATA;
    static SharedPreferences sharedPref;
    public static final int NOTIFICATION_ID = 1;
    static Context context;
    public static Activity activity;
    public static ProgressDialog loading;
    /**
     * Shared between calls; getPhoto resets it to empty before each query, so a lookup that finds
     * no row leaves it empty rather than holding the previous URL.
     */
    static String photoURL;
	
	private static byte[] getImage(String url) {
        try {
	        URL imageUrl = new URL(url);
	        URLConnection	ucon = imageUrl.openConnection();
	
	        InputStream	is = ucon.getInputStream();
	        BufferedInputStream	bis = new BufferedInputStream(is);
	
	        ByteArrayBuffer	baf = new ByteArrayBuffer(500);
	        int	current = 0;
	        // Reads one byte at a time through the buffer until read returns -1 at end of stream,
	        // and the ByteArrayBuffer grows past its initial 500 bytes as needed.
	        while	((current = bis.read()) != -1)	{
	        	baf.append((byte) current);
	        }
	       Log.i("PHOTO","Downloaded: "+bis.toString());
	       return baf.toByteArray();
        } catch (Exception e) {
                Log	.d("ImageManager",	"Error: "	+ e.toString());
        }
        return null;
	}
	
	public static void insertPhoto(String url, Context context, String ID)
	{
		FeedReaderDbHelperUser mDbHelper = new FeedReaderDbHelperUser(context);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
        values.put("FOTO", url);
	    String selection = "ID" + "=?";
	    // Only rows whose ID equals the given id are updated; if none match, nothing is written
	    // and no error is raised.
	    db.update("MESSAGE", values, selection, new String[]{ID});

		Log.i("PHOTO","Photo inserted into DB");

		db.close();
    	mDbHelper.close();
	}
	
	
	public static void getPhoto(Activity act, String id, Context context)
	{
		FeedReaderDbHelperUser mDbHelper = new FeedReaderDbHelperUser(context);
 	    SQLiteDatabase db = mDbHelper.getWritableDatabase();

 	   String rawQuery = "SELECT "+ "FOTO" +" FROM "+ "MESSAGE" +" WHERE id=?";

       Cursor cursor = db.rawQuery(rawQuery, new String[] {String.valueOf(id)});
   	   photoURL="";
       // moveToFirst is false when no row has this id, so photoURL stays empty; only the first
       // matching row is read.
       if(cursor.moveToFirst())
       {
    	   int columnIndex= cursor.getColumnIndexOrThrow("FOTO");
    	   photoURL = cursor.getString(columnIndex);

       }
       if (cursor != null && !cursor.isClosed()) {
           cursor.close();
       }
       db.close();
   	   mDbHelper.close();
   	  
   	   if(cursor.getCount()!=0)
   	   {
   		   DetailServActivity.setPhoto(act, null, photoURL);
   	   }

	}


}
