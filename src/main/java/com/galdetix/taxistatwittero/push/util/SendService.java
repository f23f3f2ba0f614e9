/*
 * Submits a new taxi service request to the server and records it locally. send copies the form
 * values from NewServiceActivity's static fields and the user's stored email into this class's
 * static fields, then starts SendTask. The task shows a blocking progress dialog, posts the values
 * as a form, and parses the JSON reply on the main thread. A reply with type "200" either renames
 * a stored request (resend) or inserts a new MESSAGE row, then opens ChronoActivity with the
 * returned id; any other outcome shows an alert. All state is static, so a second send before the
 * first finishes overwrites the values the first task reads.
 */
package com.galdetix.taxistatwittero.push.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.taxistatwittero.R;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelper;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser;
import com.galdetix.taxistatwittero.usuario.ChronoActivity;
import com.galdetix.taxistatwittero.usuario.NewServiceActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SendService 
{

	public static String SEND_URL = "https://api.example/servicios_nuevos/servicio_solicitado.json";
	/**
	 * Snapshot of the request, written by send and read by the task and saveDB; barrio is posted
	 * as the numero field and stored in the EDIFICIO column.
	 */
	public static String direccion="", barrio = "", ciudad="", propina="", destino="", reservaDate="", reservaTime="", email="", url="", tipo="", typeSend="", idOld="";
    public static JSONObject jsonInit;
    static SharedPreferences sharedPref;
	public static Activity activity;
    public static ProgressDialog loading;
    static Context context;
    
    static int progressBarStatus = 0;
    Handler updateBarHandler;
    ProgressDialog barProgressDialog; 
    
    /**
     * Returns "" at once, before the request finishes, and the outcome is shown later by
     * SendTask.onPostExecute. A type of "resend" with IDOld marks a retry of an already stored
     * request, so the reply's id replaces IDOld instead of adding a row.
     */
    public static String send(Activity act, Context cont, String type, String IDOld) throws InterruptedException, ExecutionException
    {
    	// Marks the form as busy; onPostExecute clears it once a reply other than "false" has been
    	// received.
    	NewServiceActivity.isBusy=true;
    	sharedPref = act.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
    	context = cont;
    	activity= act;
    	typeSend = type;
    	idOld = IDOld;
    	
		tipo = NewServiceActivity.tipo; 
    	direccion = NewServiceActivity.direccion;
    	barrio = NewServiceActivity.barrio; 
    	ciudad= NewServiceActivity.ciudad; 
    	propina = NewServiceActivity.propina;
    	destino = NewServiceActivity.destino;
    	reservaDate = NewServiceActivity.reservaDate;
    	reservaTime= NewServiceActivity.reservaTime; 
    	// Empty string when no email has been stored under this key.
    	email = sharedPref.getString("com.galdetix.taxistatwittero.USUARIO_CORREO", "");
    	
    	Log.i("datos", direccion+" "+barrio+" "+ciudad+" "+propina+" "+destino+" "+reservaDate+" "+reservaTime+" "+email+" ");
    	
    	url = SEND_URL;
    	Log.i("GET DATA", url);
        SendTask task=new SendTask();
        task.execute(url);
        
        return "";
    }   

    public static class SendTask extends AsyncTask<String, Context, String> {

    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("PreExecute", "PRE");
           
            // Not cancelable, so the user can't dismiss it while the post is in flight; it is
            // hidden again in onPostExecute.
            loading= new ProgressDialog(activity);
            loading.setCancelable(false);
            loading.setMessage("Enviando información...");
            if (loading != null) {
                loading.show();
            }
        }    

        /**
         * Runs off the main thread and reads the static fields rather than its urls argument.
         * Returns the raw response body, or the marker "false" when the request fails with an
         * IOException or NumberFormatException.
         */
        protected String doInBackground(String... urls) {

            String jsonString="false";
        	try {
        		 HttpClient httpclient = new DefaultHttpClient();
        		 HttpPost httppost = new HttpPost(url);
        		 
        		 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        		
        		 nameValuePairs.add(new BasicNameValuePair("direccion", direccion ));
        		 nameValuePairs.add(new BasicNameValuePair("numero", barrio));
        		 nameValuePairs.add(new BasicNameValuePair("email", email));
        		 nameValuePairs.add(new BasicNameValuePair("destino", destino));
        		 // Only ciudad is passed through URLUTF8Encoder before the form entity encodes all
        		 // the values.
        		 nameValuePairs.add(new BasicNameValuePair("ciudad", URLUTF8Encoder.encode(ciudad)));
        		 nameValuePairs.add(new BasicNameValuePair("propina", propina));
        		 nameValuePairs.add(new BasicNameValuePair("fecha", reservaDate));
        		 nameValuePairs.add(new BasicNameValuePair("hora", reservaTime));
        		

        		 Log.i("POST SENT", "POST SENT");
        		 
        		 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        		 HttpResponse response = httpclient.execute(httppost);

        		 // The body is returned as it is, whatever the HTTP status code, and is parsed in
        		 // onPostExecute.
        		 jsonString = EntityUtils.toString(response.getEntity());
        		 Log.i("RESPONSE JSON", jsonString);
                
            } catch (IOException e) {
            	 Log.i("UserRegisterActivity","Error al descargar JSON");
                System.out.println("ERROR en DownloadUrl.downloadUrl(urls[0])");
                jsonString = "false";
            } catch (NumberFormatException e) {
            	Log.i("UserRegisterActivity","Error al descargar JSON");
                System.out.println("ERROR en Long.parseLong");
                jsonString = "false";
            }
            return jsonString;
        }

        protected void onPostExecute(String result) {
            if (loading != null) {
                loading.hide();
            }

           // Called before the result check, so the send button and form views are restored on
           // both success and failure.
           hideProgress();

            // Matches the marker set in doInBackground; a server body that is literally "false"
            // also lands here.
            if (result.equals("false"))
            {
            	message("Error en la conexi\u2014n, int\u017dntelo nuevamente");
            }
            else
            {
    	        try {
    	        	NewServiceActivity.isBusy=false;
    	        	
    	        	JSONObject jsonObj;
    	        	jsonObj = new JSONObject(result);
    	        	
    	        	String type="", response="", id="";
    	        	// Missing keys leave the defaults empty, so a reply with no type falls to the
    	        	// else branch and shows an empty message.
    	        	if(jsonObj.has("type"))
    	        		type = (String) jsonObj.get("type");
    	        	if(jsonObj.has("response"))
    	        		response = (String) jsonObj.get("response");
    	        	if(jsonObj.has("id"))
    	        		id = (String) jsonObj.get("id");
    	        	
    	        	if(type.equals("200"))
    	        	{
    	        		// For a resend, the stored row keeps its data and only its ID changes from
    	        		// idOld to the server's new id; otherwise a fresh row is inserted.
    	        		if(typeSend.equals("resend"))
    	        		{
    	        			FeedReaderDbHelperUser mDbHelper = FeedReaderDbHelperUser.getInstance(context);
    	        			mDbHelper.updateID(idOld, id);
    	        		}
    	        		else
    	        			saveDB(id);
    	        		
    	        		Intent intent = new Intent(activity, ChronoActivity.class);
    	        		intent.putExtra("ID", id);
    					activity.startActivity(intent);
    	        		// finish closes the form, so going back from ChronoActivity does not
    	        		// return to it.
    	        		activity.finish();
    	        	}
    	        	else
    	        	{
    	        		message(response);
    	        	}
				} catch (JSONException e1) {
					e1.printStackTrace();
					
					message("Error. Int\u017dntelo nuevamente");
				}
            }
        }
    }

    /**
     * For a resend these views are not touched; otherwise the send button is shown again and the
     * progress bar and status text are hidden.
     */
    protected static void hideProgress()
    {
    	if(!typeSend.equals("resend"))
    	{
	    	activity.findViewById(R.id.enviar).setVisibility(View.VISIBLE);
	    	ProgressBar progressBar=(ProgressBar)activity.findViewById(R.id.marker_progress_new);
			progressBar.setVisibility(View.GONE);
			TextView text = (TextView)activity.findViewById(R.id.textviewMessage);
			text.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Inserts a new MESSAGE row from the snapshot values with state "Nuevo", an empty TAXI_ID and
     * AGENDA "0", opening and closing its own helper on each call.
     */
    private static void saveDB(String id)
    {
    	FeedReaderDbHelper mDbHelper = new FeedReaderDbHelper(activity.getBaseContext());
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        
	    values.put("TYPE", tipo);
	    values.put("DIRECCION", direccion);
	    values.put("EDIFICIO", barrio);
	    values.put("HORA", reservaTime);
	    values.put("FECHA", reservaDate);
	    values.put("ID", id);
	    values.put("ESTADO", "Nuevo");
	    values.put("CIUDAD", ciudad);
	    values.put("TAXI_ID", "");
	    values.put("PROPINA", propina);
	    values.put("DESTINO", destino);
	    values.put("AGENDA", "0");
	    
	    db.insert(
	            "MESSAGE",
	            "null",
	            values);
	    
	    db.close();
    	mDbHelper.close();
    }
    
    private static void message(String string)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setMessage(string)
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	
			    }
			});
		// Showing a dialog on a finishing activity can fail with a window error, so the alert is
		// skipped in that case.
		if(!activity.isFinishing()){
		    AlertDialog alert = builder.create();
		    alert.show();
		}
    }
   
}
