/*
 * Handles one push message per intent delivered by a wakeful broadcast and turns it into local
 * database rows, a sound-and-vibrate notification and a launched activity. onHandleIntent first
 * reads the session from the PUSH_FILE preferences, parses the JSON in the "text" extra, and then
 * branches on the stored user type and the JSON "type" code. Driver messages store new services
 * through FeedReaderDbHelper (put_App, put_Tw) and alert through sendNotificationTaxi. Other users
 * update their service rows through FeedReaderDbHelperUser (servAceptado) and open
 * DetailServActivity through sendNotificationUser. The put methods fill instance fields and the
 * static id and tipoServ, which the alert built right after them reads.
 */
package com.galdetix.taxistatwittero.push.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galdetix.taxistatwittero.R;
import com.galdetix.taxistatwittero.TaxiMainActivity;
import com.galdetix.taxistatwittero.notificaciones.NotificacionesActivity;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelper;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser;
import com.galdetix.taxistatwittero.usuario.ChronoManager;
import com.galdetix.taxistatwittero.usuario.DetailServActivity;
import com.galdetix.taxistatwittero.usuario.NewServiceActivity;

import org.json.JSONException;
import org.json.JSONObject;

/* GCM es el servicio de google que se utilizará para las notificaciones push.
Esta clase es tipo IntentService que se inicializara cuando se reciba una notificacion
push con los datos. Dependiendo del tipo de usuario y del fin del mensaje se actualizara la lista de 
mensajes o se desplegara un notificacion y se abrira la activity pertinente.
     */

public class GCMIntentService extends IntentService {
	/**
	 * Every notify call in this class passes this ID, so each new notification replaces the one
	 * already shown.
	 */
	public static final int NOTIFICATION_ID = 1;
	public static final String TAG = "Push GCM";

	/**
	 * Fetched again from the system service in both send methods before each use.
	 */
	private static NotificationManager mNotificationManager;

	public static String taxi_id;
	NotificationCompat.Builder builder;
	/**
	 * Holds the last "reserva" value read by put_App or put_Tw ("0" immediate, "1" reservation).
	 * sendNotificationTaxi sends it as the "Servicio" extra. Because it is static, it keeps its
	 * value from one message to the next.
	 */
	public static String tipoServ = "0";
	public SharedPreferences prefs;
	String tipo;
	public ContentValues values;
	String direccion = "";
	/**
	 * Service id shared by servAceptado, put_App and put_Tw. When a message lacks the id key, the
	 * value from an earlier message is kept.
	 */
	static String id = "";
	String timeBusy = "";
	String ciudad = "";
	String apellido = "";
	String fecha = "";
	String hora = "";
	String clientes_id = "";
	String creado = "";
	String nombre = "";
	String telefono = "";
	String twitter = "";
	String edificio = "";
	String destino = "";
	String propina = "";
	String hastwitter = "";
	public static int INBOX_PUSH = 1;
	public String msg = "";
	public String titulo = "";
	/**
	 * Loaded from TIPO_USUARIO in onHandleIntent. "taxi" selects the driver branch, and any other
	 * value, including empty, selects the user branch. nueva_notif reads it again to pick the
	 * table column and the alert path.
	 */
	public String userType = "";
	/**
	 * Set by put_App to true when a row is inserted, and to false when an immediate service is
	 * refused because one is already held. nuevo_serv alerts only while it is true. An early
	 * return from put_App, or a payload without "reserva", leaves it unchanged.
	 */
	public Boolean NotInme=true;


	/**
	 * The string is the name IntentService gives its worker thread.
	 */
	public GCMIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time.
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		String msj = null;
		Log.i(TAG, extras.toString());

		SharedPreferences prefs = this.getSharedPreferences(
				"com.galdetix.taxistatwittero.PUSH_FILE",
				Context.MODE_PRIVATE);
		String User = prefs.getString(
				"com.galdetix.taxistatwittero.USUARIO_ID", "");
		String Correo = prefs.getString(
				"com.galdetix.taxistatwittero.USUARIO_CORREO", "");
		String logged = prefs.getString(
				"com.galdetix.taxistatwittero.PROVIDER_ID", "");
		// Defaults to true here, so an install that never wrote the flag still handles pushes.
		// sendNotificationTaxi reads the same key with a default of false.
		Boolean rPush = prefs.getBoolean(
				"com.galdetix.taxistatwittero.REGISTRO_PUSH", true);
		userType = prefs.getString(
				"com.galdetix.taxistatwittero.TIPO_USUARIO", "");// user type

