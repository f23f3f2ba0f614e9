/*
 * Sends the user's notification preference to the server and reflects the result on the settings
 * screen. send stores the activity, URL and desired status in static fields and starts SendTask,
 * which fetches the URL's JSON through DownloadUrl while a non-cancelable dialog is shown. On the
 * main thread the reply's response text is shown as an alert. Only a reply of type "200" saves the
 * status under NOTIFICACIONES and updates the disable_notif checkbox. Because the state is static,
 * overlapping calls share one activity, URL and status.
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
import android.widget.CheckBox;

import com.galdetix.taxistatwittero.R;
import com.galdetix.taxistatwittero.general.network.DownloadUrl;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUser
{

  	/**
  	 * Filled by doInBackground and read by onPostExecute, which reads it only when the task
  	 * reported success.
  	 */
  	static JSONObject jsonDATA;
	static ProgressDialog loading;
	static Activity act;
	static String url="";
	/**
	 * Desired notification setting as text; the checkbox is checked only when it is exactly
	 * "true".
	 */
	static String Status = "";
    static SharedPreferences sharedPref;
	
    /**
     * Returns at once; the request runs in the background and onPostExecute shows its outcome on
     * the main thread.
     */
    public static void send(String URL, Activity activity, String status) throws InterruptedException, ExecutionException
    {
    	act = activity;
    	url = URL;
    	Status = status;
    	
    	Log.i("GET DATA", url);
        SendTask task=new SendTask();
        task.execute(url);
    }

    private static void message(String string)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(act);
    	builder.setMessage(string)
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	
			    }
			});
		if(!act.isFinishing()){
		    AlertDialog alert = builder.create();
		    alert.show();
		}
    }
      
    public static class SendTask extends AsyncTask<String, Context, String> {

    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("PreExecute", "PRE");
            loading= new ProgressDialog(act);
            loading.setCancelable(false);
            loading.setMessage("Enviando...");
            if (loading != null) {
                loading.show();
            }
        }

        protected String doInBackground(String... urls) {

            // Becomes "true" only when both the download and the JSON parse succeed; each caught
            // error keeps "false".
            String status = "false";     
            
        	try {
                jsonDATA = DownloadUrl.downloadUrl(url);
                Log.i("ACTUALIZAR","JSON  " + jsonDATA.toString() );
           
                status = "true";
            } catch (IOException e) {
            	Log.i("ContentProviderProtocol","Operaci\u2014n con ContentProvider fallida");
                status = "false";
                System.out.println("ERROR en DownloadUrl.downloadUrl(urls[0])");
            } catch (NumberFormatException e) {
                status = "false";
            	Log.i("ContentProviderProtocol","Operaci\u2014n con ContentProvider fallida");
                System.out.println("ERROR en Long.parseLong");
            }catch (JSONException e) {
				e.printStackTrace();
				status = "false";
			}
            return status;
        }

        protected void onPostExecute(String result) {
            if (loading != null) {
                loading.dismiss();
            }
            
            // doInBackground only returns "true" or "false", so this branch runs exactly when the
            // fetch succeeded.
            if (!result.equals("null") && !result.equals("false"))
            {
                String response, type="";
            	try {
            		// Default text shown when the reply has no response key.
            		response="Error, int\u017dntelo nuevamente";
				
					if(jsonDATA.has("response"))
		        		response =jsonDATA.getString("response");
	        	    if(jsonDATA.has("type"))
	        	       type =(String) jsonDATA.get("type");
	    
	        	    // Shown for every parsed reply, whether or not its type is "200".
	        	    message(response);
	        	    
	        	    if(type.equals("200"))
	        	    {
	        	    	sharedPref = act.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
	        	    	SharedPreferences.Editor editor = sharedPref.edit();
	        	    	// Stored as the string form of the status, for example "false" when
	        	    	// notifications were turned off.
	        	    	editor.putString("com.galdetix.taxistatwittero.NOTIFICACIONES", Status);
	        	    	editor.commit();
	        	    	
	        	    	CheckBox chkNotif = (CheckBox)act.findViewById(R.id.disable_notif);
	    	        	chkNotif.setText("Deseo recibir notificaciones");
	        	    	// Any status other than "true", including an empty one, leaves the box
	        	    	// unchecked.
	        	    	if(Status.equals("true"))
	        	    		chkNotif.setChecked(true);
	        	    	else
	        	    		chkNotif.setChecked(false);
	        	    }
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
            else
            {
            	message("Error, int\u017dntelo nuevamente");
            }
        }
    }
   
}
