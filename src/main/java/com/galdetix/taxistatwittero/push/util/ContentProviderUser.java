/*
 * Handles two network flows for a user: registration, sent as a form POST, and login, sent as a
 * download of INIT_URL with the credentials added as query parameters. Each entry point stores the
 * activity, context and shared preferences in static fields that its AsyncTask and the shared
 * message() dialog read later. Registration always ends with a dialog. Login, on a "200" reply,
 * reads the client id and notification flag from the nested JSON, saves them with the email in
 * preferences and opens the user screen. On any other reply it clears the stored user through
 * ContentProviderProtocol and shows the server's text.
 */
package com.galdetix.taxistatwittero.push.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.galdetix.taxistatwittero.MainRegisterActivity;
import com.galdetix.taxistatwittero.general.constante.Constante;
import com.galdetix.taxistatwittero.general.network.DownloadUrl;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser;
import com.galdetix.taxistatwittero.usuario.UserRegisterActivity;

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

public class ContentProviderUser {
	public static String type="";
	public static String message = "";
	public static String alertID = "";
	public static String nombre = "";
	public static String apellido = "";
	public static String email = "";
	public static String telefono = "";
	public static String password1 = "";
	public static String password2 = "";
	public static String twitter = "";
	public static String login = "";
	
	public static String REGISTER_URL = Constante.provider.REGISTER_URL;
	public static String INIT_URL = Constante.provider.INIT_URL;
			
	public static ProgressDialog loading;
	public static Context context;
	public static Activity activity;
	static SharedPreferences sharedPref;
	public static JSONObject jsonInit;
	public static String url = "";
	public static String status = "";
	public static String response = "";
	public static String ciudad = "";
	public static Boolean notific;

