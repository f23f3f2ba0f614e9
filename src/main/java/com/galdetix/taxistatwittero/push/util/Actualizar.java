/*
 * Checks one taxi service against the server and reacts to its state in dialogs and in the local
 * database. update() stores its arguments in static fields and starts a SendTask, which downloads
 * the JSON for "?id=" plus the id off the main thread. onPostExecute restores those statics for
 * its own call and then branches: a connection-error dialog, a cancel through Cancelar on status
 * "501" when no chrono runs, the server's text for other non-"200" statuses, or servAceptado on
 * "200". The private helpers read the statics, so they only work after update() has set them. Type
 * "autom" silences the onPostExecute dialogs, but not those raised by servAceptado.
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
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galdetix.taxistatwittero.general.network.DownloadUrl;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser;
import com.galdetix.taxistatwittero.usuario.ChronoActivity;
import com.galdetix.taxistatwittero.usuario.ChronoManager;
import com.galdetix.taxistatwittero.usuario.DetailServActivity;
import com.galdetix.taxistatwittero.usuario.NewServiceActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Actualizar {
	
	static Context context;
	public static Activity activity;
	static JSONObject jsonDATA;
	public static JSONObject jsonInit;
	static SharedPreferences sharedPref;
	public static String url;
	public static String UPDATE_URL = "https://api.example/servicios_nuevos/verificar_servicio.json";
	public static final int NOTIFICATION_ID = 1;
	public static String id = "";
	/**
	 * Status text the caller last showed. servAceptado compares it with the newly derived status
	 * to choose between a toast and an alert.
	 */
	public static String statPrev = "";
	public static String marca = "";
	public static String placa = "";
	public static String nombre = "";
	public static String foto = "";
	public static String apellido = "";
	public static String estado = "";
	public static String codigo = "";
	/**
	 * Status text derived by servAceptado. Estado values other than 2, 4 and 7 leave whatever an
	 * earlier call stored here.
	 */
	public static String status = "";
	public static String hora = "";
	public static String fecha = "";
	/**
	 * Shared between onPreExecute, which creates it, and onPostExecute, which dismisses it.
	 */
	public static ProgressDialog loading;
	public static String type;
	public static String ID;
	/**
	 * Set to the service id just before Cancelar.cancel runs, and cleared to "" before a resend.
	 */
	public static String Cancelando = "";

	
    /**
     * Always returns "" at once; the outcome arrives later on the main thread through
     * SendTask.onPostExecute. It must be called on the main thread, because it executes an
     * AsyncTask and onPreExecute builds a dialog.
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
		// For example, id "42" gives UPDATE_URL followed by "?id=42".
		url += "?id="+id;
		Log.i("GET DATA", url);

		// A new task is made on each call, because an AsyncTask instance can only be executed
		// once.
		SendTask task = new SendTask();
		task.execute(new String[] { url });
		
		return "";
    }

/**
 * Downloads off the main thread and handles the result back on it. Its fields are captured when it
 * is constructed inside update(), right after the statics were set.
 */
public static class SendTask extends AsyncTask<String, Context, String> {
	// Each task keeps the call that started it, because a later update() overwrites the statics.
	private final String tipo = type, idServ = ID, previo = statPrev;
	private final Activity act = activity;
	private JSONObject json;

	@Override
    protected void onPreExecute() {
      super.onPreExecute();
      Log.i("PreExecute", "PRE");
      
      // The progress dialog is only created while one of these screens is active. onPostExecute
      // dismisses it under the same condition.
      if (ChronoActivity.ChrActivityIsActive || DetailServActivity.DetailIsActive) {
    	  loading = new ProgressDialog(activity);
		  loading.setCancelable(false);
      	
	  	  loading .setMessage("Actualizando...");	  
	  	  if (loading != null && !activity.isFinishing()) {
		  		loading .show();
		  		}
      	} 
      }
	
