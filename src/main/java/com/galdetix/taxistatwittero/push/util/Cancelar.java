/*
 * Sends the cancellation of a service to the server as a form POST on a background task, then
 * handles the reply on the UI thread. cancel() stores the activity, context, service id and reason
 * in static fields, and CancelTask, resend(), error() and message() all read those fields. A
 * network failure shows an error dialog. A reply of "false", an unparsable reply or a type other
 * than "200" goes to resend(), which re-runs the task by itself only for the "App" and "AppTotal"
 * reasons. A "200" reply deletes the local records for the id and leads to NewServiceActivity.
 */
package com.galdetix.taxistatwittero.push.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser;
import com.galdetix.taxistatwittero.usuario.ChronoActivity;
import com.galdetix.taxistatwittero.usuario.DetailServActivity;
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

public class Cancelar {
	public static String type="";
	public static String message = "";
	
	public static String CANCEL_URL = "https://taxistas.mobilemediacms.com/servicios_nuevos/servicio_solicitado.json";
	
	public static ProgressDialog loading;
	public static Context context;
	public static Activity activity;
	static SharedPreferences sharedPref;
	public static JSONObject jsonInit;
	public static String url = "";
	public static String status = "";
	public static String response = "";
	public static String ID = "";
	public static String motivo = "";
	public static Boolean notific;
	// Times an automatic cancellation has been sent again since cancel(); three at the most
	static int reintentos = 0;

	/**
	 * Returns "" at once because the server reply is handled later in onPostExecute. Each call
	 * resets the retry count, so every cancellation the user starts gets its own three automatic
	 * resends.
	 */
	public static String cancel(Activity act, String id, Context cont, String motiv) throws InterruptedException, ExecutionException{
		FlurryAgent.logEvent("Cancelar carrera");
		sharedPref = act.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",
				Context.MODE_PRIVATE);
		context = cont;
		ID = id;
		motivo = motiv;
		activity = act;
		reintentos = 0;
		url = CANCEL_URL;
		Log.i("GET DATA", url);
		CancelTask task = new CancelTask();
		task.execute(url);
		return "";
	}
	public static class CancelTask extends AsyncTask<String, Context, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("PreExecute", "PRE");
			// The progress dialog is only created when one of these two screens reports itself
			// active, and onPostExecute dismisses it under the same test.
			if((ChronoActivity.ChrActivityIsActive)||(DetailServActivity.DetailIsActive)){
				loading = new ProgressDialog(activity);
				loading.setCancelable(false);
				loading.setMessage("Enviando...");
				if((loading!=null)&&(!activity.isFinishing()))loading.show();
			}
		}

		@Override
		protected String doInBackground(String... urls) {
			String body = "";
			
			try {

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);

				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);

				nameValuePairs.add(new BasicNameValuePair("id", ID));
				// The status field is always sent as "0"; only the id and the reason vary.
				nameValuePairs.add(new BasicNameValuePair("status", "0"));
				nameValuePairs.add(new BasicNameValuePair("motivo", motivo));

				Log.i("POST SENT", "POST SENT");

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				body = EntityUtils.toString(response.getEntity());
				Log.i("RESPONSE JSON", body);

			} catch (IOException e) {
				Log.i("UserRegisterActivity", "Error al descargar JSON");
				System.out
						.println("ERROR en DownloadUrl.downloadUrl(urls[0])");
				// "error" marks a network failure. onPostExecute shows the error dialog for it and
				// never resends, so only server-side failures are retried.
				body = "error";
			} catch (NumberFormatException e) {
				Log.i("UserRegisterActivity", "Error al descargar JSON");
				System.out.println("ERROR en Long.parseLong");
				body = "error";
			}

			return body;
		}

		@Override
		protected void onPostExecute(String result) {
			if((ChronoActivity.ChrActivityIsActive)||(DetailServActivity.DetailIsActive)){
				if(loading != null)loading.dismiss();
			}
			if (result.equals("error")){
				error();
			}
			else if(result.equals("false")){
				try{
					resend();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
			else {
				// For the "App" reason a normal reply is not parsed at all: no records are deleted
				// and no dialog is shown. Only "error" and "false" replies are acted on.
				if(!motivo.equals("App")){
					try {
						type="";
						message="";
						JSONObject jObj2 = new JSONObject(result);

						if (jObj2.has("type")) {
							type = jObj2.getString("type");
						}
						if (jObj2.has("response")) {
							message = jObj2.getString("response");
						}

						if (type.equals("200")) {
							// deleteCal gets the context directly, while deleteServ gets only the
							// id, so getInstance(context) is called just before it.
							FeedReaderDbHelperUser.deleteCal(context, ID);
							FeedReaderDbHelperUser.getInstance(context);
							FeedReaderDbHelperUser.deleteServ(ID);
							// "AppTotal" skips the thank-you dialog and opens NewServiceActivity
							// straight away; every other reason waits for the user to press Ok.
							if(!motivo.equals("AppTotal"))message("Gracias por usar los servicios de Taxistas Twitteros", true);
							else{
								activity.startActivity(new Intent(activity, NewServiceActivity.class));
						    	activity.finish();
							}
						} else {
							try{
								resend();
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						try{
							resend();
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						} catch (ExecutionException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}

	
	/**
	 * The Ok button only closes the dialog; nothing is resent.
	 */
	private static void error() {
		String Message = "Error en conexi\u2014n, intentarlo de nuevo";
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(activity);

		builder.setMessage(Message)
				.setTitle("Error")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		// The alert is skipped while the activity is finishing, because a dialog cannot be
		// attached to a closing window; the outcome is then dropped silently.
		if(!activity.isFinishing()){
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	

	private static void resend() throws InterruptedException, ExecutionException{
		// The post-increment runs only for "App" or "AppTotal", because of the short-circuit.
		// Starting from 0 it compares 0, 1 and 2 against 3, which allows three resends; the fourth
		// failure compares 3 and shows the message. Any other reason gets the message on the first
		// failure.
		if(((motivo.equals("App"))||(motivo.equals("AppTotal"))) && reintentos++ < 3){
			new CancelTask().execute(url);
		}
		else message("Error, int\u017dntelo nuevamente", false);
	}
	/**
	 * With success true, pressing Ok opens NewServiceActivity and finishes the current activity;
	 * with false, the dialog just closes.
	 */
	private static void message(String string, final Boolean success) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(string).setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if(success){
							activity.startActivity(new Intent(activity, NewServiceActivity.class));
							activity.finish();
						}
					}
				});

		if(!activity.isFinishing()){
			AlertDialog alert = builder.create();
			alert.show();
		}
	}



}