	@SuppressWarnings("deprecation")
	public static String registerUser(Activity act, String GCM, Context cont) throws InterruptedException, ExecutionException{
		sharedPref = act.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",
				Context.MODE_PRIVATE);
		context = cont;
		nombre = UserRegisterActivity.nombre;
		apellido = UserRegisterActivity.apellido;
		email = UserRegisterActivity.email;
		telefono = UserRegisterActivity.telefono;
		twitter = UserRegisterActivity.twitter;
		notific = UserRegisterActivity.notific;
		password1 = UserRegisterActivity.password1;
		ciudad = UserRegisterActivity.ciudad;
		// getAlertID reads sharedPref, so it must run after the preferences are opened above.
		alertID = getAlertID();
		activity = act;
		url = REGISTER_URL;
		Log.i("GET DATA", url);
		Log.i("register ", "nombre "+nombre+" apellido "+apellido+" email "+email+" telefono "+telefono+" twitter"+twitter+" ciudad "+ciudad);
		RegisterTask task = new RegisterTask();
		// No espera la respuesta en el hilo principal: onPostExecute la procesa
		task.execute(url);
		return "";
	}

	
	/**
	 * Reads the stored provider id, with "" when the key is absent. The null check means callers
	 * always get a non-null string.
	 */
	private static String getAlertID(){
		String AlertID = "";
		AlertID=sharedPref.getString(
	               "com.galdetix.taxistatwittero.PROVIDER_ID", "");
		   if(AlertID==null)  AlertID="";
		return AlertID;
	}
	public static class RegisterTask extends AsyncTask<String, Context, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("PreExecute", "PRE");
			loading = new ProgressDialog(activity);
			loading.setCancelable(false);
			loading.setMessage("Conectando...");
			if(loading != null)loading.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			String body = "";
			
			try {

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);

				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<>( 2);

				nameValuePairs.add(new BasicNameValuePair("nombre", nombre));
				nameValuePairs.add(new BasicNameValuePair("apellido", apellido));
				nameValuePairs.add(new BasicNameValuePair("email", email));
				// The email is sent both as email and as login.
				nameValuePairs.add(new BasicNameValuePair("login", email));
				// Only ciudad goes through URLUTF8Encoder first; the other values go into the form
				// as they are.
				nameValuePairs.add(new BasicNameValuePair("ciudad",  URLUTF8Encoder.encode(ciudad)));
				nameValuePairs.add(new BasicNameValuePair("telefono", telefono));
				nameValuePairs.add(new BasicNameValuePair("twitter", twitter));
				// notific must be non-null here, since toString() is called on it.
				nameValuePairs.add(new BasicNameValuePair("notificaciones", notific.toString()));
				nameValuePairs.add(new BasicNameValuePair("password", password1));
				nameValuePairs.add(new BasicNameValuePair("alert", alertID));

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
				// A network failure becomes "false", the same text onPostExecute treats as a
				// connection error. A server body that is literally "false" is handled the same
				// way.
				body = "false";
			} catch (NumberFormatException e) {
				Log.i("UserRegisterActivity", "Error al descargar JSON");
				System.out.println("ERROR en Long.parseLong");
				body = "false";
			}

			return body;
		}

		@Override
		protected void onPostExecute(String result) {
			loading.dismiss();
			if (result.equals("false"))
				message("Error en la conexi\u00f3, int\u00e9ntelo nuevamente");
			else {
				type="";
				message="";
				JSONObject jObj2;
				try {
					jObj2 = new JSONObject(result);
					if (jObj2.has("type")) {
						type = jObj2.getString("type");
					}
					if (jObj2.has("response")) {
						message = jObj2.getString("response");
					}

					// Only type "200" counts as success. The server text saved in the static
					// message field is not shown; both dialogs use fixed text.
					if (type.equals("200")) {
						message("Fue enviado un correo de confirmación a tu correo electrónico. Por favor, verifica tu cuenta para poder ingresar.");
					} else {
						message("Error. Inténtelo nuevamente");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message("Error. Inténtelo nuevamente");
				}
			}
		}
	}
	/**
	 * Used by both flows. On Ok, if MainRegisterActivity.Button is "IniciarSesion",
	 * MainRegisterActivity is started from the stored context; FLAG_ACTIVITY_NEW_TASK is needed to
	 * start an activity from a Context that is not an Activity. Otherwise the current activity
	 * finishes.
	 */
	private static void message(String string) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setMessage(string).setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
						
						if(MainRegisterActivity.Button.equals("IniciarSesion")){
							Intent i = new Intent(context, MainRegisterActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);							
						}
						else
							activity.finish();
					}
				});
		if(!activity.isFinishing()){
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	
	@SuppressWarnings("deprecation")
	public static Boolean initUser(Activity act, String GCM, Context cont) throws InterruptedException, ExecutionException{
		sharedPref = act.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",
				Context.MODE_PRIVATE);
		context = cont;
		activity = act;
		alertID = getAlertID();
		email = ContentProviderProtocol.getUsuario(sharedPref);
		password1 = ContentProviderProtocol.getPassword(sharedPref);
		url = INIT_URL;
		url+="login="+ URLUTF8Encoder.encode(email);
		url+="&password="+ URLUTF8Encoder.encode(password1);
		// The alert id is added without URLUTF8Encoder, unlike login and password.
		url+="&alert="+getAlertID();
		// Only the base INIT_URL is logged, not the built url with the password.
		Log.i("GET DATA", INIT_URL);
		InitTask task = new InitTask();
		task.execute(url);
		return true;
	}
	
	public static class InitTask extends AsyncTask<String, Context, Boolean> {
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("PreExecute", "PRE");
			loading = new ProgressDialog(activity);
			loading.setCancelable(false);
			loading.setMessage("Conectando...");
			loading.show();
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			try {
				// The parsed reply is kept in the static jsonInit for onPostExecute. Any IO,
				// number or JSON failure returns false, which leads to the login error dialog.
				jsonInit = DownloadUrl.downloadUrl(url);
				Log.i("RECIBIDO", ": " + jsonInit.toString());
			} catch (IOException e) {
				Log.i("ContentProviderProtocol", "Operaci\u2014n con ContentProvider fallida");
				System.out
						.println("ERROR en DownloadUrl.downloadUrl(urls[0])");
				return false;
			} catch (NumberFormatException e) {
				Log.i("ContentProviderProtocol", "Operaci\u2014n con ContentProvider fallida");
				System.out.println("ERROR en Long.parseLong");
				return false;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			loading.dismiss();
			if (!result) {
				message("Error iniciar sesión, por favor inténtelo nuevamente");
			} else {
				try {
					// This local response hides the static field of the same name.
					String tipo = "", response = "", notificaciones = "false", id = "";
					
					if (jsonInit.has("type")) {
						// The casts require "type" to be a JSON string, "response" an object on
						// success, and "id" a string.
						tipo = (String) jsonInit.get("type");
					}
					
					if(tipo.equals("200")){
						JSONObject responseJSON;
						Boolean notif;

						if (jsonInit.has("response")) {
							// The path read is response.Cliente.notificaciones and
							// response.Cliente.id. A missing key leaves id as "" and
							// notificaciones as "false", and those defaults are still saved.
							responseJSON = (JSONObject) jsonInit.get("response");
							if (responseJSON.has("Cliente")) {
								responseJSON = (JSONObject) responseJSON.get("Cliente");
								if (responseJSON.has("notificaciones")) {
									notif = responseJSON.getBoolean("notificaciones");
									notificaciones = String.valueOf(notif);
								}
								if (responseJSON.has("id")) {
									id = (String) responseJSON.get("id");
								}
							}
						}
						
						Log.i("DATABASE", "CREATING DATABASE");
						// The database is opened for writing and closed again at once; nothing is
						// read or written here.
						FeedReaderDbHelperUser mDbHelper = new FeedReaderDbHelperUser(
								activity.getBaseContext());
						// Gets the data repository in write mode
						SQLiteDatabase db = mDbHelper.getWritableDatabase();
						FeedReaderDbHelperUser instance = null;
						if (db == null)
							db = instance.getReadableDatabase();
	
						db.close();						
						mDbHelper.close();
												
						sharedPref = activity.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("com.galdetix.taxistatwittero.USUARIO_ID", id);
						editor.putString("com.galdetix.taxistatwittero.USUARIO_CORREO", email);
						// The email is stored both as the email and as the username.
						editor.putString("com.galdetix.taxistatwittero.USUARIO_USERNAME", email);
						editor.putBoolean("com.galdetix.taxistatwittero.REGISTRO_SERVER", true);
						editor.putString("com.galdetix.taxistatwittero.NOTIFICACIONES", notificaciones);
						Log.i("KEY REGISTRO SERVER", "true");
						// commit writes synchronously, so the values are saved before
						// startUserScreen runs.
						editor.commit();
	
						Toast toast = Toast.makeText(activity,
								"Sesión iniciada", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
						toast.show();
	
						MainRegisterActivity.startUserScreen(context, activity);
	
					}
					else {
						if (jsonInit.has("response")) {
								// When the reply has no "response" key, the dialog shows empty
								// text.
								response = (String) jsonInit.get("response");
							

						}
						// The stored user is cleared before the dialog appears, so a rejected
						// login does not keep the old credentials.
						ContentProviderProtocol.cleanUser();
						message(response);
					}
				} catch (JSONException e) {
					// A JSON error at this point shows no dialog, and the progress dialog has
					// already been dismissed.
					e.printStackTrace();

				}
			}
		}
	}
}