    @Override
    protected String doInBackground(String... urls) {
			// The result is only "error" or "true".
			try {
				// Any IOException, NumberFormatException or JSONException from the download
				// becomes the "error" result.
				json = DownloadUrl.downloadUrl(urls[0]);
						
				Log.i("ACTUALIZAR", "JSON  "+ json.toString());
				
			}
			 catch (IOException e) {
					Log.i("ContentProviderProtocol", "Operaci—n con ContentProvider fallida");
		    		System.out.println("ERROR en DownloadUrl.downloadUrl(urls[0])");
		    		return "error";
		    	} 
			 catch (NumberFormatException e) {
					Log.i("ContentProviderProtocol", "Operaci—n con ContentProvider fallida");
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
    	// Puts this task's values back into the statics before any helper runs. This way
    	// servAceptado, message and alerta act on the call that started this task, even if another
    	// update() ran in the meantime.
    	type = tipo; ID = idServ; statPrev = previo; activity = act; jsonDATA = json;
    	 // Uses the same screen condition as onPreExecute, so the dialog created there is the one
    	 // dismissed here.
    	 if (ChronoActivity.ChrActivityIsActive || DetailServActivity.DetailIsActive) {
    		if (loading != null) loading.dismiss();  
    	 }
    	 
    	String status = "";
    	String text = "";
    	
    	   // The "error" result leads to the connection-error dialog unless the call type is
    	   // "autom".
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
    	  
    		   
    	   // con los datos que me devuelve la peticion
   		try {
			// If there is no "response" object, nothing is updated and no dialog is shown.
			if(jsonDATA.has("response")) {
				
				JSONObject response;
				response = jsonDATA.getJSONObject("response");
			
						
			     // status comes from the top level of the JSON and text from inside "response". A
			     // missing status stays "" and so counts as not "200".
			     if (jsonDATA.has("status")){
			    	 status = (String) jsonDATA.get("status");
			     }
			     
			     if (response.has("text")){
			    	 text = (String) response.get("text");
			     }
				 
			     if (!status.equals("200")) {
			    	 // Status "501" cancels the service through Cancelar with source "App" only
			    	 // when ChronoManager reports no active chrono. With a chrono running, the
			    	 // else branch applies and only the server text is shown.
			    	 if (status.equals("501") && !ChronoManager.chronoActive(context)) {
				    		Cancelando = ID;
				    		Cancelar.cancel(activity, ID, context, "App");
				    		 if (!type.equals("autom")) {
				    			message("", "delete");
				    		 }
			    	 } else {
			    		 if (!type.equals("autom")) {
			    			 message(text, "");
			    		 }
			    	 }
			    	 
			     } else {
			    	// Only status "200" applies the response to the stored service.
			    	servAceptado(response);
				} 
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
  
    	   
    }
      
      } 
    }
}
    
