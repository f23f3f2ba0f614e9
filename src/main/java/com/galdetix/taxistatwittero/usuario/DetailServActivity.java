/*
 * Shows one taxi service, read from the local user database by the id in the launching intent,
 * with driver, vehicle, date, time, state and code, and wires buttons to cancel, refresh, share,
 * add to calendar and go back. onCreate branches on the intent's "Tipo" extra: "Cierre" only shows
 * a dialog that logs out, an empty id redirects to the chronometer or new-service screen, and
 * otherwise the row is displayed and an automatic refresh may be scheduled. The static
 * DetailIsActive flag, set and cleared by the lifecycle methods, is read by the delayed refresh in
 * startChronUpdate so that it skips work once this screen is no longer in front. Notification
 * intents also show a dialog whose OK button acts on the state code passed in.
 */
package com.galdetix.taxistatwittero.usuario;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galdetix.taxistatwittero.MainRegisterActivity;
import com.galdetix.taxistatwittero.R;
import com.galdetix.taxistatwittero.general.constante.Constante;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser;
import com.galdetix.taxistatwittero.push.util.Actualizar;
import com.galdetix.taxistatwittero.push.util.Cancelar;
import com.galdetix.taxistatwittero.push.util.GetPhoto;

import java.util.Calendar;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class DetailServActivity extends Activity {
	String ID;
	/**
	 * Application context kept statically so that the static setPhoto can build its ImageLoader;
	 * it is only assigned in onCreate, so setPhoto depends on onCreate having run.
	 */
	static Context context;
	String estado;
	/**
	 * Reasons offered in the cancel dialog; the text of the chosen entry is passed to
	 * Cancelar.cancel.
	 */
	public final CharSequence[] motivTodos = Constante.user.motivTodos;
	String selection = "false";
	/**
	 * True while the screen is started or resumed; the delayed refresh posted by startChronUpdate
	 * reads it and does nothing once it is false.
	 */
	public static boolean DetailIsActive=false;
	CountDownTimer checker;
	/**
	 * Cleared when a refresh is posted and set again when it runs, so at most one delayed refresh
	 * is pending at a time, shared by all instances.
	 */
	static Boolean active=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DetailIsActive = true;
		setContentView(R.layout.activity_detail_serv);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// The extras bundle and "Tipo" must be present, since equals is called on them directly.
		String tipoIntent = extras.getString("Tipo");
		
		context = this.getApplicationContext();
		
		if(tipoIntent.equals("Cierre")) {
			String msg = extras.getString("Txt");
			message(msg,"close","");
		} else {
			String id = extras.getString("Id");
			// With no id, the chronometer screen (with its own id) or the new-service screen opens
			// instead, and finish keeps this screen off the back stack.
			if(id == null || id.equals("")) {
				Intent i;
				if(ChronoManager.chronoActive(getApplicationContext())) {
					String id2 = ChronoManager.getIdChrono(getApplicationContext());
		    		i = new Intent(this,ChronoActivity.class); 
		    		i.putExtra("ID", id2);
				} else {
					i = new Intent(this,NewServiceActivity.class);
				}
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
				return;
			}
	
			// An "Actualizar" intent requests a refresh before the row is read below; its
			// exceptions are only printed.
			if (tipoIntent.equals("Actualizar")){
				try {
					Actualizar.update(this,getApplicationContext(),id,"button","Nuevo");
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
			
			FeedReaderDbHelperUser.getInstance(getApplicationContext());
			Cursor cursor = FeedReaderDbHelperUser.query_service(id);
			String reserva;
			
			// Only the first matching row is used; with no row, no view is filled and no button is
			// wired, but the cursor is still closed.
			if (cursor.moveToFirst()){

				//Bring the information to the string
				reserva = cursor.getString(cursor.getColumnIndexOrThrow("TYPE"));
				int HORA = cursor.getColumnIndexOrThrow("HORA");
				int FECHA = cursor.getColumnIndexOrThrow("FECHA");
				int MARCA = cursor.getColumnIndexOrThrow("MARCA");
				int PLACA = cursor.getColumnIndexOrThrow("PLACA");
				int NOMBRE = cursor.getColumnIndexOrThrow("NOMBRE");
				int APELLIDO = cursor.getColumnIndexOrThrow("APELLIDO");
				int CODIGO = cursor.getColumnIndexOrThrow("CODIGO");
				int ESTADO = cursor.getColumnIndexOrThrow("ESTADO");
				int DIRECCION = cursor.getColumnIndexOrThrow("DIRECCION");
				int NUMERO = cursor.getColumnIndexOrThrow("EDIFICIO");
				int AGENDA = cursor.getColumnIndexOrThrow("AGENDA");
				
				String fecha = ("Fecha: "+cursor.getString(FECHA)+". ");
				String direccion = cursor.getString(DIRECCION);
				String numero = cursor.getString(NUMERO);
				String hora = ("Hora: "+cursor.getString(HORA)+". ");
				String marca = ("Marca: "+cursor.getString(MARCA)+". ");
				String placa = ("Placa: "+cursor.getString(PLACA)+". ");
				String codigo = cursor.getString(CODIGO);
				String nombre =	("Conductor: " + cursor.getString(NOMBRE)+ " " +cursor.getString(APELLIDO)+". ");
				estado = cursor.getString(ESTADO);
				String cal = cursor.getString(AGENDA);
	
				ImageView agendaButton = (ImageView) findViewById(R.id.agendar);
				
				if(reserva.equals("Reserva")){
					//Start agenda management
					if(!cal.equals("1")){
						agendaButton.setVisibility(View.VISIBLE);
						agenda(id);
					} else {
						agendaButton.setVisibility(View.GONE);
					}
					
					//Start update management
					if(cursor.getString(FECHA).equals(NewServiceActivity.today())){
						String date = cursor.getString(HORA);
						// HORA is read as "HH:MM", taking characters 0-1 as hours and 3-4 as
						// minutes, then both times are turned into seconds since midnight.
						int horas2 = Integer.parseInt(date.substring(0, 2));
						int minutos2 = Integer.parseInt(date.substring(3, 5));
						int hh2 = (int)TimeUnit.HOURS.toSeconds(horas2);
						int mmss2 = (int)TimeUnit.MINUTES.toSeconds(minutos2);
						
						int timeRSecs = hh2+mmss2;
						
						Calendar now = Calendar.getInstance();
						int horas = now.get(Calendar.HOUR_OF_DAY);
						int minutos = now.get(Calendar.MINUTE);
	
						int hh = (int)TimeUnit.HOURS.toSeconds(horas);
						int mmss = (int)TimeUnit.MINUTES.toSeconds(minutos);
						
						int timeSecs = hh + mmss;
						
						// Example: a booking at "14:30" gives 52200 s, and 13:45 now gives 49500
						// s; the difference of 2700 is under 3600, so the refresh starts. A time
						// already past gives a negative difference and also starts it.
						if((timeRSecs - timeSecs)<3600){
							Log.i("DetailServ", "Start update process, less 1 hour");
							startChronUpdate(this,getApplicationContext(),id,estado);
						} else {
							Log.i("DetailServ", "Start update process, more 1 hour");
						}
					}
				} else {
					// Services that are not reservations always start the refresh and never offer
					// the calendar button.
					startChronUpdate(this,getApplicationContext(),id,estado);
					agendaButton.setVisibility(View.GONE);
				}
	
				ImageView previous = (ImageView) findViewById(R.id.previous);
				onClickPrevious(previous);
				
				TextView nombreT = (TextView) findViewById(R.id.NombreDetail);
				TextView marcaT = (TextView) findViewById(R.id.MarcaDetail);
				TextView placaT = (TextView) findViewById(R.id.PlacaDetail);
				TextView estadoT = (TextView) findViewById(R.id.EstadoDetail);
				TextView idT = (TextView) findViewById(R.id.Id);
				TextView fechaT = (TextView) findViewById(R.id.FechaDetail);
				TextView horaT = (TextView) findViewById(R.id.HoraDetail);
				TextView codigoT = (TextView) findViewById(R.id.CodigoDetail);
	
				GetPhoto.getPhoto(this, id, getApplicationContext());
				
				nombreT.setText(nombre);
				horaT.setText(hora);
				idT.setText("ID: "+id);
				fechaT.setText(fecha);
				placaT.setText(placa);
				marcaT.setText(marca);
				estadoT.setText("Estado del servicio: "+estado);
				// The code line is hidden when the stored code is null or empty.
				if(codigo!=null && !codigo.equals("")){
					codigoT.setText("C\u00f3digo: "+codigo);
				} else {
					codigoT.setVisibility(View.GONE);
				}
				
				cancelar(id);
				actualizar(id);
				compartir(direccion,numero,nombre,placa);
				
				// For notifications, the dialog's action depends on the intent's "estado" extra,
				// not on the state read from the database.
				if(tipoIntent.equals("Notificacion")) {
					String text = extras.getString("Txt");
					String estado = extras.getString("estado");
					message(text,estado,id);
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * Must be called on a thread with a Looper, since the Handler binds to the calling thread. On
	 * the first pass, if the service still exists, the screen is active and nothing is pending, it
	 * clears active and posts one refresh for 180000 ms (three minutes) later. The next pass sees
	 * active as false and exits, so each call posts at most one refresh.
	 */
	public static void startChronUpdate(final Activity act,final Context context,final String id,final String estado){
		while (true){
		FeedReaderDbHelperUser.getInstance(context);
		if(!FeedReaderDbHelperUser.exist(id)||!DetailIsActive || !active){
			break;
		}
		
		Log.i("start Chrono update"," chrono checker");
		active = false;
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			public void run(){
				Log.i("handler Chrono update"," handler chrono checker");
				// active is restored before the checks, so a later call can post again even when
				// this run skips the update.
				active = true;
				
				FeedReaderDbHelperUser.getInstance(context);
				// The update runs as "autom" only if the service row still exists and the screen
				// is still in front when the delay ends.
				if(FeedReaderDbHelperUser.exist(id)&&DetailIsActive) {
					try {
						Actualizar.update(act,context,id,"autom",estado);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				}
			}
		},180000);
		}
	}

	/**
	 * Lets the user add the booked service to the calendar and hides the button afterwards.
	 */
	private void agenda(final String id){
		findViewById(R.id.agendar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView agendaButton = (ImageView) findViewById(R.id.agendar);
				// The button is hidden before addCal runs, so it cannot be tapped a second time.
				agendaButton.setVisibility(View.GONE);
				FeedReaderDbHelperUser.addCal(id,getApplicationContext());
			}
		});
	}

    /** Goes back to the list of services */
    @Override
    public void onBackPressed() {
    	Intent intent = new Intent(this, ListaServActivity.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// The flag is cleared before leaving, so a refresh that is still pending does nothing.
    	DetailIsActive = false;
    	startActivity(intent);
    	finish();
    }
    
    
    /**
     * estado must not be null, since equals is called on it inside the OK handler; the dialog
     * cannot be dismissed without pressing OK.
     */
    private void message(String string, final String estado, final String id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(DetailServActivity.this);
	           
    	builder.setMessage(string)
	          .setCancelable(false)
	          .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        	  public void onClick(DialogInterface dialog, int id2) {    
	        		  
	        		  // States "6", "4" and "9" remove the calendar entry and the local service
	        		  // row, then open the new-service screen.
	        		  if(estado.equals("6")||estado.equals("4")||estado.equals("9")){
	        			  FeedReaderDbHelperUser.deleteCal(getApplicationContext(),id);
	        			  FeedReaderDbHelperUser.getInstance(getApplicationContext());
	        			  FeedReaderDbHelperUser.deleteServ(id);
	        			  Intent leave = new Intent(DetailServActivity.this,NewServiceActivity.class);
	        			  startActivity(leave);
	        			  finish();
	        		  }
	        		  // State "10" leaves for the new-service screen but keeps the row.
	        		  if(estado.equals("10")){
	        			  Intent leave = new Intent(DetailServActivity.this,NewServiceActivity.class);
	        			  startActivity(leave);
	        			  finish();
	        			  }
	        		  if(estado.equals("close")) {
	        			  cerrar_sesion();
	        		  }
	        	  }
	          });
		// The dialog is built only while the activity is not finishing, so that nothing is shown
		// on a closing screen.
		if(!DetailServActivity.this.isFinishing()){
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
    
    private void cerrar_sesion(){
    	// Logging out clears the registration flags and the stored provider id, user id, email and
    	// username; commit writes them synchronously before the register screen starts.
    	final String PREF_FILE_NAME = "com.galdetix.taxistatwittero.PUSH_FILE";
    	SharedPreferences sharedPref = getSharedPreferences(
    			PREF_FILE_NAME,
    			Context.MODE_PRIVATE);
    			
    			SharedPreferences.Editor editor = sharedPref.edit();
    			editor.putBoolean("com.galdetix.taxistatwittero.REGISTRO_SERVER", false);
    			editor.putBoolean("com.galdetix.taxistatwittero.REGISTRO_PUSH", false);
    			editor.putString("com.galdetix.taxistatwittero.PROVIDER_ID", "");
    			editor.putString("com.galdetix.taxistatwittero.USUARIO_ID", "");
    			editor.putString("com.galdetix.taxistatwittero.USUARIO_CORREO", "");
    			editor.putString("com.galdetix.taxistatwittero.USUARIO_USERNAME", "");
    			editor.commit();
    			DetailIsActive = false;
          	  	Intent leave = new Intent(DetailServActivity.this,MainRegisterActivity.class);
          	  	startActivity(leave);
          	  	finish();
    }
    private void actualizar(final String id){
		findViewById(R.id.actualizar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					// Passes the state read from the database row in onCreate.
					Actualizar.update(DetailServActivity.this,getApplicationContext(),id,"button",estado);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		});
    }
    
    private void compartir(final String direccion, final String numero, final String nombre, final String placa) {
		findViewById(R.id.compartir).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Compartir carrera");
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND); 
				sharingIntent.setType("text/plain");
				// placa and nombre already carry their "Placa: " / "Conductor: " prefixes and
				// trailing periods from onCreate, so they appear that way in the shared text.
				String shareBody = "Voy en el Taxi"+placa+" "+nombre+" de @ExampleCab. Descargala http://download.example/app ";
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Taxistas Twitteros");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, "Compartir"));
				}
		});
    }
    
    public void cancelar(final String id) {
		findViewById(R.id.cancelar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DetailServActivity.this);
				builder.setTitle("Indique motivo de cancelación");

				// -1 means no reason is preselected; tapping one closes this list and opens a
				// confirmation whose "Si" passes that reason's text to Cancelar.cancel.
				builder.setSingleChoiceItems(motivTodos, -1, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				        	
				        	final String value = motivTodos[item].toString();
				        	Log.i("CANCELAR", "Selected position:" + value);
				        	dialog.cancel();
				        	
				        	AlertDialog.Builder builder = new AlertDialog.Builder(DetailServActivity.this);
					           
					        builder.setMessage("¿Está seguro que desea cancelar el servicio?. Motivo: "+value);
					        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            	Log.i("Cancelar servicio", "Confirmo");
									try {
										Cancelar.cancel(DetailServActivity.this,id,getApplicationContext(),value);
									} catch (InterruptedException e) {
										e.printStackTrace();
									} catch (ExecutionException e) {
										e.printStackTrace();
									}
					            }
					        });

					        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int id) {
					            	Log.i("Cancelar servicio", "No confirmo");
					            	// "No" only resets selection; the dialog closes and nothing is
					            	// cancelled.
					            	selection="false";
					            }
					        });

					        if(!DetailServActivity.this.isFinishing()){
								AlertDialog alert = builder.create();
								alert.show();
					        }
					        Log.i("Cancelar servicio", "Seleccion");
				        }
				    });

				if(!DetailServActivity.this.isFinishing()) {
					AlertDialog alert = builder.create();
					alert.show();
					// The first row is checked only visually after showing; the item listener
					// fires only on a tap, so nothing is cancelled until the user picks and
					// confirms.
					alert.getListView().setItemChecked(0, true); 
				}
			}
		});
    }

    /** Goes back to the list of services when the user clicks the previous button */
    private void onClickPrevious(ImageView previous) {
        findViewById(R.id.previous).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	// The flag is cleared before the list screen starts, so a pending refresh is
            	// skipped.
            	DetailIsActive = false;
        		Intent i = new Intent(DetailServActivity.this, ListaServActivity.class);
        		startActivity(i);
        		finish();
            }

        });
    }
    /**
     * Loads the image at URL into PhotoDetail through an ImageLoader, with fotonodisponible shown
     * while it loads; it relies on the static context set in onCreate.
     */
    public static void setPhoto(Activity activity,byte[] photo,String URL) {
		ImageView image = (ImageView) activity.findViewById(R.id.PhotoDetail);
		
		String image_url = URL;
		int loader = R.drawable.fotonodisponible;
		
		// ImageLoader class instance
		ImageLoader imgLoader = new ImageLoader(context);
		
		// whenever you want to load an image from url
		// call DisplayImage function
		// url - image url to load
		// loader - loader image, will be displayed before getting image
		// image - ImageView 
		imgLoader.DisplayImage(image_url, loader, image);
    }
    
	@Override
    protected void onStart() {
       Log.i("DETAIL ON START", "ON START");
       DetailIsActive = true;
       super.onStart();
    }
    
    @Override
    protected void onStop() {
    	Log.i("DETAIL ON STOP", "ON STOP");
    	
    	super.onStop();
    	// Clearing the flag after stopping makes a pending refresh skip its update; checker is
    	// cancelled and released only if it has been set.
    	DetailIsActive = false;
    	if(checker!=null) {
    		Log.i("on Stop"," stop chrono checker");
    		checker.cancel();
    		checker = null;
    	}
    }
    
    @Override
    protected void onResume()
    {
       Log.i("DETAIL ON RESUME", "ON RESUME");
       super.onResume();
       // Resuming only sets the flag back; within this class, a refresh is posted only from
       // onCreate.
       DetailIsActive = true;
    }
    
    @Override
    protected void onDestroy() 
    {
    	Log.i("DETAIL ON DESTROY", "ON DESTROY");
        super.onDestroy(); 
        DetailIsActive = false;
    	if(checker!=null) {
    		Log.i("on destroy"," stop chrono checker");
    		checker.cancel();
    		checker = null;
    	}
    }
    
    @Override
    protected void onPause(){
        Log.i("DETAIL ON PAUSE", "ON PAUSE");
        super.onPause();
        // Pausing already clears the flag, so a refresh that fires while another screen is in
        // front does nothing.
        DetailIsActive = false;
    	if(checker!=null) {
    		Log.i("on pause"," stop chrono checker");
    		checker.cancel();
    		checker = null;
    	}
    }
}
