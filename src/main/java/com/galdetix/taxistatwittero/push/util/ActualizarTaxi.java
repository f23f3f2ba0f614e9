/*
 * Checks one service against the server like Actualizar does, but passes a successful response to
 * TaxiMainActivity.actualizar instead of handling it here. update() stores its arguments in static
 * fields and starts a SendTask. The task writes its captured type, previous status and activity
 * back in onPostExecute, so a later update() does not change what an earlier task reports. Unless
 * the call type is "autom", a progress dialog covers the download and a failed download shows an
 * error dialog.
 */
package com.galdetix.taxistatwittero.push.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.galdetix.taxistatwittero.TaxiMainActivity;
import com.galdetix.taxistatwittero.general.network.DownloadUrl;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActualizarTaxi {
	
	static Context context;
	public static Activity activity;
	static JSONObject jsonDATA;
	public static JSONObject jsonInit;
	static SharedPreferences sharedPref;
	public static String url;
	public static String UPDATE_URL = "https://api.example/servicios_nuevos/verificar_servicio.json";
	public static final int NOTIFICATION_ID = 1;
	public static String id = "";
	public static String statPrev = "";
	public static String marca = "";
	public static String placa = "";
	public static String nombre = "";
	public static String foto = "";
	public static String apellido = "";
	public static String estado = "";
	public static String codigo = "";
	public static String status = "";
	public static String hora = "";
	public static String fecha = "";
	public static ProgressDialog loading;
	public static String type;
	public static String ID;

	
    /**
     * Returns "" at once; the outcome is delivered later on the main thread. It must run on the
     * main thread because it executes an AsyncTask.
     */
    public static String update(Activity act, Context cont, String id, String typ, String Prev) 
    		throws InterruptedException, ExecutionException {
    	
    	FlurryAgent.logEvent("Actualizar");
		
		sharedPref = act.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
	   	context = cont;
	   	activity = act;
	   	type = typ;
	   	ID = id;
        statPrev = Prev;
        
	   	// set data location
		url = UPDATE_URL;
		url += "?id="+id;
		Log.i("GET DATA", url);

		SendTask task = new SendTask();
		task.execute(new String[] { url });
		
		return "";
    }

public static class SendTask extends AsyncTask<String, Context, String> {
	// Each task keeps the call that started it, because a later update() overwrites the statics.
	private final String tipo = type, previo = statPrev;
	private final Activity act = activity;
	private JSONObject json;

	@Override
    protected void onPreExecute() {
      super.onPreExecute();
      Log.i("PreExecute", "PRE");
      
      
      // Here the dialog depends on the call type, not on the active screen. onPostExecute
      // dismisses it under the same "autom" check, using the restored type.
      if (!type.equals("autom")) {
    	  loading = new ProgressDialog(activity);
		  loading.setCancelable(false);
      	
      	  loading .setMessage("Actualizando...");	  
      	  if (loading != null) {
      		  loading .show();
      		  }
      	} 
      }
	
    @Override
    protected String doInBackground(String... urls) {
			try {
				// Any IOException, NumberFormatException or JSONException becomes the "error"
				// result.
				json = DownloadUrl.downloadUrl(urls[0]);
						
				Log.i("ACTUALIZAR", "JSON  "+ json.toString());
				
			} catch (IOException e) {
		    		System.out.println("ERROR en DownloadUrl.downloadUrl(urls[0])");
		    		return "error";
		    } catch (NumberFormatException e) {
		    		System.out.println("ERROR en Long.parseLong");
		    		return "error";
		    } catch (JSONException e) {
					e.printStackTrace();
					return "error";
				}

		return "true";
    }

    @Override
    protected void onPostExecute(String result) {
    	// Restores this task's values so that message and the call below use the call that started
    	// this task.
    	type = tipo; statPrev = previo; activity = act; jsonDATA = json;
    	 if (!type.equals("autom")) {
    		if (loading != null) loading.dismiss();  
    	 }
    	
    	   if (result.equals("error")) {
    		   if (!type.equals("autom")) {
    			   message("","error");
    		   }
    	   } else {
    	   
    	   if (result.equals("null") || result.equals("false")) {
    		   if (!type.equals("autom")) {
             		message("", "delete");
             	} 
    	   } else {
    	    	String status = "";
    	    	String text = "";
    	    	
     	   // con los datos que me devuelve la peticion
    		try {
    			// If there is no "response" object, nothing is passed on and nothing is shown.
    			if(jsonDATA.has("response")) {
    				
    				JSONObject response;
    				response = jsonDATA.getJSONObject("response");
    			
    						
    			     // status comes from the top level and text from "response"; each stays ""
    			     // when missing.
    			     if (jsonDATA.has("status")){
    			    	 status = (String) jsonDATA.get("status");
    			     }
    			     
    			     if (response.has("text")){
    			    	 text = (String) response.get("text");
    			     }
    				 
    			     // Status checks and screen updates are left to TaxiMainActivity.actualizar,
    			     // which also receives the previous status and the activity.
    			     TaxiMainActivity.actualizar(status, text, response, activity, statPrev);
    			     	
    			}
    			
    		} catch (JSONException e) {
    			e.printStackTrace();
    		
    		}
    	   }
      }
    	
    	
    }
}
    
    /**
     * Only the "error" type produces a dialog: a fixed connection-error notice whose Ok only
     * closes it. It is not shown while the activity is finishing.
     */
    private static void message(String string, final String type) {

    	 if (type.equals("error")) {
    		 
           	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
           	builder.setMessage("Error en conexi\u2014n, intentarlo de nuevo").setTitle("Error").setCancelable(false).setPositiveButton("Ok", new  DialogInterface.OnClickListener() {
          		    public void onClick(DialogInterface dialog, int id) {
          		    	}
          		});
           	if (!activity.isFinishing()) {
           	AlertDialog alert = builder.create();
           	alert.show();
             }     
          }  
           	 
     }

}
