/*
 * Registers a taxi app with a push registration server and a content server, then imports the
 * user's earlier reserved services into the local database. subscribeGCM sends the device and
 * contact data to the registration server through DownloadTask and stores the provider id that
 * comes back. It then branches on the user type: taxis go on to subscribeCommand, and other users
 * are handed to ContentProviderUser. For taxis, SubscribeTask logs in with the stored username,
 * password and alert id and saves the profile, after which requestData fetches the reserved
 * services and json() writes them to the MESSAGE table before opening the taxi screen. Every step
 * shares static fields (activity, context, sharedPref, url, loading and the downloaded results),
 * so subscribeGCM must run first, and a second flow started before the first ends would overwrite
 * them. The ETAPA preference records progress: "1" after push registration, "2" after login and
 * "3" after the import.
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galdetix.taxistatwittero.MainRegisterActivity;
import com.galdetix.taxistatwittero.R;
import com.galdetix.taxistatwittero.general.network.DownloadUrl;
import com.galdetix.taxistatwittero.general.network.DownloadUrlString;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelper;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentProviderProtocol {

	private static final String GCM_URL = "http://www.registro-avisos.example";
	private static final String CONTENT_PROVIDER_URL = "https://contenidos.example";
	/**
	 * Ends with "?", so requestData appends "login=" directly, giving for example
	 * "...lista_reservados.json?login=abc&password=xyz".
	 */
	private final static String GET_DATA ="https://contenidos.example/servicios_nuevos/lista_reservados.json?";
	
	//PARAMETROS
	private static final String REG_PARAM = "reg=";
	private static final String C_PARAM = "&c=";
	private static final String T_PARAM = "&t=";
	private static final String COUNTRY_PARAM = "&country=Colombia";
	private static final String STATE_PARAM = "&state=Generic";
	private static final String MEDIA_PARAM = "&media=";
	private static final String SOURCE_PARAM = "&source=";
	/**
	 * Has no "=" because subscribeGCM adds the index and value itself, producing "&z1=Generic".
	 */
	private static final String Z_PARAM = "&z";
	private static final String ID_PARAM = "&id=";
	private static final String STATUS_PARAM = "&status=";
	private static final String OS_PARAM = "&os=";
	private static final String BRAND_PARAM = "&brand=";
	private static final String DEVICE_PARAM = "&device=";
	private static final String VERSION_PARAM = "&version=";
	private static final String WIDTH_PARAM = "&width=";
	private static final String HEIGHT_PARAM = "&height=";
	private static final String A_PARAM = "&alert=";
	/**
	 * Has no leading "&" because it always follows a path that ends in "?" (SUBSCRIBE_URL or
	 * GET_DATA).
	 */
	private static final String U_PARAM = "login=";
	private static final String P_PARAM = "&password=";

	private static final String GCM_SUBSCRIBE_URL = "/Registro_Portalesv4/modules/Register/registration.php?";
	private static final String SUBSCRIBE_URL = "/taxistas/login2.json?";
	/**
	 * Passed as the second argument to DownloadTask.execute, but doInBackground only reads
	 * urls[0].
	 */
	public static final String SUBSCRIBE_COMMAND = "0";
	
	/**
	 * Set by subscribeCommand and requestData, and read directly by SubscribeTask and
	 * RequestDataTask in the background instead of their urls argument, so it must not be
	 * reassigned while one of those tasks is running.
	 */
	public static String url = "";
	public static String url2 = "";
	/**
	 * Assigned only in subscribeGCM; later used for ContentProviderUser calls,
	 * FeedReaderDbHelper.addEvent and startTaxiScreen, so it stays unset if subscribeCommand is
	 * the first entry point.
	 */
	public static Context context;
	 
	/**
	 * A single dialog reference shared by SubscribeTask and RequestDataTask; each onPreExecute
	 * replaces it with a new dialog, and the matching onPostExecute hides whichever is current.
	 */
	public static ProgressDialog loading;
	public static Activity activity;
	
	public static String registroexitoso= "0";	
	public static String exitosoGCM = "0";	
	public static String GCM = ""; 
	public static String tipoJSON = "";
	public static String msgString = "";
	public static String regID = "";
	public static String alertID = "";
	public static String userType;
	
	public static String datosantiguos = "0";
	public static JSONObject jsonTT;
	public static JSONObject jsonDATA;
	/**
	 * Doubles as the loop counter in json(); after that loop it holds the number of array entries
	 * processed, which sets the wording of the result toast.
	 */
	public static int i = 0;
	
	public static final String MEDIO = "TaxistasTwitteros";
	public static final String SOURCE = "googlePlay";
	
	//método que suscribe el correo del usuario a GCM
	public static void subscribeGCM(Activity act,Context cont) {
		activity = act;
		context = cont;
		// Captured once here; DownloadTask.onPostExecute branches on this value, taxi versus user.
		userType = MainRegisterActivity.userType;

		// Must be assigned before the getters below, because getRegistrationId, getCorreo and
		// getTelefono read this static field.
		sharedPref = activity.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",
				Context.MODE_PRIVATE);

		String url = GCM_URL;
		url += GCM_SUBSCRIBE_URL;
		url += REG_PARAM + getRegistrationId();
		// getCorreo and getTelefono substitute fixed placeholder values when nothing is stored, so
		// these parameters are never empty.
		url += C_PARAM + URLUTF8Encoder.encode(getCorreo());
		url += T_PARAM + URLUTF8Encoder.encode(getTelefono());
		url += COUNTRY_PARAM;
		url += STATE_PARAM;
		url += MEDIA_PARAM + MEDIO;
		url += SOURCE_PARAM + SOURCE;
		url += Z_PARAM + "1" + "=" + "Generic";
		url += ID_PARAM + 0;
		url += STATUS_PARAM + "true";
		url += OS_PARAM + android.os.Build.VERSION.SDK_INT;
		url += BRAND_PARAM + URLUTF8Encoder.encode(android.os.Build.BRAND);
		url += DEVICE_PARAM + URLUTF8Encoder.encode(android.os.Build.DEVICE);
		url += VERSION_PARAM + getAppVersion();
		
		// The pixel size of the default display is reported as the width and height parameters.
		Display display = activity.getWindowManager().getDefaultDisplay();
		url += WIDTH_PARAM +  display.getWidth();
		url += HEIGHT_PARAM +  display.getHeight();
		
		Log.i("URL ALERT",url);

		DownloadTask downloadTask = new DownloadTask();
		downloadTask.execute(url, SUBSCRIBE_COMMAND);
	}

	