		// Without a provider id and an email in preferences, or with push registration turned off,
		// the message is dropped and only the wake lock is released at the end.
		if (!logged.equals("") && !Correo.equals("") && rPush
				&& !extras.equals("")) {
			// Error and deleted-message types from the messaging service carry no JSON. The bundle
			// text goes to sendNotificationTaxi as its title.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotificationTaxi("Send error: " + extras.toString(), null,
						null, null, "");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotificationTaxi("Deleted messages on server: "
						+ extras.toString(), null, null, null, "");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// The JSON payload is carried as a string in the "text" extra. When it is absent,
				// nothing is done.
				String json_info = intent.getExtras().getString("text");
				Log.d(TAG, json_info);
				if (json_info != null) {
					try {

						JSONObject jsonObj = new JSONObject(json_info);
						Log.i("JSON GCM PUSH", " JSON " + jsonObj);
						// "type" is required. If it is missing, get throws JSONException, which
						// the catch below logs.
						String tipo = jsonObj.get("type").toString();

						// After this log, the loop spins without sleeping until both
						// TaxiMainActivity.isBusy and NewServiceActivity.isBusy are false. This
						// keeps database writes from overlapping with work those activities flag
						// as in progress.
						Log.i("isBusyGCM BEFORE",
								String.valueOf(TaxiMainActivity.isBusy));

						// espera activa mientras las activities estan ocupadas
						while (TaxiMainActivity.isBusy
								|| NewServiceActivity.isBusy) {
						}

						Log.i("isBusyGCM AFTER",
								String.valueOf(TaxiMainActivity.isBusy));

						// ---------------- generar notificacion ---------

						if (jsonObj.has("Cities")) { // actualizar ciudades
							// Payloads carrying "Cities" need no handling here. Every early return
							// must release the wake lock itself, because it skips the call at the
							// end.
							WakefulBroadcastReceiver.completeWakefulIntent(intent);
							return;
						} else if (jsonObj.has("response")) {
							// Kept as the body text for the cancellation alert below.
							msj = jsonObj.getString("response");
						}

						// Driver codes handled here: 9 logout, 10 notice, 3/4/7 cancellation-type
						// alerts, 1 new service. Other codes are ignored.
						if (userType.equals("taxi")) { // mensajes para
														// conductores
							if (tipo.equals("9")) {
								// A logout message without a target driver is ignored.
								if(jsonObj.has("id_taxista") == false){
									WakefulBroadcastReceiver.completeWakefulIntent(intent);
									return;
								}
								String taxistaId = jsonObj.getString("id_taxista");
								// Only the driver whose stored USUARIO_ID matches is logged out.
								// Logout pushes meant for other drivers do nothing.
								if (taxistaId.equals(User)) { 
									// cerrar sesion
									sendNotificationTaxi("Cierre Sesi\u00f3n. ",
											null, tipo, null, "");
								}
							} else if (tipo.equals("10")) {
								// The title comes from the raw GCM extras, not the JSON. It is
								// stored in the field because nueva_notif reads titulo rather than
								// taking a parameter.
								titulo = intent.getExtras().getString("title");
								nueva_notif(jsonObj); // nueva notificacion
							} else if (tipo.equals("4") || tipo.equals("7")
									|| tipo.equals("3")) { // servicio vence
															// tiempo, cancelado,
															// timepo espera
															// completo
								String id = (String) jsonObj.get("id_servicio");
								// The title must stay exactly "Servicio Cancelado. ", because
								// sendNotificationTaxi compares against this string to choose its
								// cancel path.
								sendNotificationTaxi("Servicio Cancelado. ",
										msj, tipo, id, "");
							} else if (tipo.equals("1")) {
								nuevo_serv(jsonObj); // servicio nuevo
							}
						} else {
							// --------------------- codigo para usuarios
							Log.i("GCM INTENT", "MENSAJE PARA USUARIO");
							// New-service broadcasts are meant for drivers, so the user branch
							// drops them.
							if (jsonObj.has("ServiciosNuevo")) {
								WakefulBroadcastReceiver.completeWakefulIntent(intent);
								return;
							} else {
								if (tipo.equals("9")) {
									// Type 9 with id_cliente means a forced logout of this user.
									// Type 9 without it is a service update that servAceptado
									// turns into the closing thank-you message.
									if(jsonObj.has("id_cliente")){
										String userId = jsonObj.getString("id_cliente");
										if (userId.equals(User)) {
											cierre_sesion();
										}
									}else{
										servAceptado(jsonObj); // servicio aceptado
									}
								} else {
									if (tipo.equals("10")) {
										titulo = intent.getExtras().getString("title");
										nueva_notif(jsonObj); // nueva notificacion
									} else {
										// Every remaining code, such as 2, 3, 4, 5, 6 or 8, is
										// treated as a status change of the user's own service.
										servAceptado(jsonObj); // servicio aceptado por el
																// taxista
									}
								}
							}
						}
					} catch (JSONException e) {
						// Malformed JSON is only logged. Control then falls through to release the
						// wake lock.
						e.printStackTrace();
					}
				}
			}
		}
		// Releases the wake lock held by the WakefulBroadcastReceiver that started this service.
		// Without this call the device would stay awake.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Opens DetailServActivity with Tipo "Cierre" and an empty Id, together with a notification,
	 * so the user is told the session moved to another device.
	 */
	private void cierre_sesion() {
		Intent intent = new Intent(this, DetailServActivity.class);// abre la
																	// ventana
																	// de
																	// notificacion
		Bundle extras = new Bundle();
		extras.putString("Tipo", "Cierre");
		extras.putString("Id", "");
		extras.putString("Txt",
				"Se ha iniciado sesi\u00f3n en otro equipo, se deber\u00e1 cerrar esta sesi\u00f3n");
		intent.putExtras(extras);
		this.sendNotificationUser(intent);
	}

	/**
	 * Updates the user's copy of a service and opens its detail screen. It does nothing unless the
	 * service id already exists in the user database.
	 */
	private void servAceptado(JSONObject jsonObj) throws JSONException {
		Log.i("Servicio", "Actualizando DB");
		if (jsonObj.has("id_servicio")) {
			id = jsonObj.getString("id_servicio");
		}
		if (jsonObj.has("servicio")) {
			// "servicio" is checked second, so when both keys are present it wins over
			// "id_servicio".
			id = jsonObj.getString("servicio");
		}

		FeedReaderDbHelperUser dbUser = FeedReaderDbHelperUser
				.getInstance(getApplicationContext());
		// Existence is checked through the shared instance. The writes below use a fresh helper
		// that is closed on every path out of this block.
		Boolean inDb = dbUser.exist(id);
		if (inDb) {
			FeedReaderDbHelperUser mDbHelper2 = new FeedReaderDbHelperUser(
					getApplicationContext());
			String marca = "";
			String placa = "";
			String nombre = "";
			String apellido = "";
			String codigo = "";
			String status = "";

			SQLiteDatabase d = mDbHelper2.getWritableDatabase();
			ContentValues values = new ContentValues();

			String estado = jsonObj.getString("type");// status
			String txt = "";

			// Codes 4 and 6 (cancelled) write nothing to the table. When Actualizar.Cancelando
			// equals this id, the cancellation is treated as already handled, and the method
			// returns after closing the database, with no notification and no activity.
			if (estado.equals("4") || estado.equals("6")) {
				txt = "Lo sentimos. El servicio con id: " + id
						+ " ha sido cancelado.";
				if (Actualizar.Cancelando.equals(id)) {
					d.close();
					mDbHelper2.close();
					return;
				}

			} else {
				// Code 9 also writes nothing and only shows a thank-you text.
				if (estado.equals("9")) {
					txt = "Gracias por utilizar nuestros servicios #TaxistasTwitteros De @FlotaDemo.";
				} else {
					// Code 2 (accepted) carries the driver and vehicle details. Any of them that
					// are missing are written as empty strings.
					if (estado.equals("2")) {
						Boolean reserva = false;
						if (jsonObj.has("reserva")) {
							reserva = jsonObj.getBoolean("reserva");
						}
						if (jsonObj.has("marca")) {
							marca = jsonObj.getString("marca");
						}

						if (jsonObj.has("placa")) {
							placa = jsonObj.getString("placa");
						}
						if (jsonObj.has("nombre")) {
							nombre = jsonObj.getString("nombre");
						}
						if (jsonObj.has("apellido")) {
							apellido = jsonObj.getString("apellido");
						}

						if (jsonObj.has("foto")) {
							String foto = jsonObj.getString("foto");
							Log.i("FOTO", ": " + foto);
							// The photo reference is handed to GetPhoto keyed by the service id,
							// so the detail screen can find it.
							GetPhoto.insertPhoto(foto, this.getApplicationContext(), id);
						}
						values.put("NOMBRE",
								nombre);
						Log.i("GCM ", "Nombre " + nombre);
						values.put("APELLIDO",
								apellido);
						values.put("PLACA",
								placa);
						values.put("MARCA",
								marca);
						txt = "El servicio con id: "
								+ id
								+ " ha sido aceptado por un conductor que llegara de 5 a 10 min del tiempo de solicitud";

						// Stops a running chrono; the status branch below turns it off again for type 2
						// regardless.
						if (ChronoManager.chronoActive(this
								.getApplicationContext())) { // valida si esta en
																// espera
							ChronoManager.setChronoOff(this
									.getApplicationContext()); // desactiva el
																// contador
						}

					}

					// Read for every code that reaches this point, but written only for code 5.
					if (jsonObj.has("codigo")) {
						codigo = jsonObj.getString("codigo");
					}

					// Maps codes to the stored ESTADO text: 2 to "Aceptado", 5 to "Conductor
					// llegó", 8 to "Conductor en camino". Any other code, for example 3, writes an
					// empty ESTADO and leaves txt empty.
					if (estado.equals("2")) {
						status = "Aceptado";
						ChronoManager.setChronoOff(getApplicationContext()); // desactiva
																				// el
																				// contador
					} else {
						if (estado.equals("5")) {
							status = "Conductor llegó";
							// Worked case: type "5" with codigo "1234" writes CODIGO "1234" and
							// ESTADO "Conductor llegó". The text tells the user to board only with
							// code 1234.
							values.put(
									"CODIGO",
									codigo);
							txt = "El conductor está al frente, su código es: "
									+ codigo
									+ ". Por su seguridad solo atienda al conductor asignado en el vehículo confirmado";

						} else {
							if (estado.equals("8")) {
								status = "Conductor en camino";
								txt = " Servicio con id: " + id
										+ ". El conductor va en camino";
							}
						}
					}

					values.put("ESTADO",
							status);

					String selection = "ID=?";
					String[] selectionArgs = { id };

					// Updates only the row whose ID matches. For codes other than 2, values holds
					// just ESTADO, plus CODIGO for code 5.
					d.update("MESSAGE", values, selection, selectionArgs);
				}
			}

			Log.i("GCM", txt + " " + estado);
			// The database is closed before the activity is started, so the detail screen reads
			// committed data.
			d.close();
			mDbHelper2.close();

			Log.i("INTENT GCM", "DETAIL SERV ACTI " + id + " ");
			Intent intent = new Intent(this, DetailServActivity.class);// abre la
																		// ventana
																		// de
																		// notificacion
			Bundle extras = new Bundle();
			// Code 3 tells DetailServActivity to refresh ("Actualizar"). Every other code shows
			// the text as a notice. The raw code is passed as "estado" in both cases.
			if (estado.equals("3")) {
				extras.putString("Tipo", "Actualizar");
			} else {
				extras.putString("Tipo", "Notificacion");
			}

			extras.putString("Txt", txt);
			extras.putString("Id", id);
			extras.putString("estado", estado);

			intent.putExtras(extras);
			this.sendNotificationUser(intent);
		}
	}

	/**
	 * Posts a notification with lights, vibration and the app's raw "bird" sound, then starts the
	 * given activity at once. No content intent is set, so the screen opens directly rather than
	 * from a tap on the notification.
	 */
	public void sendNotificationUser(Intent intent) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setDefaults(Notification.DEFAULT_LIGHTS
				| Notification.DEFAULT_VIBRATE).setSmallIcon(R.drawable.ic_launcher);
		Uri uri = Uri
				.parse("android.resource://com.galdetix.taxistatwittero/raw/bird"); // sonido
																						// propio
																						// de
																						// la
																						// app
		mBuilder.setSound(uri);

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		// NEW_TASK is needed to start an activity from a service context. CLEAR_TOP removes
		// activities above an existing instance of the target.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);

		this.stopSelf();
		return;
	}

	/**
	 * Stores a free-text notice in the NOTIF table and then alerts. Drivers are sent to
	 * TaxiMainActivity, and other users to NotificacionesActivity.
	 */
	private void nueva_notif(JSONObject jsonObj) throws JSONException {
		String msj = "";

		SharedPreferences prefs = this.getSharedPreferences(
				"com.galdetix.taxistatwittero.PUSH_FILE",
				Context.MODE_PRIVATE);

		String taxi_id = prefs.getString(
				"com.galdetix.taxistatwittero.USUARIO_USERNAME", "");

		FeedReaderDbHelper mDbHelper2 = new FeedReaderDbHelper(getBaseContext());
		SQLiteDatabase d = mDbHelper2.getWritableDatabase();
		ContentValues values = new ContentValues();

		// titulo must be set by the caller before this call. onHandleIntent sets it from the GCM
		// "title" extra.
		String msj2 = titulo;

		if (jsonObj.has("text"))
			msj = jsonObj.getString("text");
		if (jsonObj.has("id")) {
			String id = jsonObj.getString("id");
			values.put("ID", id);
		}
		if (jsonObj.has("fecha")) {
			String fecha = jsonObj.getString("fecha");
			values.put("FECHA",
					fecha);
		}
		values.put("TITULO", msj2);
		values.put("CONTENIDO",
				msj);
		if (userType.equals("taxi")) {
			// Tags the notice with the driver's username, so notices from several drivers on one
			// device stay apart.
			values.put("TAXI_ID", taxi_id);
		}

		long newRowId = d.insert("NOTIF",
				"null", values);
		// insert returns -1 when the row could not be written, so this log shows failures.
		Log.i(TAG, "newRowId: " + newRowId);
		Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
		d.close();
		mDbHelper2.close();

		if (userType.equals("taxi")) {
			// For type "10", sendNotificationTaxi moves the text into the "ID" extra and the title
			// into "Servicio".
			sendNotificationTaxi("Notificaci\u2014n. ", msj, "10", null, msj2); // para
																			// el
																			// conductor
		} else { // para el usuario
			Intent intent = new Intent(this, NotificacionesActivity.class);// abre
																			// la
																			// ventana
																			// de
																			// notificacion
			intent.putExtra("tipo", "notif");
			intent.putExtra("txt", msj);
			this.sendNotificationUser(intent);
		}
	}

	/**
	 * Stores an app-booked service for a driver and sets NotInme to tell nuevo_serv whether to
	 * alert.
	 */
	public void put_App(JSONObject servNuevo) throws JSONException {
		// Called before NUM_INMEDIATA is read below.
		TaxiMainActivity.checkInmDB(this.getApplicationContext()); 

		SharedPreferences PushFile = this.getSharedPreferences(
				"com.galdetix.taxistatwittero.PUSH_FILE",
				Context.MODE_PRIVATE);
		// An empty value means the driver holds no immediate service.
		String inmedMemory = PushFile.getString(
				"com.galdetix.taxistatwittero.NUM_INMEDIATA", "");
		Log.i("Inmed", ":" + inmedMemory);

		if (servNuevo.has("reserva")) {
			tipoServ = servNuevo.get("reserva").toString();
			if (tipoServ.equals("null")) {
				tipoServ = "";
			}

			// Reservations ("1") are always stored. An immediate service ("0") is stored only when
			// none is held. Worked case: reserva "0" with NUM_INMEDIATA "5" stores nothing and
			// sets NotInme false, so no alert is raised. Any other value is refused in the same
			// way.
			if ((tipoServ.equals("0") && inmedMemory.equals(""))
					|| (tipoServ.equals("1"))) {

				if (servNuevo.has("id")) {
					// A JSON null comes back from toString as the text "null". For id, direccion,
					// fecha and hora that aborts the insert, while the optional fields below are
					// blanked instead.
					id = servNuevo.get("id").toString();
					if (id.equals("null")) {
						return;
					}
				}

				// A key that is absent leaves its field holding whatever an earlier message set,
				// because these are instance fields.
				if (servNuevo.has("direccion")) {
					direccion = servNuevo.get("direccion").toString();
					if (direccion.equals("null")) {
						return;
					}
				}
				if (servNuevo.has("numero")) {
					edificio = servNuevo.get("numero").toString();
					if (edificio.equals("null")) {
						edificio = "";
					}
				}
				if (servNuevo.has("fecha")) {
					fecha = servNuevo.get("fecha").toString();
					if (fecha.equals("null")) {
						return;
					}
				}
				if (servNuevo.has("hora")) {
					hora = servNuevo.get("hora").toString();
					if (hora.equals("null")) {
						return;
					}
				}
				if (servNuevo.has("clientes_id")) {
					clientes_id = servNuevo.get("clientes_id").toString();
					if (clientes_id.equals("null")) {
						clientes_id = "";
					}
				}
				if (servNuevo.has("creado")) {
					creado = servNuevo.get("creado").toString();
					if (creado.equals("null")) {
						creado = "";
					}
				}
				if (servNuevo.has("nombre")) {
					nombre = servNuevo.get("nombre").toString();
					if (nombre.equals("null")) {
						nombre = "";
					}
				}
				if (servNuevo.has("apellido")) {
					apellido = servNuevo.get("apellido").toString();
					if (apellido.equals("null")) {
						apellido = "";
					}
				}
				if (servNuevo.has("twitter")) {
					twitter = servNuevo.get("twitter").toString();
					if (twitter.equals("null")) {
						twitter = "";
					}
				}
				if (servNuevo.has("destino")) {
					destino = servNuevo.get("destino").toString();
					if (destino.equals("null")) {
						destino = "";
					}
				}
				if (servNuevo.has("propina")) {
					propina = servNuevo.get("propina").toString();
					if (propina.equals("null")) {
						propina = "";
					}
				}
				if (servNuevo.has("time")) {
					timeBusy = servNuevo.get("time").toString();
					if (timeBusy.equals("null")) {
						timeBusy = "";
					}
				}

				String taxi_id = PushFile
						.getString(
								"com.galdetix.taxistatwittero.USUARIO_USERNAME",
								"");

				FeedReaderDbHelper mDbHelper2 = new FeedReaderDbHelper(
						getBaseContext());
				SQLiteDatabase d = mDbHelper2.getWritableDatabase();
				ContentValues values = new ContentValues();

				values.put("DIRECCION",
						direccion);
				values.put("EDIFICIO", edificio);
				values.put("HORA", hora);
				// Name and surname are stored together in the single NOMBRE column, separated by a
				// space.
				values.put("NOMBRE", nombre
						+ " " + apellido);
				values.put("FECHA", fecha);
				values.put("ID", id);
				values.put("TWITTER",
						twitter);
				// nuevo_serv sets hastwitter to "0" before calling this method.
				values.put("HASTWITTER",
						hastwitter);
				// New rows start as NUEVO and unread. sendNotificationTaxi's cancel path tests for
				// the NUEVO state.
				values.put("ESTADO",
						"NUEVO");
				values.put(
						"CIUDAD",
						ciudad);
				values.put(
						"CLIENTES_ID",
						clientes_id);
				values.put(
						"CREADO",
						creado);
				values.put("TAXI_ID",
						taxi_id);
				values.put("TYPE",
						tipoServ);
				values.put("DELIVERY_TIME",
						timeBusy);
				values.put("PROPINA",
						propina);
				values.put("DESTINO",
						destino);
				values.put("READ",
						"false");

				long newRowId = d.insert(
						"MESSAGE", "null", values);
				Log.i(TAG, "newRowId: " + newRowId);
				Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

				d.close();
				mDbHelper2.close();
				
				// Reached only after the insert, so true means a row was written.
				NotInme = true;
			}else{
				NotInme = false;
			}
		} else {
			Log.i("JSON NO TIENE RESERVA", "JSON NO TIENE RESERVA");
		}
	}

	/**
	 * Stores a service that came from a tweet. The tweet text goes into the DIRECCION column, and
	 * the date and time come from the device clock via NewServiceActivity rather than from the
	 * payload.
	 */
	public void put_Tw(JSONObject servNuevo) throws JSONException {

		// As in put_App, a null id or null tweet text aborts without inserting.
		if (servNuevo.has("id")) {
			id = servNuevo.get("id").toString();
			if (id.equals("null")) {
				return;
			}
		}
		if (servNuevo.has("twitter_text")) {
			direccion = servNuevo.get("twitter_text").toString();
			if (direccion.equals("null")) {
				return;
			}
		}

		if (servNuevo.has("cliente_twitter")) {
			twitter = servNuevo.get("cliente_twitter").toString();
			if (twitter.equals("null")) {
				twitter = "";
			}
		}
		if (servNuevo.has("creado")) {
			creado = servNuevo.get("creado").toString();
			if (creado.equals("null")) {
				creado = "";
			}
		}
		if (servNuevo.has("reserva")) {
			tipoServ = servNuevo.get("reserva").toString();
			if (tipoServ.equals("null")) {
				tipoServ = "";
			}
		}

		String ahora = NewServiceActivity.now("");
		String hoy = NewServiceActivity.today();

		String taxi_id = this.getSharedPreferences(
				"com.galdetix.taxistatwittero.PUSH_FILE",
				Context.MODE_PRIVATE).getString(
				"com.galdetix.taxistatwittero.USUARIO_USERNAME", "");

		FeedReaderDbHelper mDbHelper2 = new FeedReaderDbHelper(getBaseContext());
		SQLiteDatabase d = mDbHelper2.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("DIRECCION", direccion);
		values.put("ID", id);

		values.put("TWITTER", twitter);
		// nuevo_serv sets hastwitter to "1" before calling this method.
		values.put("HASTWITTER", hastwitter);
		values.put(
				"ESTADO", "NUEVO");
		values.put(
				"CREADO", creado);
		values.put("TAXI_ID", taxi_id);
		values.put("TYPE", tipoServ);

		values.put("READ", "false");
		values.put("FECHA", hoy);
		values.put("HORA", ahora);

		long newRowId = d.insert("MESSAGE",
				"null", values);
		Log.i(TAG, "newRowId: " + newRowId);
		Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

		d.close();
		mDbHelper2.close();
	}
	
	/**
	 * Stores a new service sent to drivers and alerts once. Duplicate pushes for an id already in
	 * the database are neither stored nor alerted. The result is always null.
	 */
	public String nuevo_serv(JSONObject jsonObj) throws JSONException {
		if (jsonObj.has("response")) {
			msg = jsonObj.getString("response");
		}

		// "ServiciosNuevo" must be an object. A missing key throws JSONException to the caller.
		JSONObject servNuevo = (JSONObject) jsonObj.get("ServiciosNuevo");

		String type = "";
		if (servNuevo.has("tipo")) {
			type = servNuevo.get("tipo").toString();
			if (type.equals("null")) {
				type = "";
			}
		}

		// Only the exact value "App" is treated as an app booking. Any other value, including a
		// missing tipo, takes the Twitter path.
		if (type.equals("App")) { // servicios de app
			// Set before put_App because put_App writes it into HASTWITTER.
			hastwitter = "0";
			FeedReaderDbHelper db2 = FeedReaderDbHelper
					.getInstance(getBaseContext());
			// The id key is required here. If it is missing, get throws before anything is stored.
			boolean inDb = db2.inDatabase(servNuevo.get("id").toString());
			if (inDb == false) { // si no existe el servicio en la db: se guarda
				put_App(servNuevo); // put servicio nuevo en la base de datos
				// The alert text reads direccion, which put_App has just filled from this payload.
				if(NotInme == true){
					// llama mensaje push
					sendNotificationTaxi("Servicio Nuevo. ", "Dirección: " + direccion,
							"1", id, "");
				}
			}
		} else { // servicios de twitter
			FeedReaderDbHelper db2 = FeedReaderDbHelper
					.getInstance(getBaseContext());
			boolean inDb = db2.inDatabase(servNuevo.get("id").toString());
			if (inDb == false) {
				// For this path, the alert's "Dirección" is the tweet text that put_Tw stored in
				// direccion.
				hastwitter = "1";
				put_Tw(servNuevo);// put servicio nuevo en la base de datos
				// llama mensaje push
				sendNotificationTaxi("Servicio Nuevo. ", "Dirección: " + direccion,
						"1", id, "");
			}
		}
		
		return null;
	}

	/**
	 * Alerts a driver and opens TaxiMainActivity with Type, ID and Servicio extras. Types "9" and
	 * "10" always alert. Any other type acts only when the service ID is in the driver database;
	 * otherwise nothing is shown.
	 */
	private void sendNotificationTaxi(String title, String mss, String type,
			String ID, String titulo) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
	
		Intent resultIntent = new Intent(this, TaxiMainActivity.class); // abre
																		// la
																		// ventana
																		// de
																		// notificacion
		
		boolean isActive = TaxiMainActivity.isActive;
		
		
		resultIntent.putExtra("Type", type);
		resultIntent.putExtra("ID", ID);
		resultIntent.putExtra("Servicio", tipoServ); // 0 immediate o 1 reserva

		// SINGLE_TOP lets an instance already on top receive the intent through onNewIntent.
		// REORDER_TO_FRONT brings an existing instance forward instead of creating another.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// Logout and notice messages do not refer to a stored service, so they skip the database
		// check below.
		if (type.equals("9") || type.equals("10")) {
			if (type.equals("10")) {
				resultIntent.putExtra("ID", mss);
				resultIntent.putExtra("Servicio",titulo); 
			}
			 
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setDefaults(Notification.DEFAULT_LIGHTS
					| Notification.DEFAULT_VIBRATE).setSmallIcon(R.drawable.ic_launcher);

			Uri uri = Uri
					.parse("android.resource://com.galdetix.taxistatwittero/raw/bird");
			mBuilder.setSound(uri);

			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

			resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(resultIntent);

			this.stopSelf();
			return;
		} else {
			FeedReaderDbHelper dbUser = FeedReaderDbHelper.getInstance(this.getApplicationContext());
			Boolean inDb = dbUser.exist(ID);
			if (inDb) {
				// A cancellation for a service still in NUEVO state opens the main screen
				// silently. Worked case: type "4" for id "77" stored as NUEVO starts the activity
				// with no sound or notification.
				if (title.equals("Servicio Cancelado. ")) {
					FeedReaderDbHelper dbw = FeedReaderDbHelper.getInstance(this.getApplicationContext());
					String estado = dbw.getState(ID);
					if (estado.equals("NUEVO")) {
						resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						this.startActivity(resultIntent);

						this.stopSelf();
						return;
					}
				}
				
				// While TaxiMainActivity reports itself active, the alert and the launch happen
				// without checking registration.
				if (isActive) {// Valida si la app estaba corriendo
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
							this)
							.setDefaults(Notification.DEFAULT_LIGHTS
									| Notification.DEFAULT_VIBRATE).setSmallIcon(R.drawable.ic_launcher);

					Uri uri = Uri
							.parse("android.resource://com.galdetix.taxistatwittero/raw/bird");
					mBuilder.setSound(uri);

					mNotificationManager.notify(NOTIFICATION_ID,
							mBuilder.build());

					resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					this.startActivity(resultIntent);

					this.stopSelf();
				} else {// sino se crea la notificacion
					// The default here is false, so when the app is not active, an install without
					// the flag shows nothing.
					boolean seRegistro = getSharedPreferences(
							"com.galdetix.taxistatwittero.PUSH_FILE",
							Context.MODE_PRIVATE).getBoolean(
							"com.galdetix.taxistatwittero.REGISTRO_PUSH",
							false);

					if (seRegistro) {// si esta logueado se crea la
										// notificacion
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
								GCMIntentService.this)
								.setDefaults(Notification.DEFAULT_LIGHTS
										| Notification.DEFAULT_VIBRATE).setSmallIcon(R.drawable.ic_launcher);

						Uri uri = Uri
								.parse("android.resource://com.galdetix.taxistatwittero/raw/bird");
						mBuilder.setSound(uri);

						mNotificationManager.notify(NOTIFICATION_ID,
								mBuilder.build());
					
						// The explicit component uses the application's package name, and the
						// activity is started from the application context.
						resultIntent.setComponent(new ComponentName(getApplicationContext().getPackageName(),
                                TaxiMainActivity.class.getName()));
						resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);

						getApplicationContext().startActivity(resultIntent);
						stopSelf();

					}
				}
			}
		}
	}
}