    /**
     * Acts only when the service id is already stored locally and the response has "estado".
     * Estado 3 or 6, and estado 5, delete the row and show a message whose Ok returns to
     * NewServiceActivity. Any other estado updates the row, informs the user and may start the
     * chrono update.
     */
    private static void servAceptado(JSONObject jsonObj) throws JSONException{
    	
    	Log.i("Servicio", "Actualizando DB");		    	
        
        if (jsonObj.has("id_servicio")) id = jsonObj.getString("id_servicio");
        // When both keys are present, "servicio" wins because it is read second.
        if (jsonObj.has("servicio")) id = jsonObj.getString("servicio");
		
		// Actualizacion a la BD
		FeedReaderDbHelperUser.getInstance(context);
				
		if (FeedReaderDbHelperUser.exist(id) && jsonObj.has("estado")) {
					
			estado = (jsonObj.getString("estado"));
			
					if (estado.equals("3") || estado.equals("6")){
						FeedReaderDbHelperUser.getInstance(context);
						FeedReaderDbHelperUser.deleteServ(id);
						message("Lo sentimos. El servicio con id: " +id+ " ha sido cancelado.","delete");
						
						Log.i("Actualizar", "Lo sentimos. El servicio con id: " +id+ " ha sido cancelado."+ estado);
						
					} else if (estado.equals("5")) {
						FeedReaderDbHelperUser.getInstance(context);
						FeedReaderDbHelperUser.deleteServ(id);
						message("Gracias por utilizar nuestros servicios #TaxistasTwitteros De @RutaCabs.", "delete");
						Log.i("Actualizar", "Lo sentimos.el servicio con id: " + id+ " ha terminado."+estado);
					} else {
					
					// Every other estado updates the existing MESSAGE row. Fields missing from the
					// response keep the values an earlier call left in the statics.
					FeedReaderDbHelperUser mDbHelper = new FeedReaderDbHelperUser(context);
						// Gets the data repository in write mode
						SQLiteDatabase db = mDbHelper.getWritableDatabase();
	// Create a new map of values, where column names are the keys
						ContentValues values = new ContentValues();
						if (jsonObj.has("marca")) marca = jsonObj.getString("marca");
						if (jsonObj.has("placa")) placa = jsonObj.getString("placa");
						if (jsonObj.has("nombre")) nombre = jsonObj.getString("nombre");
						if (jsonObj.has("hora")) hora = jsonObj.getString("hora");
						if (jsonObj.has("fecha")) fecha = jsonObj.getString("fecha");
						if (jsonObj.has("apellido")) apellido = jsonObj.getString("apellido");
						if (jsonObj.has("foto")) {
							foto = jsonObj.getString("foto");
							Log.i("FOTO", ": "+ foto);
							GetPhoto.insertPhoto(foto, context, id);
							
							}
						 if (jsonObj.has("codigo")) codigo = jsonObj.getString("codigo");
						 
	    // For estado "2", the chrono is switched off only when it belongs to this service.
	    if (estado.equals("2")){
						 
	    	String idChrono = ChronoManager.getIdChrono(context);
						 
								   
	            if (idChrono.equals(id)){
	            			ChronoManager.setChronoOff(context);
		                   }
	            
						 status = "Aceptado";
					}
						
					 else if (estado.equals("4")){
						 status = "Conductor lleg\u2014";
						 // The code is written to the row only for estado "4"; other states leave
						 // the stored CODIGO unchanged.
						 values.put("CODIGO", codigo);
						
					} else if (estado.equals("7")){
						status = "Conductor en camino";
					}
					
					
					
					values.put("ESTADO", status);
					values.put("NOMBRE", nombre);
					values.put("APELLIDO", apellido);
					values.put("PLACA", placa);
					values.put("MARCA", marca);
					
					String selection = "ID=?";
					 // Rows are matched by ID. exist(id) was checked above, so a matching row is
					 // expected.
					 db.update("MESSAGE", values, selection, new String[] { id });
						
				// Close database
						db.close();
					    mDbHelper.close();
					    
					    Log.i("Actualizar", status + " " +id);
					
					// If the derived status equals the one the caller passed in, only a toast
					// appears. Otherwise an alert is shown, and its Ok opens DetailServActivity
					// for this id.
					if (statPrev.equals(status)) {
							String txt = "No han habido cambios en el servicio";
							Toast toast = Toast.makeText(context, txt, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
							toast.show();
					} else {
					
					
					 // Estado "4" gets the pickup alert that includes the code; every other change
					 // gets a generic status-change alert.
					 if (estado.equals("4")){
						 alerta("El conductor está al frente, su código es: "+ codigo + ". Por su seguridad solo atienda al conductor asignado en el vehículo confirmado", id);
					} else {
					  alerta("El servicio con ID: "+ id + " cambió de estado a: "+status, id);
					}
					}
					 FeedReaderDbHelperUser.getInstance(context);
					 // This local type is the service type read from the database, and it hides
					 // the static call type.
					 String type = FeedReaderDbHelperUser.getType(id);
					 
					 // Immediate services always start the chrono update. Scheduled services start
					 // it only when they are dated today and due in under an hour.
					 if (type.equals("Inmediato")) {
							   DetailServActivity.startChronUpdate(activity,context,id, status);
						} else {
							 if (fecha.equals(NewServiceActivity.today())) {
								 
								  
								  // Obtengo hora del servicio programado
								  
					    		  String date = hora ;
					    		  // hora must hold two-digit hour and minute fields at positions
					    		  // 0-1 and 3-4, as in "14:30".
					    		  int horaR = Integer.parseInt(date.substring(0, 2));
						    	  int minR = Integer.parseInt(date.substring(3, 5));
						    	   
						    	  int horaSecsR = (int) TimeUnit.HOURS.toSeconds(horaR);
						    	  int minSecsR = (int) TimeUnit.MINUTES.toSeconds(minR);
						    	  int timeRSecs = horaSecsR + minSecsR;
						    	  
						    	  // Obtengo hora exacta del movil
						    	  
						    	  Calendar cal2 = Calendar.getInstance();
						    	  int hour = cal2.get(Calendar.HOUR_OF_DAY);
						    	  int minute = cal2.get(Calendar.MINUTE);
						    	  
						    	  int horaSecs = (int) TimeUnit.HOURS.toSeconds(hour);
						    	  int minSecs = (int) TimeUnit.MINUTES.toSeconds(minute);
						    	  int timeSecs = horaSecs + minSecs;
						    	  
						    	  // El tiempo del servicio menos el tiempo exacto actual
						    	  
						    	  int timeServ = timeRSecs - timeSecs;
						    	  
						      if (timeServ < 3600) {
						      	Log.i("DetailServ", "Start update process, less 1 hour");
						    	    DetailServActivity.startChronUpdate(activity,context,id, status);  
						    	    
						      } else {
						    	  Log.i("DetailServ", "Start update process, more 1 hour");
						      }
						    }
							 }
					
					}
					
		    		}
		    
    	
    }
    
  
    
    /**
     * Shows msg with an Ok button that opens DetailServActivity with Tipo "Update" and the given
     * Id, then finishes the current activity. Nothing is shown while the activity is finishing.
     */
    private static void alerta(String msg, final String id) {
    	
      	Log.i("ALERTA", "entra");
		 
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(msg);
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		               // User clicked OK button
		        	   Intent intent	= new Intent(activity, DetailServActivity.class); 
		       		   Bundle extras 	= new Bundle();
		       		   
		       		   extras.putString("Tipo", "Update");
		       		   extras.putString("Id", id);
		       		   
		       		   intent.putExtras(extras);
		       		   activity.startActivity(intent);
		       		   activity.finish();
		           }
		       });
		
		if (!activity.isFinishing()) {
			AlertDialog alert = builder.create();
			alert.show();
		}
    }
    
    /**
     * Chooses a dialog by type. "error" gives a fixed connection-error notice whose Ok does
     * nothing. "delete" with empty text asks whether to retry: Si resends through SendService and
     * No returns to NewServiceActivity. Anything else shows the given text, and its Ok deletes the
     * service and returns only when type is "delete".
     */
    private static void message(String string, final String type) {

    	 if (type.equals("error")) {
    		 
           	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
           	builder.setMessage("Error en conexi\u00f3n, intentarlo de nuevo").setTitle("Error").setCancelable(false).setPositiveButton("Ok", new  DialogInterface.OnClickListener() {
          		    public void onClick(DialogInterface dialog, int id) {
          		    	}
          		});
           	if (!activity.isFinishing()) {
           	AlertDialog alert = builder.create();
           	alert.show();
             }     
          } else if (type.equals("delete") && string.equals("")) {
           	
	    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    			builder.setMessage("Lamentamos informarle que no ubicamos conductor disponible por su sector, gracias por contar con TaxistasTwitteros de RutaCabs ¿Desea intentarlo de nuevo?").setCancelable(false)
				
	    		.setPositiveButton("Si", new DialogInterface.OnClickListener() {
	    		    public void onClick(DialogInterface dialog, int id_ok) {
						   if (type.equals("delete")) {
							   try {
								   Cancelando = "";
									SendService.send(activity, context, "resend", ID);
								} catch (InterruptedException e) {
									e.printStackTrace();
								} catch (ExecutionException e) {
									e.printStackTrace();
								}
						   }
	    		    }
	       })
	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int idno) {
	        	   
	        	   if (type.equals("delete")) {
						activity.startActivity(new Intent(activity, NewServiceActivity.class));
						activity.finish();	
					} 
	           }
	       
	       });
	    		if (!activity.isFinishing()) {
	    		AlertDialog alert = builder.create();
	    		alert.show();
	    		}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    	builder.setMessage(string).setCancelable(false)
			
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id_ok) {
								   if (type.equals("delete")) {
									   FeedReaderDbHelperUser.getInstance(context);
									   // Deletes by the static ID, the id this update was started
									   // for, rather than by the id parsed in servAceptado.
									   FeedReaderDbHelperUser.deleteServ(ID);
										activity.startActivity(new Intent(activity, NewServiceActivity.class));
										activity.finish();
									   
									   
								   }
						   }
					});
		    	if (!activity.isFinishing()) {
		    	AlertDialog alert = builder.create();
		    	alert.show();
		    		}
				
			}
    	
    	 
     }

}