//	method to hide the progress spinner
	public static void hideProgress() {
		(activity.findViewById(R.id.enviar)).setVisibility(View.VISIBLE);
		((ProgressBar) activity.findViewById(R.id.marker_progress))
				.setVisibility(View.GONE);

	}
	
	/**
	 * Shows a non-cancelable dialog whose title carries the error code; pressing Ok wipes the
	 * stored user data and returns to MainRegisterActivity. The dialog is skipped if the activity
	 * is already finishing, so nothing is reset in that case.
	 */
	private static void error(String msj, String tipo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Error de ingreso "+tipo);
		builder.setMessage(msj).setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						cleanUser();
						activity.startActivity(new Intent(activity,
								MainRegisterActivity.class));
						activity.finish();
					}
				});
		if (!activity.isFinishing()) {
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Resets the registration flags and the user's id, contact, city and username in PUSH_FILE. It
	 * leaves the password, REGISTRATION_ID, ETAPA, CONSULTA and NUM_INMEDIATA untouched.
	 */
	public static void cleanUser(){

		sharedPref = activity.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("com.galdetix.taxistatwittero.REGISTRO_SERVER", false);
		editor.putBoolean("com.galdetix.taxistatwittero.REGISTRO_PUSH", false);
		editor.putString("com.galdetix.taxistatwittero.PROVIDER_ID", "");
		editor.putString("com.galdetix.taxistatwittero.USUARIO_ID", "");
		editor.putString("com.galdetix.taxistatwittero.USUARIO_CORREO", "");
		editor.putString("com.galdetix.taxistatwittero.USUARIO_TELEFONO", "");
		editor.putString("com.galdetix.taxistatwittero.USUARIO_CIUDAD", "");
		editor.putString("com.galdetix.taxistatwittero.USUARIO_USERNAME", "");
		editor.commit();
		
	}
	
	public static class DownloadTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("PreExecute", "PRE");

		}

		@Override
		protected Boolean doInBackground(String... urls) {
			try {
				// The whole response body is taken as the provider id; the result is stored in the
				// static GCM field rather than returned.
				GCM = DownloadUrlString.downloadUrl(urls[0]);
				return true;
			} catch (IOException e) {
				Log.i("ContentProviderProtocol", "Operaci\u2014n con ContentProvider fallida IOException");
				System.out.println("ERROR en DownloadUrl.downloadUrl(urls[0])");
				return false;
			} catch (NumberFormatException e) {
				Log.i("ContentProviderProtocol", "Operaci\u2014n con ContentProvider fallida NumberFormatException");
				System.out.println("ERROR en Long.parseLong");
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			// A null activity means there is nothing to update or show, so the response is dropped
			// without storing anything.
			if(activity != null){
				if(result){
					// A successful request with an empty body counts as a failure and is reported
					// as code 0011.
					if(!GCM.equals("")){
						Log.i("GCM", GCM);
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("com.galdetix.taxistatwittero.PROVIDER_ID", GCM);
						editor.putBoolean("com.galdetix.taxistatwittero.REGISTRO_PUSH", true);
						editor.putString("com.galdetix.taxistatwittero.ETAPA", "1");
						editor.commit();

						// The provider id also becomes the analytics user id.
						FlurryAgent.setUserId(GCM);

						exitosoGCM = "1";
						Log.i("ContentProviderProtocol", "Registro con ContentProvider exitoso, id: "+result);
						
						try {
							String typeInicio = MainRegisterActivity.Button;
							Log.i("Content Provider USER", userType);
							if(userType.equals("taxi")){
								// Taxis continue to the content server login, which reads back the
								// PROVIDER_ID committed just above as its alert parameter.
								subscribeCommand(activity);
							}else if(userType.equals("user")){
								
								// A missing or empty button value is treated as a login; any value
								// other than "Registrar" or "IniciarSesion" does nothing further.
								if(typeInicio == null || typeInicio.equals("")){
									typeInicio = "IniciarSesion";
								}
								
								Log.i("Content Provider type button", "button"+typeInicio);
								if(typeInicio.equals("Registrar"))
									ContentProviderUser.registerUser(activity, GCM, context);
								else if(typeInicio.equals("IniciarSesion"))
									ContentProviderUser.initUser(activity, GCM, context);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}
						
					}else{
						error("Error al conectar con el servidor, por favor inténtelo nuevamente", "0011");
					}
					
				}else{
					error("Error al conectar con el servidor, por favor inténtelo nuevamente", "0012");
				}
			}
			
		}
		
	}
	
//	subscribes the taxi user to the provider (SUBSCRIBE_URL=ALERT)
	public static Boolean subscribeCommand(Activity act) throws InterruptedException, ExecutionException {
		activity=act;
		sharedPref = activity.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",
				Context.MODE_PRIVATE);
		// The URL is built in the static url field, which SubscribeTask.doInBackground reads
		// instead of its argument.
		url = CONTENT_PROVIDER_URL;
		url += SUBSCRIBE_URL;
		url += U_PARAM + URLUTF8Encoder.encode(getUsuario(sharedPref));
		url += P_PARAM + URLUTF8Encoder.encode(getPassword(sharedPref));
		url += A_PARAM + getAlertID();
		Log.i("URL", CONTENT_PROVIDER_URL + SUBSCRIBE_URL);
		SubscribeTask downloadTask = new SubscribeTask();
		// No espera la respuesta en el hilo principal: onPostExecute la procesa
		downloadTask.execute(url);
		return true;
	}


	public static class SubscribeTask extends AsyncTask<String, Context, Boolean> {



		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			
			Log.i("PreExecute", "PRE");
			
			// The dialog cannot be dismissed by the user; SubscribeTask.onPostExecute hides it on
			// every path.
			loading = new ProgressDialog(activity);
			loading.setCancelable(false);
			loading.setMessage("Conectando...");

			if(loading!=null){
				loading.show();
			}
			

		}

		@Override
		protected Boolean doInBackground(String... urls) {
			try {
	        	// Stores the parsed reply in jsonTT for onPostExecute. A parse failure returns
	        	// false just like a network failure, so both end as error 0021.
	        	jsonTT = DownloadUrl.downloadUrl(url);
	        	return true;
			} catch (IOException e) {
				Log.i("ContentProviderProtocol", "Operaci\u2014n con ContentProvider fallida");
				System.out.println("ERROR en DownloadUrl.downloadUrl(urls[0])");
				return false;
			} catch (NumberFormatException e) {
				Log.i("ContentProviderProtocol", "Operaci\u2014n con ContentProvider fallida");
				System.out.println("ERROR en Long.parseLong");
				return false;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			if(loading!=null){
				loading.hide();
			}
			
			if(!result){
				error("Error iniciar sesión, por favor inténtelo nuevamente", "0021");
			}else{
				
				try {

					
					// The "type" field must be a JSON string; only "200" counts as success.
					tipoJSON = (String) jsonTT.get("type");

					// Without a "response" key the login is treated as invalid, the user is
					// cleared and code 0023 is shown.
					if(jsonTT.has("response")){

						sharedPref = activity.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",
								Context.MODE_PRIVATE);

						SharedPreferences.Editor editor = sharedPref.edit();

						if(tipoJSON.equals("200")){
							JSONObject recibido = (JSONObject) jsonTT.get("response");
							try {
								JSONObject usuario;
								usuario = (JSONObject) recibido.get("Taxista");
								if(usuario.has("alerts_id")){
									// JSONObject.NULL equals null, so this catches an explicit
									// JSON null in alerts_id; a missing key passes through.
									if(usuario.get("alerts_id").equals(null)){
										Log.i("RegistroUsuario", "Registro de usuario inv\u2021lido motivo servidor ");
										cleanUser();
										error("Registro de usuario inválido, por favor inténtelo nuevamente", "002");
										return;
									}
								}

								// Each of these four fields must be a JSON string. A missing key
								// throws JSONException, which is caught below, so no profile is
								// committed and nothing is shown.
								String telefono = (String) usuario.get("telefono");
								String ciudad = (String) usuario.get("ciudad");
								String email = (String) usuario.get("email");
								String id = (String) usuario.get("id");
								
								editor.putString("com.galdetix.taxistatwittero.USUARIO_ID", id);
								editor.putString("com.galdetix.taxistatwittero.USUARIO_CORREO", email);
								editor.putString("com.galdetix.taxistatwittero.USUARIO_TELEFONO", telefono);
								editor.putString("com.galdetix.taxistatwittero.USUARIO_CIUDAD", ciudad);
								editor.putBoolean("com.galdetix.taxistatwittero.REGISTRO_SERVER", true);
								editor.putString("com.galdetix.taxistatwittero.CONSULTA", "0");
								// ETAPA "2" marks a completed login; json() later raises it to
								// "3".
								editor.putString("com.galdetix.taxistatwittero.ETAPA", "2");

								Log.i("RegistroUsuario", "Registro de usuario exitoso, id: "+id);

								editor.commit();

								String msj = "Actualizado con servidor";
								Toast toast = Toast.makeText(activity, msj, Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP,0,0);
								toast.show();
								
								try {
									// The import of earlier services starts only after the profile
									// has been committed.
									requestData();
								} catch (InterruptedException e) {
									e.printStackTrace();
								} catch (ExecutionException e) {
									e.printStackTrace();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							// On a non-200 type, "response" is expected to hold a message string,
							// which is shown as the error text with code 0022.
							String respuesta = (String) jsonTT.get("response");
							cleanUser();
							error(respuesta, "0022");

						}

					}else{
						cleanUser();
						error("Registro de usuario inválido, por favor inténtelo nuevamente", "0023");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			
		}
		
	}
	
	//	getters for the stored preferences
		
	public static String getPassword(SharedPreferences sharedPref) {
		String password = sharedPref.getString("com.galdetix.taxistatwittero.USUARIO_PASSWORD", "");
		// SharedPreferences.getString returns the given default "" for a missing key, so this is
		// only a guard.
		if (password == null) {
			password = "";
		}
		return password;
	}
	
	/**
	 * Uses the shared static sharedPref, so it works only after subscribeGCM or subscribeCommand
	 * has assigned it.
	 */
	private static String getCorreo() {
		String correo = sharedPref.getString("com.galdetix.taxistatwittero.USUARIO_CORREO", "");
		if (correo == null || correo.equals("")) {
			// An empty or missing email is replaced with a placeholder address so the registration
			// URL always carries a c value.
			correo="usuario.generico@example.com";
		}
		return correo;
	}
	
	private static String getTelefono() {
		String telefono = sharedPref.getString("com.galdetix.taxistatwittero.USUARIO_TELEFONO", "");
		if (telefono == null || telefono.equals("")) {
			// Likewise, a placeholder number stands in for a missing phone.
			telefono="123456789";
		}
		return telefono;
	}
	
	private static String getAlertID() {
		// Returns the provider id that DownloadTask stored from the registration server reply, or
		// "" if none was stored.
		String AlertID = sharedPref.getString("com.galdetix.taxistatwittero.PROVIDER_ID", "");
		if (AlertID == null) {
			AlertID = "";
		}
		return AlertID;
	}
	
	public static String getUsuario(SharedPreferences sharedPref) {
		String usuario = sharedPref.getString("com.galdetix.taxistatwittero.USUARIO_USERNAME", null);
		if (usuario == null) {
			usuario = "";
		}
		return usuario;
	}
	
	/**
	 * Reads the push registration id from the shared static preferences; an empty result still
	 * produces a "reg=" parameter with no value.
	 */
	public static String getRegistrationId() {
		String regid = sharedPref.getString("com.galdetix.taxistatwittero.REGISTRATION_ID", "");
		if (regid == null) {
			regid = "";
		}
		Log.i("regid content prov", regid);
		return regid;
	}
	
	/**
	 * Reads the integer versionCode of the running package; a missing package is turned into an
	 * unchecked RuntimeException.
	 */
	public static int getAppVersion() {
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * One preference handle shared by every static method and task here; several of them reassign
	 * it to the same PUSH_FILE before use.
	 */
	private static SharedPreferences sharedPref;
	
	//Hilo para elaborar el GETDATA
		private static Boolean requestData() throws InterruptedException, ExecutionException{		
			url = GET_DATA;
			url += U_PARAM + URLUTF8Encoder.encode(getUsuario(sharedPref));
			url += P_PARAM + URLUTF8Encoder.encode(getPassword(sharedPref));
			Log.i("GET DATA", GET_DATA);
			RequestDataTask downloadTask = new RequestDataTask();
			downloadTask.execute(url);
			return true;

		}
		
		public static class RequestDataTask extends AsyncTask<String, Context, Boolean> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				Log.i("PreExecute", "PRE");
				
				// Replaces the shared dialog that SubscribeTask created; the old one was already
				// hidden in its onPostExecute.
				loading = new ProgressDialog(activity);
				loading.setCancelable(false);
				loading.setMessage("Conectando...");

				loading.show();

			}

			@Override
			protected Boolean doInBackground(String... urls) {
				try {
					// Reads the static url set by requestData; a network or JSON failure returns
					// false, which leads to the retry prompt.
					jsonDATA = DownloadUrl.downloadUrl(url);
					Log.i("JSON RECIBIDO", "JSON  " + jsonDATA.toString());
					return true;
				} catch (IOException e) {
					Log.i("ContentProviderProtocol", "Operaci\u2014n con ContentProvider fallida");
					System.out.println("ERROR en DownloadUrl.downloadUrl(urls[0])");
					return false;
				} catch (NumberFormatException e) {
					Log.i("ContentProviderProtocol", "Operaci\u2014n con ContentProvider fallida");
					System.out.println("ERROR en Long.parseLong");
					return false;
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// No null check is needed, because onPreExecute always assigns loading first.
				loading.hide();
				
				
				if(!result){
					errorDatos();
				}else{
					json(jsonDATA);
				}
					
			}
			
		}
		
		/**
		 * Offers a retry. "Si" calls requestData again, while "No" shows a no-services toast and
		 * opens the taxi screen without changing ETAPA.
		 */
		public static void errorDatos(){
			String msj = "Error al cargar datos antiguos, desea intentarlo nuevamente?";
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Error 003").setMessage(msj).setPositiveButton("Si", new DialogInterface.OnClickListener() {
		           	public void onClick(DialogInterface dialog, int id) {
		           		try {
							requestData();
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}
		           	}
				})
				.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String msj = "No se han encontrado servicios anteriores en el sistema";
							Toast toast = Toast.makeText(activity, msj, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							MainRegisterActivity.startTaxiScreen(context, activity);
							return;
						}
					});
			// Skipped if the activity is finishing, in which case neither retry nor navigation
			// happens.
			if (!activity.isFinishing()) {
				AlertDialog alert = builder.create();
				alert.show();
			}
			
		}
		
		// stores the previously reserved services in the local database
		private static void json(JSONObject json){
			
			String estado = null;
			JSONArray jsonArray = null;
			try {
				// Keys that are absent leave estado or jsonArray null; a null estado fails the
				// "200" test below.
				if(json.has("status")){
					estado =  (String) json.get("status");
				}
				if(json.has("response")){
					jsonArray = json.getJSONArray("response");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			
				if("200".equals(estado)){
					
					FeedReaderDbHelper mDbHelper = new FeedReaderDbHelper(activity.getBaseContext());
					SQLiteDatabase db = mDbHelper.getWritableDatabase();
					ContentValues values = new ContentValues();
					FeedReaderDbHelper feedReader = null;
					String inmediata = "";
					String tipo =  "";
					String nombre=  "";
					String apellido=  "";
					
					sharedPref = activity.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",Context.MODE_PRIVATE);
					
					// Every inserted row is tagged with this username in TAXI_ID.
					final String userTaxi = sharedPref.getString("com.galdetix.taxistatwittero.USUARIO_USERNAME", "");
					
					// Collects NUM_INMEDIATA updates made in the loop, which are committed once
					// after it ends.
					SharedPreferences.Editor editor = sharedPref.edit();
					if(db == null){
						db = feedReader.getReadableDatabase();
					}
					
					// Uses the static counter i, so after the loop i equals the array length,
					// including entries skipped by a JSONException.
					for (i = 0; i < jsonArray.length(); i++) {
						try {
							JSONObject servicios = jsonArray.getJSONObject(i);
							// The values and the name parts are reset for each entry so columns
							// from the previous service do not carry over. tipo is not reset, so
							// an entry with no "tipo" key keeps the previous entry's value.
							values.clear(); nombre = ""; apellido = "";
							JSONObject servicios2 = (JSONObject) servicios.get("ServiciosNuevo");
							if(servicios2.has("tipo")){
								tipo =  servicios2.get("tipo").toString();
								// JSONObject.NULL turns into the text "null", so explicit JSON
								// nulls are stored as "".
								if(tipo.equals("null")){
									tipo = "";
								}
							}
		        			// Services of type "App" carry address, schedule and client details;
		        			// all other types are stored as tweet-based services with HASTWITTER
		        			// "1".
		        			if(tipo.equals("App")){
		        		    	String hastwitter = "0";
		        		    	values.put("HASTWITTER", hastwitter);
		        		    	
		        		    	String direccion = servicios2.get("direccion").toString();
		        		    	values.put("DIRECCION", direccion);
		        		    	
		        		    	
		        		    	if(servicios2.has("numero")){
			        		    	String edificio = servicios2.get("numero").toString();
			        		    	if(edificio.equals("null")){
			        		    		edificio = "";
			        		    	}
			        		    	values.put("EDIFICIO", edificio);
		        		    	}
		        		    	
		        		    	if(servicios2.has("fecha")){
			        		    	String fecha = servicios2.get("fecha").toString();
			        		    	if(fecha.equals("null")){
			        		    		fecha = "";
			        		    	}
			        		    	values.put("FECHA", fecha);
		        		    	}
		        		    	
		        		    	if(servicios2.has("hora")){
			        		    	String hora = servicios2.get("hora").toString();
			        		    	if(hora.equals("null")){
			        		    		hora = "";
			        		    	}
			        		    	values.put("HORA", hora);
		        		    	}
		        		    	
		        		    	if(servicios2.has("nombre")){
		        		    		nombre = servicios2.get("nombre").toString();
		        		    		if(nombre.equals("null")){
		    		    				nombre = "";
		    		    			}
		        		    	}
		        		    	
		        		    	if(servicios2.has("apellido")){
		        		    		apellido = servicios2.get("apellido").toString();
		        		    		if(apellido.equals("null")){
		    		    				apellido = "";
		    		    			}
		        		    	}
		        		    	
		        		    	if(servicios2.has("twitter")){
		        		    		String twitter = servicios2.get("twitter").toString();
		        		    		if(twitter.equals("null")){
		    		    				twitter = "";
		    		    			}
		        		    		values.put("TWITTER", twitter);
		        		    	}
		        		    	
		        		    	if(servicios2.has("destino")){
		        		    		String destino = servicios2.get("destino").toString();
		        		    		if(destino.equals("null")){
		        		    			destino = "";
		    		    			}
		        		    		values.put("DESTINO", destino);
		        		    	}
		        		    	
		        		    	if(servicios2.has("propina")){
		        		    		String propina = servicios2.get("propina").toString();
		        		    		if(propina.equals("null")){
		    		    				propina = "";
		    		    			}
		        		    		values.put("PROPINA", propina);
		        		    	}
		        		    	
		        		    	// Always "nombre apellido" with a space between, so two missing
		        		    	// parts give a single space.
		        		    	String nombreCompleto = nombre +" "+ apellido;
		        		    	values.put("NOMBRE", nombreCompleto);
		        		    	
		        		    	// reserva, time and id_servicio are required here; if one is
		        		    	// missing, JSONException skips the entry before anything is
		        		    	// inserted.
		        		    	String type = servicios2.get("reserva").toString();
		        		    	values.put("TYPE", type);
		        		    	
		        		    	String timeBusy = servicios2.get("time").toString();
		        		    	values.put("DELIVERY_TIME", timeBusy);
		        		    	
		        		    	String id = servicios2.get("id_servicio").toString();
		        		    	values.put("ID", id);
		        		    	
		        		    	// Any reserva other than "1" is treated as immediate. A value of
		        		    	// "true" passes this test and also the scheduled test below.
		        		    	if(!type.equals("1")){ //inmediata
		        		    		Log.i(" INMEDIATA", "INMEDIATA");
		        		    		inmediata = sharedPref.getString("com.galdetix.taxistatwittero.NUM_INMEDIATA", "");
									// NUM_INMEDIATA is overwritten with this id only when it
									// already holds a value; an empty one stays empty.
									if(!inmediata.equals("")){
										editor.putString("com.galdetix.taxistatwittero.NUM_INMEDIATA", id);
									}				
								}
		        		    	
		        		    	// Every imported service is stored as already accepted.
		        		    	String state = "ACEPTADO";
		        				values.put("ESTADO", state);
		        				
		        				if(servicios2.has("creado")){
		        					String creado = servicios2.get("creado").toString();
		        					if(creado.equals("null")){
		        						creado = "";
		        					}
		        					values.put("CREADO", creado);
		        				}
		        				values.put("TAXI_ID", userTaxi);
		        				db.insert("MESSAGE", "null", values);

		        				// Scheduled services ("1" or "true") also get an event registered
		        				// through FeedReaderDbHelper.addEvent.
		        				if(type.equals("1") || type.equals("true")){ //anticipada
		        		    		
		        		    		FeedReaderDbHelper.addEvent(id, context);
									
								}
		        		    	
		        			}else{
		        				// This path stores the tweet text as the address and the client's
		        				// handle as TWITTER. It sets no FECHA, HORA, NOMBRE or
		        				// DELIVERY_TIME and registers no event.
		        				String hastwitter = "1";
		        		    	values.put("HASTWITTER", hastwitter);
		        		    	
		        		    	if(servicios2.has("twitter_text")){
		        		    		String direccion = servicios2.get("twitter_text").toString();
		            		    	if(direccion.equals("null")){
		            		    		direccion = "";
		            		    	}
		            		    	values.put("DIRECCION", direccion);
		        		    	}
		        		    	
		        		    	if(servicios2.has("cliente_twitter")){
		        		    		String twitter = servicios2.get("cliente_twitter").toString();
		        		    		if(twitter.equals("null")){
		    		    				twitter = "";
		    		    			}
		        		    		values.put("TWITTER", twitter);
		        		    	}
		        		    	
		        		    	String type = servicios2.get("reserva").toString();
		        		    	values.put("TYPE", type);
		        		    	
		        		    	String id = servicios2.get("id_servicio").toString();
		        		    	values.put("ID", id);
		        		    	
		        		    	String state = "ACEPTADO";
		        				values.put("ESTADO", state);
		        				
		        				if(servicios2.has("creado")){
		        					String creado = servicios2.get("creado").toString();
		        					if(creado.equals("null")){
		        						creado = "";
		        					}
		        					values.put("CREADO", creado);
		        				}
		        				values.put("TAXI_ID", userTaxi);
		        				db.insert("MESSAGE", "null", values);
		        				
		        			}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				
				    // The database is closed only after every entry has been tried.
				    editor.commit();
				    db.close();
				    mDbHelper.close();
					
					String msj = null;
					// Picks the wording from the count. For example, 3 entries give the plural
					// message with "3", 1 gives the singular form, and 0 gives the none-found
					// message.
					if(i>1){
						msj = "Se han encontrado "+ String.valueOf(i)+" servicios anteriores en el sistema y se han agregado a la lista";
					}else if(i == 0){
						msj = "No se han encontrado servicios anteriores en el sistema";
					}else if(i ==1){
						msj = "Se ha encontrado "+ String.valueOf(i)+" servicio anterior en el sistema y se ha agregado a la lista";
					}
					Toast toast = Toast.makeText(activity, msj, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP,0,0);
					toast.show();
					sharedPref = activity.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",Context.MODE_PRIVATE);
					editor = sharedPref.edit();
					// ETAPA "3" marks the import as done before the taxi screen opens.
					editor.putString("com.galdetix.taxistatwittero.ETAPA", "3");
					editor.commit();
					MainRegisterActivity.startTaxiScreen(context, activity);
				}else{
					// Reached when the status is missing or not "200", so the user is offered the
					// same retry as for a failed download.
					errorDatos();
				}
				
			
		}
	
}
