/*
 * Runs the driver's main screen. It lists services kept in the local SQLite store through
 * FeedReaderDbHelper: either new pending offers or the driver's own accepted services, chosen by
 * the CONSULTA_OWNER preference. It also reacts to push intents whose Type extra selects logout, a
 * notification, a cancellation or a new offer. Every state change on a service goes through
 * manageService, which hands its parameters to DownloadTask through static fields; parseResponse
 * turns the server JSON into a small code, and the matching to* handler updates the database, the
 * calendar and the NUM_INMEDIATA preference, then reloads the list. Dialogs go through
 * mostrarAlertaTemporal, a queue that shows one at a time, and each list load installs a fresh
 * CursorAdapter from one of two AsyncTasks. Because request parameters, the last message and the
 * list URL live in static fields, each new request overwrites the previous one's values before
 * that one's response is handled.
 */
package com.galdetix.taxistatwittero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.CursorAdapter;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galdetix.taxistatwittero.general.constante.Constante;
import com.galdetix.taxistatwittero.general.network.DownloadUrl;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelper;
import com.galdetix.taxistatwittero.push.util.ActualizarTaxi;
import com.galdetix.taxistatwittero.push.util.URLUTF8Encoder;
import com.galdetix.taxistatwittero.usuario.NewServiceActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers as the TextToSpeech init listener: every engine built with (this, this) calls onInit
 * back, and onInit speaks whatever msgVoz holds at that moment, so msgVoz is always assigned
 * before an engine is created.
 */
public class TaxiMainActivity extends Activity  implements TextToSpeech.OnInitListener {

	/**
	 * Index pre-checked in every single-choice reason dialog through setItemChecked; it only marks
	 * the first row, since the choice listeners fire only on a tap.
	 */
	public final int position = 0;
	/**
	 * Static so requestData and RequestDataTask, which reach preferences through the static
	 * activity, share one handle to the PUSH_FILE preferences.
	 */
	private static SharedPreferences sharedPref;
	/**
	 * Scratch state for the spoken-time conversion in servNuevo; being static, a value left by one
	 * call survives into the next, so when an hour fails to parse numParte1 keeps the previous
	 * offer's hour.
	 */
	private static int numParte1 = 0;
	private static int numParte2 = 0;
	private static String momentoDia;
	private static String TimeSinCeros;
	private static String letraParte1;
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Progress dialog owned by DownloadTask: a new one is created in onPreExecute for each request
	 * and hidden in onPostExecute.
	 */
	public ProgressDialog loading;
	public ProgressDialog loading2;
	private ListView mListViewHoy;
	private TextView mTextViewEmpty;
	private static JSONArray response2 = null;
	/**
	 * Service picked for acceptance; servNuevo and the accept button of a pending row set these,
	 * and the confirmation's Si handler reads them later, so the last row tapped wins.
	 */
	public static Cursor globCursor;
	private TextView misservicios;
	private TextView servicios;
	public static String globID = "";
	/**
	 * Request parameters handed from manageService to DownloadTask across threads; doInBackground
	 * reads them and the handlers use idServHttp to find the row, so a second manageService call
	 * before the first reply replaces the values that reply will use.
	 */
	public static Context cHttp;
	public static Cursor cursorHttp;
	public static String idTaxHttp = "";
	public static String idServHttp = "";
	public static String tipoHttp = "";
	/**
	 * Holds whichever URL was built last: manageService stores the POST target here and
	 * requestData the list query, and both background tasks read this field rather than their own
	 * arguments.
	 */
	public static String url = "";
	public static String url2 = "";
	/**
	 * Filled from the USUARIO_USERNAME preference in onStart, onNewIntent and alertaCancel; every
	 * database call passes it as the owner key that filters and tags rows.
	 */
	public static String taxi_id = "";
	public static String confCancel = "";
	public static String id = "";
	public static String estatus = "";
	public static String tipoServ = "0";
	/**
	 * Finish code sent with servicio_terminado; the value twitter tells doInBackground to leave
	 * the codigo field out of the POST.
	 */
	public static String codigo = "";
	/**
	 * Last human-readable text: servNuevo stores the offer text here and parseResponse overwrites
	 * it with the server's message or response, which alerta, toReject and toTermine later show
	 * without it being passed to them.
	 */
	public static String msg = "";
	public static String tipoConsTemp = "";
	/**
	 * Current list mode as read from the CONSULTA_OWNER preference; only the value 1 selects
	 * accepted services, so the empty default and 0 both mean pending offers.
	 */
	public static String tipoConsOwner = "";
	public static String nuevaParte1 = "";
	public static String nuevaParte2 = "";
	/**
	 * Set true by manageService and reset only by the to* result handlers after a reply has been
	 * parsed.
	 */
	public static Boolean isBusy = false;
	/**
	 * True while the red dot on the pending tab is showing; onNewIntent sets it for an incoming
	 * offer and tapping the pending tab clears both.
	 */
	public static Boolean nuevoServ = false;
	public static Boolean nuevoServTipo = false;
	private static final boolean TOGGLE_ON_CLICK = true;
	/**
	 * True between onStart and onStop.
	 */
	public static boolean isActive;
	/**
	 * Static handles set in onCreate (context is also refreshed by some click handlers); static
	 * code such as actualizar, RequestDataTask and errorDatos uses them to reach the database and
	 * build dialogs, so they point at the most recently created instance.
	 */
	public static Activity activity;
	public static Context context;
	public static Boolean Validacion;
	public static Boolean hayConexion = false;
	/**
	 * Cached TTS preference, reread from ACTIVO_TTS each time an offer or a notification arrives.
	 */
	public static boolean activeTTS = false;
	/**
	 * Code returned by parseResponse for the last DownloadTask: 2 success, 1 service deleted, 3
	 * already exists or forbidden, 4 for the 204 reply, 0 for anything else.
	 */
	public int resp;
	/**
	 * Progress dialog of RequestDataTask; static because the task builds it on the static
	 * activity.
	 */
	public static ProgressDialog loadingUpdate;
	private static Boolean conexionOn = false;
	private ImageView updateListButton;
	private View rojo;
	private TextToSpeech textToSpeech;
	public SharedPreferences prefs;
	public char[] Aux;
	public char[] Aux2;
	public static JSONObject jsonDATA;
	public static JSONObject jsonDATA2;
	public String newString1;
	public String newString2;
	/**
	 * Dialog queue: the head of listaAlertasTaxistas is the dialog on screen,
	 * listaAlertasRunnables holds the 30-second dismiss timers of timed dialogs in the order they
	 * were shown, and listaIdServicios holds one entry per offer dialog so its buttons act on the
	 * head entry.
	 */
	public LinkedList<AlertDialog> listaAlertasTaxistas;
	public LinkedList<Runnable> listaAlertasRunnables;
	public LinkedList<IdsAlertasServicios> listaIdServicios;
	/**
	 * Main-thread handler that runs the dismiss timers and lets onDismiss cancel them.
	 */
	public Handler notificationsHandler;
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// Registration is judged by both PROVIDER_ID and USUARIO_ID being non-empty in PUSH_FILE.
		SharedPreferences prefs = this.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",Context.MODE_PRIVATE);
		String provID = prefs.getString("com.galdetix.taxistatwittero.PROVIDER_ID", "");
		String userID = prefs.getString("com.galdetix.taxistatwittero.USUARIO_ID", "");
		
		Log.i("Provider ID", "Provider ID " + provID);
		
		setContentView(R.layout.activity_screen_main2);
		LinearLayout main = (LinearLayout) findViewById(R.id.screen_main);
		main.setVisibility(View.VISIBLE);			
		
		// finish() only schedules the close, so the rest of onCreate still runs for this instance
		// after the register screen is started.
		if (provID.equals("") || userID.equals("")) {
			Intent intent = new Intent(TaxiMainActivity.this, MainRegisterActivity.class);
			startActivity(intent);
			finish();
		} 
		
		// The queues must exist before any alert path below can reach mostrarAlertaTemporal.
		this.listaAlertasTaxistas = new LinkedList<AlertDialog>();
		this.listaAlertasRunnables = new LinkedList<Runnable>();
		this.listaIdServicios = new LinkedList<IdsAlertasServicios>();
		this.notificationsHandler = new Handler();
		
		// The application context outlives this activity; it is what the database helper and both
		// list adapters receive.
		context = getApplicationContext();
		
		Intent intent = getIntent();
		// The launching intent must carry extras with a Type string; ID is the service id for
		// offers and cancellations but the message body for type 10, where Servicio is the title.
		Bundle extras = intent.getExtras();
		String type = extras.getString("Type");
		String id = extras.getString("ID");
		String title = extras.getString("Servicio");
		
		mListViewHoy = (ListView) findViewById(R.id.ListView_serv);
		mTextViewEmpty = (TextView) findViewById(R.id.textView_serv_empty);
		
		misservicios = (TextView)findViewById(R.id.misservicios); 	
		servicios = (TextView)findViewById(R.id.servicios);		
		
		TextView nombre = (TextView)findViewById(R.id.nombre);		
		String nombreUser = prefs.getString("com.galdetix.taxistatwittero.USUARIO_USERNAME", "");
		nombre.setText( "Conductor: " + nombreUser);
		
		// This screen hides the shared layout's web view and back button and shows the menu button
		// instead.
		WebView web=(WebView)findViewById(R.id.webView);
		web.setVisibility(View.GONE);
		
		ImageView backButton = (ImageView)findViewById(R.id.previous);
		backButton.setVisibility(View.GONE);
		
		// The refresh button fetches new offers from the server; any exception it raises is only
		// logged.
		updateListButton = (ImageView) findViewById(R.id.actualizar_btn);
		updateListButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {    	
		    	try {		            
		            requestData();
		        } catch(Exception e) {
		            Log.e("error", "Hay un error: " + e.toString());
		        }
		    }
		});
		
		//Cuando se inicie en este caso significa que se ve el menu	
		ImageView menuButton = (ImageView)findViewById(R.id.menuButton_taxi);    
		menuButton.setVisibility(View.VISIBLE);
		menu();		
		
		// Syncs NUM_INMEDIATA with the stored immediate services before the list is drawn; at this
		// point taxi_id is whatever an earlier onStart left, since this instance's onStart has not
		// run yet.
		checkInmDB(getApplicationContext());
				
		activity = this;
		
		// Dispatch on the push Type: 9 forces logout, 10 shows a plain notification, 3, 4 and 7
		// are cancellations, 2 only restyles the accepted tab, and anything else styles the tabs
		// from the stored preference. Only the last three paths go on to show an offer and load
		// the list, though onStart loads it anyway.
		if(type.equals("9")){
			alertaCerrar();				
		}else if(type.equals("10")) {
			notificacion(id,title);
		} else {
			if (type.equals("4") || type.equals("3") || type.equals("7")) {
				alertaCancel(type, id);
			} else if (type.equals("2")) {
				// Type 2 only changes the tab fonts; the stored preference, and so the query
				// dataAccess runs, stays as it was.
				misservicios.setTypeface(null, Typeface.BOLD);
				servicios.setTypeface(null, Typeface.NORMAL);
			} else {
				// Mirrors the styling of putMisServ and onClickServ without writing the
				// preference, so the screen matches the mode dataAccess will query.
				tipoConsOwner = getTipoConsOwner();
				if(tipoConsOwner.equals("1")) {
					misservicios.setTypeface(null, Typeface.BOLD);
					servicios.setTypeface(null, Typeface.NORMAL); 
					servicios.setBackgroundColor(getResources().getColor(R.color.Blanco));
					misservicios.setBackgroundColor(getResources().getColor(R.color.AmarilloOscuro));			
					TextView textEmpty = (TextView)findViewById(R.id.textView_serv_empty);
					textEmpty.setBackgroundColor(getResources().getColor(R.color.AmarilloOscuro));
					ListView list = (ListView)findViewById(R.id.ListView_serv);
					list.setBackgroundColor(getResources().getColor(R.color.AmarilloOscuro));			
				} else {
					misservicios.setTypeface(null, Typeface.NORMAL);
					servicios.setTypeface(null, Typeface.BOLD);			
					misservicios.setBackgroundColor(getResources().getColor(R.color.Blanco));
					servicios.setBackgroundColor(getResources().getColor(R.color.AmarilloOscuro));			
					TextView textEmpty = (TextView)findViewById(R.id.textView_serv_empty);
					textEmpty.setBackgroundColor(getResources().getColor(R.color.AmarilloOscuro));
					ListView list = (ListView)findViewById(R.id.ListView_serv);
					list.setBackgroundColor(getResources().getColor(R.color.AmarilloOscuro));
				}
			}		
			
			// An ID that is null, empty or 0 means the push carried no offer; otherwise servNuevo
			// reads the stored row and queues the offer dialog.
			if (id != null && !id.equals("0") && !id.equals("")) {
				servNuevo(id);  			
			}			
			
			dataAccess();	
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("TaxiMainActivity", "Entro a onPause despues de dialogo");
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        Log.d("TaxiMainActivity", "Entro a onResume despues de dialogo?");
    }
	
	//Menu
	private void menu() {
		// Wires the menu button. The item listeners are attached each time the menu opens,
		// replacing the earlier ones, and each item hands the layout and button to Menu so it can
		// hide the menu or navigate.
		View MainView = findViewById(R.id.menuButton_taxi);
		MainView.setOnClickListener(new View.OnClickListener() {        
			@Override
			public void onClick( View view ){
				
				context = getApplicationContext();
				
				ViewGroup relative = (ViewGroup) findViewById(R.id.relative_taxi);				
				final RelativeLayout menuLayout = (RelativeLayout)findViewById(R.id.menuLayout_taxi);			
				menuLayout.setVisibility(View.VISIBLE);
				
				final ImageView menuButton = (ImageView)findViewById(R.id.menuButton_taxi);    
				menuButton.setVisibility(View.GONE);	
				
				LinearLayout linear = (LinearLayout) relative.findViewById(R.id.listMenu_trans_taxi);
				linear.setOnClickListener(new View.OnClickListener() {        
				    @Override
					public void onClick( View view ){
				    	Menu.hideMenu(menuLayout, menuButton);
				    }
				});				
				
				//Notificaciones
				View v1 = menuLayout.findViewById(R.id.notificaciones);
				// Captured as a final local so the nested listeners can pass the activity to Menu.
				final Activity activity = TaxiMainActivity.this;
				v1.setOnClickListener(new View.OnClickListener() {        
					@Override  
					public void onClick( View view ){
						Menu.startNotificaciones(menuLayout, menuButton, "other", activity);
					}
				});					
				
				//Acerca de
				View v2 = menuLayout.findViewById(R.id.acerca);
				v2.setOnClickListener(new View.OnClickListener() {        
					@Override  
					public void onClick( View view ){
						Menu.startAcerca(menuLayout, menuButton, "other", activity);
					}
				});		
				
				//Volver al inicio
				View v3 = menuLayout.findViewById(R.id.home);
				v3.setOnClickListener(new View.OnClickListener() {        
					@Override  
					public void onClick( View view ){
						Menu.startHome(menuLayout, menuButton, "taxi", activity, "own", context);
						
					}
				});
				
				//Este te permite pasar a escoger el tipo de acceso 
				View v4 = menuLayout.findViewById(R.id.menuSelect);
				v4.setOnClickListener(new View.OnClickListener() {        
					@Override  
					public void onClick( View view ){
						Menu.menuButton(menuLayout, menuButton);						
					}
				});		
			}
		});		
	}
	
	/**
	 * Shows a type-10 push: msg is the text and title is only spoken. The speech text goes into
	 * msgVoz before the engine is built, because onInit reads it asynchronously.
	 */
	private void notificacion(String msg, String title) {
		
		SharedPreferences prefs=TaxiMainActivity.this.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",Context.MODE_PRIVATE);
		activeTTS = prefs.getBoolean("com.galdetix.taxistatwittero.ACTIVO_TTS", false);
		
		if (activeTTS) {
    		Log.i("msg Notificacin",": " + msg);
    		msgVoz = "Notificacion. " + title + ". " + msg;
    		textToSpeech = new TextToSpeech(this, this);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog title is fixed and the dialog is not timed, so it stays until Ok is tapped.
		builder.setTitle("Notificación 1")	
				.setMessage(msg)
					   .setCancelable(false)
					   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {			            	      
			               }
					});
	    
	    if (this.isFinishing() == false) {
	    	mostrarAlertaTemporal(builder, false, true, false);
	    }
	}
	
	/**
	 * Queues a dialog so that only one is on screen; the head of listaAlertasTaxistas is always
	 * the visible one. ultimo true appends, while false inserts at index 1 so the dialog shows
	 * right after the current one; this is how a confirmation follows the offer whose button
	 * opened it. temporal adds a 30-second auto-dismiss, and newService makes that timeout also
	 * drop the head of listaIdServicios. Inserting at index 1 needs a non-empty queue.
	 */
	private void mostrarAlertaTemporal(AlertDialog.Builder builder, final boolean temporal, final boolean ultimo, final boolean newService) {
    	AlertDialog alert = builder.create();
    	// When the head closes, it is removed and the next dialog is shown. Example: A is queued
    	// into an empty list and shown, and B is appended and waits; dismissing A removes it and
    	// shows B. For a timed head, its timer is also cancelled and dropped, which keeps the
    	// runnable list aligned with the timed dialogs.
    	alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (getCurrentFocus() != null) {
					Log.d("ActivityFocus", "Prueba de focus de la actividad (dissmiss): " + msg);
				}
				else {
					Log.d("ActivityFocus", "Prueba de focus de la actividad (dissmiss): " + msg);
				}
				listaAlertasTaxistas.removeFirst();
				if (!listaAlertasTaxistas.isEmpty()) {
					listaAlertasTaxistas.getFirst().show();
				}
				if (temporal == true) {
					notificationsHandler.removeCallbacks(listaAlertasRunnables.getFirst());
					listaAlertasRunnables.removeFirst();
				}
			}
    	});
    	
    	// The timer starts when the dialog becomes visible, not when it is queued, so a timed
    	// dialog waiting behind others still gets its full 30 seconds.
    	alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {   				
				if (getCurrentFocus() != null) {
					Log.d("ActivityFocus", "Prueba de focus de la actividad (show): " + msg);
				}
				else {
					Log.d("ActivityFocus", "Prueba de focus de la actividad (show): " + msg);
				}
    			
    			if (temporal == true) {
    				
    				Runnable runnable = new Runnable() {
	    				@Override
	    				public void run() {
    					try{
    						// The timer dismisses whatever dialog is at the head when it fires;
    						// getFirst on an empty queue throws, and the empty catch absorbs that.
    						// Dismissing runs onDismiss, which advances the queue.
    						if(listaAlertasTaxistas.getFirst() != null && listaAlertasTaxistas.getFirst().isShowing()){
    							listaAlertasTaxistas.getFirst().dismiss();
    							// An unanswered offer drops its entry from listaIdServicios, so
    							// the next offer's buttons read the right service.
    							if (newService) {
    								listaIdServicios.remove();
    							}
	    					}
	    				}catch (Exception e) {
	    				}
	    			  }
    				};
    				
    				listaAlertasRunnables.add(runnable);
    				notificationsHandler.postDelayed(runnable, 30000);
    			}
    		}
    	});
    	
    	Log.d("MostrarAlertasTemporal", "Valor de temporal: " + String.valueOf(temporal));
    	
    	if (ultimo == true) {
    		listaAlertasTaxistas.add(alert);
    	} else {
    		listaAlertasTaxistas.add(1, alert);
    	}
    	
    	// A dialog added to a non-empty queue is shown later, by the onDismiss of the dialog
    	// before it.
    	if (listaAlertasTaxistas.size() == 1) {
   			listaAlertasTaxistas.getFirst().show();
   		}
    }
	
	/**
	 * Forced logout for push type 9: the dialog cannot be cancelled and its only button calls
	 * cerrar_sesion.
	 */
	private void alertaCerrar(){
	   
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Atención")
			   .setMessage("Se ha iniciado sesión en otro dispositivo. Esta sesión se deberá cerrar.")
			   .setCancelable(false)
			   .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   cerrar_sesion();
		           } 
		        });
		
		if (this.isFinishing() == false) {
			mostrarAlertaTemporal(builder, false, true, false);
		}
	}
	
	/**
	 * Rebuilds the list in the background for the current mode. Value 1 uses the accepted-services
	 * task and layout; anything else rechecks the immediate service and uses the pending task. The
	 * task reads the preference again itself, so putTipoConsOwner must have committed before this
	 * runs.
	 */
	public void dataAccess() {
		tipoConsOwner = getTipoConsOwner();
		if (tipoConsOwner.equals("1")) {
			new dataBaseAccessTaskMisServicios().execute(new Void[] { null, null});
		} else {
			checkInmDB(getApplicationContext());
			new dataBaseAccessTaskServicios().execute(new Void[] { null, null});
		}
	}
	
	
	/**
	 * Keeps the NUM_INMEDIATA preference in step with the stored immediate services of taxi_id. No
	 * rows clears it, which lifts the block on accepting offers; exactly one row stores that
	 * service's id; two or more leave the preference as it is.
	 */
	public static void checkInmDB(Context context) {
		
		int count = FeedReaderDbHelper.getInstance(context).countInm(taxi_id);		
		Log.d("checkInmDB", "count: " + String.valueOf(count));
		
        if(count <= 0){
            // no tiene inmediatos pendientes
            addNumInmed("",context);
        } else if (count==1) {
           String inmName = FeedReaderDbHelper.getInstance(context).getIdInm(taxi_id);
           addNumInmed(inmName, context);
        }
    }

	
		@Override
	protected void onStart(){
		super.onStart();
		
		Log.i("onStart", "Flurry Taxi");
		FlurryAgent.onStartSession(getApplicationContext(), "YOUR_FLURRY_API_KEY");
		
		prefs= this.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
		taxi_id = prefs.getString("com.galdetix.taxistatwittero.USUARIO_USERNAME", "");
		tipoConsOwner = getTipoConsOwner();
		
		// Only the row count is used here; the list itself comes from the task started by
		// dataAccess.
		Cursor c = FeedReaderDbHelper.getInstance(context).query_messages(taxi_id, tipoConsOwner);
		if (c.getCount() != 0) {
			TextView emptyText = (TextView)findViewById(R.id.textView_serv_empty);
		    emptyText.setVisibility(View.GONE);
		}
		dataAccess();
    	
        isActive = true;        		
        if (tipoConsOwner.equals("1")) {
        	updateListButton.setVisibility(View.GONE);
        } else {
        	updateListButton.setVisibility(View.VISIBLE);
        }
		
        View v4 = findViewById(R.id.salir);        
		v4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick( View view ){                  			        
                alerta(999, null);                
			}			
		});
		
		onClickMisServ();
		onClickServ();
	}
	
	/**
	 * Pending tab: stores 0, restyles the tabs, logs the Consulta event to Flurry, clears the red
	 * dot if an offer raised it, and reloads.
	 */
	private void onClickServ() {
		View v1 = findViewById(R.id.servicios);
		v1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick( View view ){
				
				putTipoConsOwner("0");
				
				misservicios.setTypeface(null, Typeface.NORMAL);
				servicios.setTypeface(null, Typeface.BOLD); 
				misservicios.setBackgroundColor(getResources().getColor(R.color.Blanco));
				servicios.setBackgroundColor(getResources().getColor(R.color.AmarilloOscuro));	
				TextView textEmpty = (TextView)findViewById(R.id.textView_serv_empty);
				textEmpty.setBackgroundColor(getResources().getColor(R.color.AmarilloOscuro));
				ListView list = (ListView)findViewById(R.id.ListView_serv);
				list.setBackgroundColor(getResources().getColor(R.color.AmarilloOscuro));
		    	Map<String, String> map = new HashMap<String, String>();
			    map.put( "tipo", "Servicios Pendientes" );
				FlurryAgent.logEvent("Consulta", map);
				
				updateListButton.setVisibility(View.VISIBLE);
		    	
		    	if(nuevoServ == true) {			    		
		    		rojo = findViewById(R.id.PuntoServicios);  
		    		rojo.setVisibility(View.GONE);
		    		nuevoServ = false;		    		
		    	}
		    	
		    	dataAccess();
			}
		});
    }
	
	/**
	 * Switches to accepted services; it is public because toAcepte calls it right after the server
	 * confirms an acceptance.
	 */
	public void putMisServ() {
		putTipoConsOwner("1");
		misservicios.setTypeface(null, Typeface.BOLD); 
		servicios.setTypeface(null, Typeface.NORMAL); 
		servicios.setBackgroundColor(getResources().getColor(R.color.Blanco));
		misservicios.setBackgroundColor(getResources().getColor(R.color.AmarilloOscuro));
		TextView textEmpty = (TextView)findViewById(R.id.textView_serv_empty);
		textEmpty.setBackgroundColor(getResources().getColor(R.color.AmarilloOscuro));
		ListView list = (ListView)findViewById(R.id.ListView_serv);
		list.setBackgroundColor(getResources().getColor(R.color.AmarilloOscuro));
		updateListButton.setVisibility(View.GONE);
    	Map<String, String> map = new HashMap<String, String>();
	    map.put( "tipo", "Servicios Aceptados" );
		FlurryAgent.logEvent("Consulta", map);
		
		dataAccess();
		
	}
	
	private void onClickMisServ() {
		View v3 = findViewById(R.id.misservicios);	
		v3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick( View view ){
				putMisServ();				
			}
		});
	}
	
	/**
	 * Returns an empty string when the mode has never been stored; callers only test for 1, so
	 * that default behaves as pending.
	 */
	public String getTipoConsOwner() {
		SharedPreferences prefs= getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
		String tipoConsulta;
		tipoConsulta = prefs.getString("com.galdetix.taxistatwittero.CONSULTA_OWNER", "");  //Por DEFAULT la consulta siempre es de los servicios pendientes	
		
		return tipoConsulta;	
	}
	
	/**
	 * Uses commit, which writes before returning, so the background query started right after by
	 * dataAccess reads the new mode; the result reports whether the write succeeded.
	 */
	public Boolean putTipoConsOwner(String val) {
		SharedPreferences sharedPref = this.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		editor.putString("com.galdetix.taxistatwittero.CONSULTA_OWNER", val);

		boolean res = editor.commit();

		return res;
	}
	
	@Override
	protected void onStop() {
		// Releases the speech engine when the screen is left; the next offer builds a new one.
		super.onStop();
		if(textToSpeech != null){
    		textToSpeech.shutdown();
		}
		Log.i("onSTOP", "OnStop");
		isActive = false;
		Log.i("onSTOP", "isActive " + String.valueOf(isActive));
	};
	
	 /**
	  * Same dispatch as onCreate, for a push delivered to the running activity. Here type 2 falls
	  * through to the offer branch, and any offer also raises the red dot on the pending tab until
	  * that tab is tapped. Servicio is kept in typeServInco and serves as the type-10 title.
	  */
	 @Override
	 protected void onNewIntent(Intent intent) {
		 
		 super.onNewIntent(intent);
		 Bundle extras = intent.getExtras();
		 String type = extras.getString("Type");
	     String id = extras.getString("ID");
	     typeServInco = extras.getString("Servicio");
		 
	     if(type.equals("9")){
	     	alertaCerrar();
	     }else if(type.equals("10")) {
	     	notificacion(id,typeServInco);
	     } else {
			if (type.equals("4") || type.equals("3") || type.equals("7")) {
				alertaCancel(type, id);
			} else if (id != null && !id.equals("0") && !id.equals("")) {
				servNuevo(id);
				rojo = findViewById(R.id.PuntoServicios);  
				rojo.setVisibility(View.VISIBLE);
				nuevoServ = true;
			}
		
			// The owner key is reread before reloading, as onStart does.
			prefs= this.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
			taxi_id = prefs.getString("com.galdetix.taxistatwittero.USUARIO_USERNAME", "");
		    dataAccess();
	     }
	 }
	 
	 @Override
	    public void onDestroy() {
	        //Don't forget to shutdown !
	        if (textToSpeech != null) {
	            textToSpeech.shutdown();
	        }
	        super.onDestroy(); 
    }
	
	 /**
	  * Called by each new engine. On success it checks that Spanish (language code spa) is
	  * available and, 2 seconds later, sets it and speaks msgVoz, flushing anything already
	  * queued. The delayed runnable reads the textToSpeech field when it runs, so if another offer
	  * has built a new engine by then, that newer engine is the one used.
	  */
	 @Override
	    public void onInit(int status) {
	        
	        if (status == TextToSpeech.SUCCESS) {

	            int result = textToSpeech.isLanguageAvailable(new Locale("spa"));

	            if (result == TextToSpeech.LANG_MISSING_DATA
	                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
	                Log.e("error", "This Language is not supported");
	            } else {
	                new Handler().postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
	                    	textToSpeech.setLanguage(new Locale("spa"));
	                    	textToSpeech.speak(msgVoz, TextToSpeech.QUEUE_FLUSH, null);
	                    }
	                }, 2000);

	            	   }

	        } else {
	            Log.e("error", "Initilization Failed!");
	        }
    }
	
	/**
	 * Turns a stored offer into its queued dialog and optional speech; nothing happens when the id
	 * is 0 or empty, or when it has no row. The row's id, cursor and address go into
	 * listaIdServicios, whose head the dialog buttons consume, so each offer dialog adds exactly
	 * one entry. App offers (HASTWITTER 0) get a formatted text with the hour in 12-hour form,
	 * while twitter offers show the stored tweet text as is.
	 */
	public void servNuevo(String id) {
		if (!id.equals("0") && !id.equals("")) {
			FeedReaderDbHelper.getInstance(getApplicationContext());
			Cursor cursor = FeedReaderDbHelper.getData(id, this);
			
			if (cursor.moveToFirst()) {
				Log.i("row count: ", ""+cursor.getCount());
				globID = id;
				globCursor = cursor;
				SharedPreferences sharedPref = getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",MODE_PRIVATE);
				int hasTwitterIndex = cursor.getColumnIndexOrThrow("HASTWITTER");	
				String hasTwitter = cursor.getString(hasTwitterIndex);		
				int AddressIndex = cursor.getColumnIndexOrThrow("DIRECCION");
				String Address = cursor.getString(AddressIndex);
				IdsAlertasServicios alertaServicio = new IdsAlertasServicios(id, cursor, Address);
				listaIdServicios.add(alertaServicio);
				int TypeIndex = cursor.getColumnIndexOrThrow("TYPE");
				String Type = cursor.getString(TypeIndex);
				if (hasTwitter.equals("0")) {
					int TimeIndex = cursor.getColumnIndexOrThrow("HORA");
					int DateIndex = cursor.getColumnIndexOrThrow("FECHA");
					int NumeroIndex = cursor.getColumnIndexOrThrow("EDIFICIO");
					int PropIndex = cursor.getColumnIndexOrThrow("PROPINA");
					int DestIndex = cursor.getColumnIndexOrThrow("DESTINO");
					
					String Destination = cursor.getString(DestIndex);
					// Destination gets its label only when it has a value.
					if (Destination != null && !Destination.equals("")) {
						Destination = "Destino: " + Destination + ". ";
					}
					Address = "Dirección " + cursor.getString(AddressIndex) + ". ";
					String Barrio = cursor.getString(NumeroIndex) + ". ";
					
					String Date = "Fecha: " + cursor.getString(DateIndex) + ". ";
					String Hora = cursor.getString(TimeIndex);
					// An offer with no stored hour falls back to NewServiceActivity.now(""), so
					// the split below still has a time to work on.
					if (Hora == null || Hora.equals("")) Hora = NewServiceActivity.now(""); // sin hora: la de llegada
					String Time = "Hora: " + Hora + ". ";
					// The split on colons expects HH:MM. Example with 08:05: Time is "Hora: 08:05.
					// ", and the parts are "Hora", " 08" and "05. ". Parte1 becomes 08, Parte2
					// becomes "05. ", and chars spells 08y05. with the hour digits at 0 and 1 and
					// the minute digits at 3 and 4. Those positions hold only when the hour has
					// exactly two digits.
					String[] Partes = Time.split(":");
					String Parte1 = Partes[1].replace(" ", "");
					String Parte2 = Partes[2];
					char[] chars = (Parte1 + "y" + Parte2).toCharArray();
					nuevaParte1 = String.valueOf(chars[1]);					
					Log.d("CARACTER**********", nuevaParte1);
					Boolean Ceros = false; 					
					
					Boolean horariopm = false;
	
					// Leading zeros are dropped, so the speech reads 8 rather than 08. Hour 00 is
					// first rewritten to 12 and flagged to stay A M: for 00:30 Parte1 becomes 12,
					// parses to 12 and is not moved to P M. replace removes every 0, which only
					// touches the leading zero here because such an hour has one other digit, or
					// is already 12.
					if(chars[0] == '0' || chars[3] == '0'){
						if(chars[0] == '0' && chars[1] == '0'){
							momentoDia = "A M";
							numParte1 = 12;
							Parte1 = String.valueOf(numParte1);
							horariopm = true;
						}
	
						if(chars[0] == '0'){
							Parte1 = Parte1.replace("0", "");
							Log.d("PARTE NUEVA 3", Parte2);
						}
																								
						// Minutes 00 set Ceros, so the spoken time leaves out the y joiner: 09:00
						// becomes "Hora de reserva: . 9. . . A M".
						if(chars[3] == '0'){
							Parte2 = Parte2.replace("0", "");
							Log.d("PARTE NUEVA 3", Parte2);
							if(chars[3] == '0' && chars[4] == '0'){
								Ceros = true;
							} 
						}
					}
										
					Log.d("PARTE 1 *****", Parte1 + "tamaño de " + Parte1.replace(" ", "").length());
	
					// If parsing fails, the static numParte1 keeps its earlier value, and the
					// am/pm choice below uses that value.
					try {
						numParte1 = Integer.parseInt(Parte1);
						Log.d("NUM PARTE 1 ***********", String.valueOf(numParte1));
	
					} catch (NumberFormatException nfe) {
						System.out.println("Could not parse " + nfe);
						Log.e("Could not parse ", "Could not parse " );
					}
	
					// Afternoon hours are shifted, so 15 becomes 3 with P M. Noon needs its own
					// test because 12 is not above 12; the horariopm flag stops midnight,
					// rewritten to 12 above, from being read as noon.
					if((numParte1) > 12){
	
						numParte1 = numParte1 - 12;
						Parte1 = String.valueOf(numParte1);
						momentoDia = "P M";
	
					} else{
						momentoDia = "A M";
					}				
					//Esto es para probar si la hora es exactamente las 12:00 PM
					if(horariopm == false){
						if(numParte1 == 12){
							momentoDia = "P M";
						} 
					}				
	
					// Example for 08:05: TimeSinCeros is "Hora de reserva: . 8. y. 5. . A M".
					if(Ceros == false){
						TimeSinCeros = "Hora de reserva: . "+ Parte1 + ". " + "y" + ". " + Parte2 + ". " + momentoDia;
						Log.d("HORA",Parte1 + " con " + Parte2);
	
					}else{
						TimeSinCeros = "Hora de reserva: . "+ Parte1 + ". " + Parte2 + ". " + momentoDia;
						Log.d("HORA",Parte1 + " con " + Parte2);
	
					}					
					// A tip of 0, an empty tip or a null tip counts as no tip.
					String Propina = "";
					if (cursor.getString(PropIndex) != null && !cursor.getString(PropIndex).equals("") && !cursor.getString(PropIndex).equals("0")) {
						Propina = "Propina: " + cursor.getString(PropIndex) + ". ";
					}
					msg = Address + Destination + Date + "Hora: " + Parte1 + ":" + Parte2 + " "
							+ momentoDia.replace(" ", "") + Propina;				
					// TYPE 1 marks a reservation; any other value is an immediate offer. Only
					// reservations also speak the converted time and a relative day from
					// fechaParser.
					Type2 = Type.equals("1") ? "de Reserva" : "Inmediato";
					activeTTS = sharedPref.getBoolean("com.galdetix.taxistatwittero.ACTIVO_TTS", false);
					
					if (activeTTS) {
						Address = cursor.getString(AddressIndex) + ". ";

						if (Type.equals("1")) {
							Type2 = "de Reserva";
							msgVoz = "Servicio" + Type2 + ". " + Address + ". " + Barrio + ". " + Destination + ". " + Propina + ". " + TimeSinCeros + ". " + fechaParser(cursor.getString(DateIndex));
						} else {
							Type2 = "Inmediato";
							msgVoz = "Servicio" + Type2 + ". " + Address + ". " + Barrio + ". " + Destination + ". " + Propina;
						}
						Log.d("SIN CERO****", TimeSinCeros);
						// A new engine is built for each offer, and its onInit speaks msgVoz,
						// which is why msgVoz is set just above.
						textToSpeech = new TextToSpeech(this, this);
					}
					
				} else { //TWITTER
					// Twitter offers show the raw stored text, which for them is the tweet, and
					// speak it after a fixed prefix.
					activeTTS = sharedPref.getBoolean("com.galdetix.taxistatwittero.ACTIVO_TTS", false);
					msg = cursor.getString(AddressIndex);
					
					if (activeTTS) {
						Log.i("msg Twitter", ": " + msg);
						msgVoz = "Servicio de twitter. " + Address;
						textToSpeech = new TextToSpeech(this, this);
					}
					
					Type2 = "de Twitter";
				}
				
				// Offer dialog, timed and tied to a listaIdServicios entry. Aceptar does not
				// consume the entry; it queues a confirmation right after this dialog that quotes
				// the head entry's address. Si posts the acceptance for that entry and then
				// removes it, while No and Ignorar only remove it and stop speech. If nothing is
				// tapped within 30 seconds, the timer removes the entry instead.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Servicio " + Type2)
						.setMessage(msg)
							   .setCancelable(false)
							   .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {								            	  
									   
									   // The confirmation is inserted with ultimo false. While
									   // this click runs, the offer dialog is still at the head,
									   // so the confirmation lands right behind it and is the next
									   // dialog shown.
									   AlertDialog.Builder builder = new AlertDialog.Builder(TaxiMainActivity.this);
						               	builder.setTitle("Confirmación del servicio")
						               	   .setMessage("¿Confirma que aceptará el servicio con dirección a: " + listaIdServicios.getFirst().getAddress() + "?")
						               	   	.setCancelable(false)
		           	                    	.setNegativeButton("Si", new DialogInterface.OnClickListener() {
		           						               
		           							public void onClick(DialogInterface dialog, int id) {              
		           								try {
		           									rojo = findViewById(R.id.PuntoServicios);
		           									rojo.setVisibility(View.GONE);
		        	                               
		           									flurry.flurryEvent("Aceptar", listaIdServicios.getFirst().getId(), null);
		        	                            	Log.d("DialogAceptar", "id: " + listaIdServicios.getFirst().id);
		        	                                // The entry is removed only after manageService has
		        	                                // copied its id into the static request fields, so
		        	                                // the reply handler still knows which service was
		        	                                // accepted.
		        	                                manageService(listaIdServicios.getFirst().getId(),listaIdServicios.getFirst().getCursor(), "/servicios_aceptados/aceptar.json", null);   
		        	                                listaIdServicios.remove();
		        	   							} catch (InterruptedException e) {
		        	   								errorJson();
		        	   								e.printStackTrace();
		        	   							} catch (ExecutionException e) {
		        	   								errorJson();
		        	   								e.printStackTrace();
		        	   							}	
		           	                     }                                
		           	                    })
		           	                    .setPositiveButton("No", new DialogInterface.OnClickListener() {
		           						               
		           							public void onClick(DialogInterface dialog, int id) {
		           								if(textToSpeech != null){
		        				            		textToSpeech.shutdown();
		        								}
		           								listaIdServicios.remove();               
		           	                     }                                
		           	                    });					               
						               	    
											if(isFinishing() == false){
												mostrarAlertaTemporal(builder, false, false, false);
							            	}					
	            	
					               }                                
							        }).setPositiveButton("Ignorar", new DialogInterface.OnClickListener() {
								               
								               public void onClick(DialogInterface dialog, int id) {									            	   
								            		if(textToSpeech != null){
								            			textToSpeech.shutdown();
								            		}
								            		listaIdServicios.remove();
								               }
								        });
						
						if(isFinishing() == false){    	
							mostrarAlertaTemporal(builder, true, true, true);
		            	}
		        	}
		        }
		    }
	
	/**
	 * Turns a FECHA value into a spoken relative day, taking the third dash-separated field as the
	 * day of the month. Only days of the month are compared: with today 12, a date ending in 12
	 * gives para hoy, 13 gives para mañana and 15 gives "para dentro de 3 días.". A value without
	 * two dashes throws ArrayIndexOutOfBoundsException, and a non-numeric day throws
	 * NumberFormatException.
	 */
	private String fechaParser(String date) {
		String[] results = date.split("[-]");
		String Dia;
		int hoy = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		int dia = Integer.parseInt(results[2]);
		if (hoy == dia) {
			Dia = "para hoy";
		} else {
			dia = dia - hoy;
			if (dia == 1) {
				Dia = "para mañana";
			} else {
				Dia = "para dentro de " + dia + " días.";
			}
		}
		return Dia;
	}
	
	/**
	 * Handles push types 3, 4 and 7, and also a camino reply of 3, which arrives here as 7.
	 * Services still in NUEVO state are removed silently; accepted ones get a dialog and clear
	 * NUM_INMEDIATA if they were the blocking immediate service. The row is then deleted, together
	 * with its calendar event when it was an accepted app reservation, and the list reloads.
	 */
	public void alertaCancel(String tipo, String id){		
		prefs= this.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
		taxi_id = prefs.getString("com.galdetix.taxistatwittero.USUARIO_USERNAME", "");
		FeedReaderDbHelper.getInstance(getApplicationContext());
		String direccion = FeedReaderDbHelper.getAddress(id);
		String msj = "";  
		String inmNumber = checkInmNumber();
		FeedReaderDbHelper.getInstance(getApplicationContext());
		String estado = FeedReaderDbHelper.getState(id);
		// Only services the driver had moved past NUEVO get a message.
		if (!estado.equals("NUEVO") && !estado.equals("null")) {
			if(inmNumber.equals(id)){
				addNumInmed("",getApplicationContext());			
			}
			// The three tests are separate ifs, but tipo matches at most one of them, so msj gets
			// a single text; for any other tipo it stays empty.
			if (tipo.equals("7")) {
				msj = "El servicio con origen: " + direccion  + "  cancelado por el sistema."; 
			} if (tipo.equals("3")) {
				msj = "El servicio con origen: " + direccion + "  aceptado por otro conductor.";
			} if (tipo.equals("4")) {
				msj = "El servicio con origen: " + direccion + "  cancelado por el cliente";
			}			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Servicio Cancelado");
			builder.setCancelable(false);
			builder.setMessage(msj)
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {        
			        	   
			           }
			       });	
			
			if (this.isFinishing() == false) {
				mostrarAlertaTemporal(builder, false, true, false);
	    	}
		}
		
		FeedReaderDbHelper.getInstance(getApplicationContext());
		
		// toAcepte adds calendar events only for app reservations once they are accepted, so
		// deleteCal is tried only when the state, the type and the twitter flag all match that
		// case.
		if (FeedReaderDbHelper.exist(id)) {
			if (!estado.equals("NUEVO")) {
				FeedReaderDbHelper.getInstance(getApplicationContext());
				if(FeedReaderDbHelper.getType(id).equals("1")) { //SI EL TIPO DE RESERVA EXISTE
					FeedReaderDbHelper.getInstance(getApplicationContext());
					if(FeedReaderDbHelper.hasTwitter(id).equals("0")) { //SI NO ES TWITTER
						FeedReaderDbHelper.deleteCal(context, id);
					}
				} 			
			}
			FeedReaderDbHelper.getInstance(getApplicationContext());
			FeedReaderDbHelper.deleteService(id, taxi_id);
		}
		
		dataAccess();
		
	}	
	
	/**
	 * Starts one server call for a service. The base URL plus tipo becomes the POST target, and
	 * the id, path and reason go into static fields that DownloadTask reads on its thread and its
	 * handlers read afterwards. It returns 0 at once; the outcome is handled in onPostExecute by
	 * the handler that matches reqType.
	 */
	public int manageService(String idServ, Cursor cursor, String tipo, String value) throws InterruptedException, ExecutionException{	
		isBusy = true;
		Log.i("isBusy", String.valueOf(isBusy));
		url= "https://api.backend.example";
		url+=tipo;
		cHttp = getApplicationContext();
		idServHttp = idServ;
		tipoHttp = tipo;
		razonCancelar = value;
		reqType = tipo;
				
		DownloadTask task = new DownloadTask();
		task.execute(new String[]{url,""});		
		
		return 0;
	}
	
	
	/**
	 * POSTs one service action and routes the answer; onPreExecute and onPostExecute run on the UI
	 * thread, doInBackground on a worker thread.
	 */
	public class DownloadTask extends AsyncTask<String, Context, String>{
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			Log.i("PreExecute", "PRE");		
			// The dialog cannot be cancelled, so the driver cannot tap other actions while the
			// request runs.
			loading = new ProgressDialog(TaxiMainActivity.this);
			loading.setCancelable(false);
			loading.setMessage("Conectando...");
			loading.show();
		}
		
		@Override
		protected String doInBackground(String... urls) {
			try {
				// Sends servicio and taxista as a form body, with taxista read from USUARIO_ID
				// rather than the username kept in taxi_id. A cancel also sends status 0 and the
				// chosen reason as motivo; a finish sends the entered codigo unless the service
				// came from twitter.
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(TaxiMainActivity.url);
				SharedPreferences sps = cHttp.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",MODE_PRIVATE);
				idTaxHttp = sps.getString("com.galdetix.taxistatwittero.USUARIO_ID", "");
				Log.d("ESTE ES EL TAXISTA", idTaxHttp);
				 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			     nameValuePairs.add(new BasicNameValuePair("servicio", idServHttp));
			     nameValuePairs.add(new BasicNameValuePair("taxista", idTaxHttp));
			     if(tipoHttp.equals("/servicios_aceptados/cancelar_aceptado.json")) {
			    	 nameValuePairs.add(new BasicNameValuePair("status", "0"));				    		     	 
			    	 nameValuePairs.add(new BasicNameValuePair("motivo", razonCancelar));
			     }
			     if(tipoHttp.equals("/servicios_aceptados/servicio_terminado.json") && !codigo.equals("twitter")) {
			    	 nameValuePairs.add(new BasicNameValuePair("codigo", codigo));
			     }
			     Log.i("POST SENT", "POST SENT");
			     httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));      
			      
			     HttpResponse response = httpclient.execute(httppost);
			     // The whole body is returned as text. Any IOException yields the sentinel false,
			     // which onPostExecute treats as a failed call.
			     String s = EntityUtils.toString(response.getEntity());
			     Log.i("RESPONSE JSON", s);	     
			     return s;
				
			}catch (IOException e) {
				Log.i("ScreenMainActivity", "Error al descargar JSON");
				System.out.println("ERROR en DownloadUrl.downloadUrl(urls[0])");
				return("false");
			} catch (NumberFormatException e) {
				Log.i("ScreenMainActivity", "Error al descargar JSON");
				System.out.println("ERROR en Long.parseLong");
				return("false");
			}	
		}		
		
		@Override
		protected void onPostExecute(String json) {
			
			// hide keeps the dialog object; each request creates a new one in onPreExecute.
			loading.hide();			
    		if(!json.equals("false")){
    			// parseResponse may show its own dialog and sets msg; the handler chosen by the
    			// request path then acts on the code. Each path matches one handler, so only one
    			// runs.
    			resp = parseResponse(json, TaxiMainActivity.this, taxi_id, getApplicationContext());                    
    			
    			if(reqType.equals("/servicios_aceptados/servicio_terminado.json")) {
    				toTermine(resp);
    			}   
    			
    			if(reqType.equals("/servicios_aceptados/aceptar.json")) {
    				toAcepte(resp);
    			}
    			
    			if(reqType.equals("/servicios_aceptados/cancelar_aceptado.json")) {
    				toReject(resp);
    			}
    			
    			if(reqType.equals("/servicios_aceptados/llegada.json")) {
    				toLlegue(resp);
    			}    				
    			
    			if(reqType.equals("/servicios_aceptados/camino.json")) {
    				toEncamino(resp);
    			}
    			
    		} else {
    			errorJson();    				                        	
    		}
		}
		
		/**
		 * Reply to camino: 2 marks the service EN CAMINO and shows the llego icon, while 3 treats
		 * it as cancelled by the system. findViewById returns the first estatus view in the
		 * screen, which need not be the tapped row; the reload that follows rebinds every row from
		 * the database.
		 */
		public void toEncamino(int resp) {
			if(resp == 2){
				FeedReaderDbHelper.getInstance(getApplicationContext());			
				FeedReaderDbHelper.changeStatus(idServHttp, "EN CAMINO", taxi_id);
				ImageView button2 = (ImageView)findViewById(R.id.estatus);
				button2.setImageResource(R.drawable.llego);
				dataAccess();
			} else if(resp == 3){
				alertaCancel("7", idServHttp);
			}
			isBusy = false;
			Log.i("isBusy", String.valueOf(isBusy));
		}
		
		/**
		 * Reply to llegada: 2 marks the service LLEGO, with the termino icon as the next action;
		 * any other code only clears isBusy.
		 */
		public void toLlegue(int resp) {
			
			if(resp == 2){
				FeedReaderDbHelper.getInstance(getApplicationContext());			
				FeedReaderDbHelper.changeStatus(idServHttp, "LLEGO", taxi_id);
				ImageView button2 = (ImageView)findViewById(R.id.estatus);
				button2.setImageResource(R.drawable.termino);
		    	dataAccess();
			}   
			isBusy = false;
			Log.i("isBusy", String.valueOf(isBusy));
		}
		
		/**
		 * Reply to cancelar_aceptado. The type is read before the row is deleted because the toast
		 * below needs it. Both 2 and 3 delete the row and, for app reservations, the calendar
		 * event; 2 also clears NUM_INMEDIATA, and 3 first shows the server's text. Reservations
		 * always get a toast with the number of calendar entries removed, which is 0 for another
		 * code or a twitter service.
		 */
		public void toReject (int resp) {
			FeedReaderDbHelper.getInstance(getApplicationContext());
			String tipo = FeedReaderDbHelper.getTypeTemp(idServHttp);
			int deleted = 0;
			if(resp == 2){
				addNumInmed("",getApplicationContext());
				FeedReaderDbHelper.getInstance(getApplicationContext());
				if(FeedReaderDbHelper.hasTwitter(idServHttp).equals("0")) {
					if(tipo.equals("1")) {
						deleted = FeedReaderDbHelper.deleteCal(context, idServHttp);
					}
				}
				FeedReaderDbHelper.getInstance(getApplicationContext());	
				FeedReaderDbHelper.deleteService(idServHttp, taxi_id);
				dataAccess();
			}  else if(resp == 3){
				AlertDialog.Builder builder = new AlertDialog.Builder(TaxiMainActivity.this);
				builder.setMessage(msg)
				       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) {
				           }
				       });
				if(isFinishing() == false){
					mostrarAlertaTemporal(builder, false, true, false);
            	}			
				Log.i("YA EXISTE", "YA EXISTE");
				if(tipo.equals("1")) {
					FeedReaderDbHelper.getInstance(getApplicationContext());
					if(FeedReaderDbHelper.hasTwitter(idServHttp).equals("0")) {
						deleted = FeedReaderDbHelper.deleteCal(context, idServHttp);
					}
				}
				FeedReaderDbHelper.getInstance(getApplicationContext());	
				FeedReaderDbHelper.deleteService(idServHttp, taxi_id);
				dataAccess();
			}
			
			if(tipo.equals("1")) {
				String txt = String.valueOf(deleted) + " servicio(s) borrado(s) del calendario!";
				Toast toast = Toast.makeText(context,txt, Toast.LENGTH_LONG);	
				toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}
			
			isBusy = false;
			Log.i("isBusy", String.valueOf(isBusy));
		}
		
		/**
		 * Reply to aceptar: 1 means the server deleted the offer and 4 is the 204 reply, and both
		 * show the server text. On 2, an app reservation is added to the calendar, and an app
		 * immediate service becomes the NUM_INMEDIATA value that blocks accepting another offer.
		 * The view then switches to accepted services and the row is marked ACEPTADO.
		 */
		public void toAcepte(int resp) {
			if(resp == 1){			
				alerta(resp, idServHttp);			
			}else if(resp == 2){			
				String txt;
				int added;
				FeedReaderDbHelper.getInstance(getApplicationContext());
				if(FeedReaderDbHelper.getTypeTemp(idServHttp).equals("1")){					
					FeedReaderDbHelper.getInstance(getApplicationContext());
					if(FeedReaderDbHelper.hasTwitter(idServHttp).equals("0")) {
						added = FeedReaderDbHelper.addEvent(idServHttp, getApplicationContext());
						// An addEvent result of 123 is reported through alerta as a clash with
						// another service and then counted as added.
						if(added == 123) {
							alerta(123, null);
							added = 1;
						}						
						if(added == 1){			
								txt = "Servicio Agregado al Calendario!";	
						} else{
								txt = "No se pudo agregar al calendario";
						}
						Toast toast = Toast.makeText(context,txt, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
						toast.show();
					}
				}			
				else {
					FeedReaderDbHelper.getInstance(getApplicationContext());
					if(FeedReaderDbHelper.hasTwitter(idServHttp).equals("0")) {
						addNumInmed(idServHttp,getApplicationContext());
					}
				}		
				
				// putMisServ reloads before the status changes, so it is the second dataAccess,
				// after changeStatus, that shows the row as ACEPTADO.
				putMisServ();
				
				FeedReaderDbHelper.getInstance(getApplicationContext());
				FeedReaderDbHelper.changeStatus(idServHttp, "ACEPTADO", taxi_id);
				dataAccess();
								
			}else if(resp == 4){			
				alerta(resp, idServHttp);			
			}
			isBusy = false;
			Log.i("isBusy", String.valueOf(isBusy));
		}
		
		/**
		 * Reply to servicio_terminado. On 2 it clears NUM_INMEDIATA, thanks the driver, removes
		 * the calendar event of app reservations with a count toast, and deletes the row. On 3 it
		 * shows the server text. Whatever the code, the dialog is queued as timed, so it closes
		 * itself after 30 seconds.
		 */
		public void toTermine (int resp) {		
			AlertDialog.Builder builder = new AlertDialog.Builder(TaxiMainActivity.this);
			if(resp == 2){
				addNumInmed("",getApplicationContext());
				builder.setMessage("Gracias por utilizar nuestros servicios #TaxistasTwitteros De @CentralEjemplo.")
					   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int which) {
			                   // Do nothing
			               }
			           });		
				FeedReaderDbHelper.getInstance(getApplicationContext());
				if(FeedReaderDbHelper.getTypeTemp(idServHttp).equals("1") ) {
					int deleted2 = 0;
					FeedReaderDbHelper.getInstance(getApplicationContext());
					if(FeedReaderDbHelper.hasTwitter(idServHttp).equals("0")) {
						deleted2 = FeedReaderDbHelper.deleteCal(getApplicationContext(), idServHttp);					
					}
					String txt = Integer.toString(deleted2) + " servicio(s) borrado del Calendario!" ;
					Toast toast = Toast.makeText(context,txt, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}		
				FeedReaderDbHelper.getInstance(getApplicationContext());
				FeedReaderDbHelper.deleteService(idServHttp, taxi_id);
				dataAccess();
			} 		
			if(resp == 3){
				builder.setMessage(msg)
					   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int which) {
					        	   notificationsHandler.removeCallbacks(listaAlertasRunnables.getFirst());
					           }
					       });
			}	
			
			if(isFinishing() == false){    	
				mostrarAlertaTemporal(builder, true, true, false);
        	}
			isBusy = false;
			Log.i("isBusy", String.valueOf(isBusy));			
		}
	}
		
	/**
	 * Maps a server reply to a code and sets the static msg. A message key shows an error dialog
	 * and gives 0. With both type and response present, 200 shows the response and gives 2, 203
	 * deletes the service named by id and gives 1, 201 and 403 give 3, 204 gives 4, and anything
	 * else gives 0. The dialogs shown here bypass the queue. type and response must be JSON
	 * strings, because they are cast to String.
	 */
	@SuppressWarnings("deprecation")
	public static int parseResponse(String string, final Activity activity, String taxi_id, Context context2) {
		try {
			final JSONObject jsonObj = new JSONObject(string);
			final String tipo;
			final AlertDialog alert;
			if(jsonObj.has("message")) {
				msg = (String)jsonObj.get("message");
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Error")
					   .setMessage(msg)
				       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which) {
				           }
				       });				
				if(activity.isFinishing() == false){
					 alert = builder.create();
		    	  	 alert.show();
					 // A new Handler dismisses this dialog after 30000 ms if it is still open; an
					 // exception while dismissing is ignored.
					 final Handler h = new Handler();
				     final int delay = 30000; //milliseconds
					 h.postDelayed(new Runnable(){
				         public void run(){
						   try{
						     if(alert != null && alert.isShowing()){
				                alert.dismiss();
				              }
				            }catch (Exception e) {				            	
							}
				         }
				     }, delay);
		    	}				
				
			} else if(jsonObj.has("type")) {			
				tipo = (String)jsonObj.get("type");
				if(jsonObj.has("response")) {
					msg = (String)jsonObj.get("response");						
					if(tipo.equals("200")) {				
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(msg)
							   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int which) {
					           }
					       });
	
						if(activity.isFinishing() == false){    	
							 alert = builder.create();
			    	  	 	 alert.show();
							 final Handler h = new Handler();
						     final int delay = 30000; //milliseconds
	
							 h.postDelayed(new Runnable(){
							         public void run(){
							        	 try{
											  if(alert != null && alert.isShowing()){
									                alert.dismiss();
									              }
									            }catch (Exception e) {				            	
												 }
							         }
							     }, delay);
			    	  	}	
						return 2; //CODIGO 200 *OK*
	
					} else if (tipo.equals("203")) {
						// The id to delete comes from the reply itself, not from idServHttp.
						String id = (String)jsonObj.get("id");
						FeedReaderDbHelper.getInstance(context2);
						FeedReaderDbHelper.deleteService(id, taxi_id);
						return 1; //CODIGO 203 *SERVICIO BORRADO*
					} else if (tipo.equals("201")) {
						return 3; //CODIGO 201 *YA EXISTE*
					} else if (tipo.equals("204")) {
						return 4;
					} else if (tipo.equals("403")) {
						return 3;
					}
				}					
			} 
		} catch (JSONException e) {		
			// Malformed JSON shows the static error dialog, and the method falls through to return
			// 0.
			errorJson(activity); 		
			e.printStackTrace();					
		}  
		return 0;
	}
	
	/**
	 * Static variant for callers without an instance: shows the retry message directly, outside
	 * the dialog queue.
	 */
	public static void errorJson(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		builder
		.setMessage("Error. Intente nuevamente")
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {	                       	    	   
               }
        });				
		if(activity.isFinishing() == false){
			final AlertDialog alert = builder.create();
			alert.show();
		}	
	
	}
	
	/**
	 * Logs out: deletes the stored services of taxi_id, calls deleteCal with the id 0, clears the
	 * registration flags and identity keys so that onCreate will route to registration, and opens
	 * MainRegisterActivity.
	 */
	public void cerrar_sesion() {
		
		FlurryAgent.logEvent("Cerrar sesión");
		
		FeedReaderDbHelper.getInstance(getApplicationContext());
		FeedReaderDbHelper.deleteAll(taxi_id); 
		
		FeedReaderDbHelper.deleteCal(context, "0");
		
		SharedPreferences sharedPref = this.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",Context.MODE_PRIVATE);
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
		
		Intent intent = new Intent(TaxiMainActivity.this, MainRegisterActivity.class);
	    startActivity(intent);
	    finish();
	}
	
	/**
	 * Shows a queued dialog for one of a few fixed codes. 1 and 4 show the server text held in
	 * msg, and 1 also deletes the service locally. 999 asks to confirm logout, 123 warns of a
	 * clashing service, and 456 reports that the user given in idServ was copied to the clipboard.
	 * Any other code shows nothing.
	 */
	public void alerta(int respuesta, final String idServ) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(respuesta == 4 || respuesta == 1) {		
			
			if (respuesta == 1) {
				FeedReaderDbHelper.getInstance(getApplicationContext());	
				FeedReaderDbHelper.deleteService(idServ, taxi_id);
				dataAccess();	
			}
				
			builder.setMessage(msg)
				   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {		        	       
		           }
		       });		
			if(isFinishing() == false){
				mostrarAlertaTemporal(builder, false, true, false);
        	}			
		}
		
		if(respuesta == 999) {			
			builder.setMessage("¿Está seguro que desea cerrar sesión?")
				   .setPositiveButton("Si", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   cerrar_sesion();
		           }
		       }).setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int idServ) {
		           }
		       });
			
			if(isFinishing() == false){
				mostrarAlertaTemporal(builder, false, true, false);
        	}
		}
		
		if(respuesta == 123) {		
			builder.setMessage("Este servicio coincide con otro!")
				   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   
		           }
		       });
			if(isFinishing() == false){
				mostrarAlertaTemporal(builder, false, true, false);
        	}
		} 
		
		if (respuesta == 456) {
		    builder.setMessage("Se ha copiado el usuario de twitter: " + idServ + " al portapapeles")
				   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   
		           }
		       });
			if(isFinishing() == false){
				mostrarAlertaTemporal(builder, false, true, false);
        	}					
		}
	}
	
	/**
	 * Wires a twitter row of the accepted list: the status button copies the client's twitter
	 * user, and the options button offers the motivTwitter actions. Only the entries Finalizar and
	 * Cancelar do anything, so those strings must match the list exactly. The service id is the
	 * text of the first child of the button's grandparent, which is the row's hidden id view.
	 */
	private void twitter(String TwitterType, final View view, final Cursor cursorServ) {
		
		ImageView estatusButton = (ImageView) view.findViewById(R.id.estatus);
		estatusButton.setImageResource(R.drawable.twitter);
		ImageView optionsButton = (ImageView) view.findViewById(R.id.cancelar);
		optionsButton.setImageResource(R.drawable.opciones);		
		
        estatusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {						
				String idServ = ((TextView)((LinearLayout)((LinearLayout)view.getParent()).getParent()).getChildAt(0)).getText().toString();	
				Log.i("ID", idServ);
				flurry.flurryEvent("Twitter", idServ, null);
				
				FeedReaderDbHelper.getInstance(getApplicationContext());	
				String twitter = FeedReaderDbHelper.getUsername(idServ);
				callTwitter(twitter); 
				
				
			}			
		});
        
        optionsButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(final View view) {
				LinearLayout padre = (LinearLayout)view.getParent();
				LinearLayout abuelo = (LinearLayout)padre.getParent();
				final String idServ = ((TextView)abuelo.getChildAt(0)).getText().toString();
				
				Log.i("ID", idServ);
				
				motivos = Constante.taxi.motivTwitter;
				motivSelect = "motivTwitter";
				
				AlertDialog.Builder singlechoicedialog2 = new AlertDialog.Builder(TaxiMainActivity.this);           
				singlechoicedialog2.setTitle("¿Qué acción desea realizar?");
				// motivos is a field, so the listener reads the list assigned just above; a tap
				// closes the choice dialog and queues a confirmation.
				singlechoicedialog2.setSingleChoiceItems(motivos, -1, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int item) {
		        				
		           final String value = motivos[item].toString();
		           Log.i("OPTION TWITTER", "Selected position:" + value);
		           dialog.cancel();
		           		
		           	AlertDialog.Builder builder = new AlertDialog.Builder(TaxiMainActivity.this);
		            builder.setMessage("Confirma que desea " + value + " este servicio?");

					builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {							
							try {
								// Finalizar goes through termino, which skips the code prompt for
								// twitter services.
								if(value.equals("Finalizar")) {
								   termino(view, cursorServ);	
								}
								
								if(value.equals("Cancelar")) {
									cancelarTwitter(view, cursorServ, idServ);
								}								
							} catch (InterruptedException e) {
								errorJson();
								e.printStackTrace();
							} catch (ExecutionException e) {
								errorJson();
								e.printStackTrace();
							}							
						}
					});
					
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int id) {									
						}
					});
					
					if(isFinishing() == false){
						mostrarAlertaTemporal(builder, false, true, false);
		    		}			
		           
		        }
		    });		   
				AlertDialog alert_dialog2 = singlechoicedialog2.create();    			         
				alert_dialog2.show(); 
				// position is 0, so the first action appears checked; nothing runs until an item
				// is tapped. The choice dialog is shown directly, not through the queue.
				alert_dialog2.getListView().setItemChecked(position, true);        
			}
		});    		
	}
	
	/**
	 * Cancel flow for twitter services, using the motivTodos reasons; the confirmation posts
	 * cancelar_aceptado with the chosen text as motivo, and toReject handles the reply.
	 */
	private void cancelarTwitter(View view, final Cursor cursorServ, final String idServ) {
		
		motivos = Constante.taxi.motivTodos;
		motivSelect = "motivTodos";
		
		AlertDialog.Builder singlechoicedialog = new AlertDialog.Builder(TaxiMainActivity.this);           
		singlechoicedialog.setTitle("Indique el motivo de cancelación del servicio");
		singlechoicedialog.setSingleChoiceItems(motivos, -1, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int item) {
        				
           final String value = motivos[item].toString();
           Log.i("CANCELAR", "Selected position:" + value);
           dialog.cancel();
           		
           	AlertDialog.Builder builder = new AlertDialog.Builder(TaxiMainActivity.this);
            builder.setMessage("¿Está seguro que desea cancelar el servicio? Motivo: " + value);

			builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {								        
			        
					try {
						flurry.flurryEvent("Cancelar", idServ, value);
						manageService(idServ, cursorServ, "/servicios_aceptados/cancelar_aceptado.json", value);					
					} catch (InterruptedException e1) {
						errorJson();
						e1.printStackTrace();
					} catch (ExecutionException e1) {
						errorJson();
						e1.printStackTrace();
					}	

				}
			});			
			
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {									
					Log.i("Cancelar servicio", "No confirmo");			        	   
				}
			});
			
			if(isFinishing() == false){
				mostrarAlertaTemporal(builder, false, true, false);
    		}			
           
        }
    });
		   
		  AlertDialog alert_dialog = singlechoicedialog.create();    			         
    		alert_dialog.show(); 
    		alert_dialog.getListView().setItemChecked(position, true); 					
	}
	
	/**
	 * Copies @ plus the user to the clipboard, using the old text ClipboardManager below API 11
	 * and ClipData from API 11 on, then confirms with a queued dialog.
	 */
	@SuppressLint("NewApi")
	public void callTwitter(String twitter) {
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
			clipboard.setText("@" + twitter);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Twitter", "@" + twitter);
			clipboard.setPrimaryClip(clip);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Se ha copiado el usuario de twitter: @" + twitter + " al portapapeles")
			   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	        	   
	           }
	       });
		if(isFinishing() == false){
			mostrarAlertaTemporal(builder, false, true, false);
    	}
    
	}
	
	/**
	 * Reads a preferences file named FILE, separate from the PUSH_FILE used everywhere else in
	 * this class.
	 */
	public static SharedPreferences getSharedPreferences(Context ctxt) {
	    return ctxt.getSharedPreferences("FILE", Context.MODE_PRIVATE);
	}
	
	/**
	 * Finish action. App services first ask for a numeric code, which the Ok button sends; twitter
	 * services send the value twitter at once, and DownloadTask leaves that value out of the POST.
	 * The id comes from the row's hidden first view, as with the other row buttons.
	 */
	public void termino(View view, final Cursor cursorServ) throws InterruptedException, ExecutionException{
		
		LinearLayout padre= (LinearLayout)view.getParent();
		LinearLayout abuelo = (LinearLayout)padre.getParent();		
		final String idServ = ((TextView)abuelo.getChildAt(0)).getText().toString();		
   	    flurry.flurryEvent("Terminar", idServ, null);
   	    
   	    FeedReaderDbHelper.getInstance(getApplicationContext());
    	if(FeedReaderDbHelper.hasTwitter(idServ).equals("0")) {
    		
    		 AlertDialog.Builder builder = new AlertDialog.Builder(TaxiMainActivity.this);
		         String msj = "Introduzca el código del servicio";
		         final EditText input = new EditText(TaxiMainActivity.this);
		         input.setInputType(InputType.TYPE_CLASS_NUMBER);
		         builder.setView(input);		         
		         builder.setMessage(msj)
			             .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			                  public void onClick(DialogInterface dialog, int which) {
			                	  codigo = input.getText().toString(); 			                	  
			                	  sendTermino(codigo, idServ, cursorServ);
			                  }
			              })       
			             .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			                  public void onClick(DialogInterface dialog, int which) {
			                	  
			                  }
			              });
		         if(isFinishing() == false){
		        	 mostrarAlertaTemporal(builder, false, true, false);
            	 }
		} else {
			codigo = "twitter";
			
			sendTermino(codigo, idServ, cursorServ);			
		}	
	}
	
	/**
	 * Stores the code in the static field DownloadTask reads, then posts servicio_terminado;
	 * toTermine handles the reply.
	 */
	public void sendTermino(String codigoR, String idServ, Cursor cursorServ) {		
		try {				
			codigo = codigoR;
			manageService(idServ, cursorServ, "/servicios_aceptados/servicio_terminado.json", null);
		} catch (InterruptedException e) {
			errorJson();
			e.printStackTrace();					
		} catch (ExecutionException e) {
			errorJson();
			e.printStackTrace();
		}		
	}
	
	/**
	 * Queued retry message, used when a request or a row binding fails.
	 */
	public void errorJson() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder
		.setMessage("Error. Intente nuevamente")
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {	                       	    	   
               }
        });				
		if(isFinishing() == false){
			mostrarAlertaTemporal(builder, false, true, false);
    	}
	}
	
	/**
	 * Returns the id of the accepted immediate service, or an empty string when none is pending;
	 * the accept button goes ahead only on an empty value.
	 */
	private String checkInmNumber() {
		
		SharedPreferences prefs=TaxiMainActivity.this.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",Context.MODE_PRIVATE);
		String inmedMemory = "";
		inmedMemory = prefs.getString("com.galdetix.taxistatwittero.NUM_INMEDIATA", ""); //Por DEFAULT inmedMemory es "";
		Log.i("Inmed",":" + inmedMemory);
		return inmedMemory;		
	}
	
	/**
	 * Static so that checkInmDB and the request handlers can set it with any context; an empty id
	 * lifts the block on accepting offers, and commit writes before returning.
	 */
	public static void addNumInmed(String idServHttp, Context c) {
		SharedPreferences sharedPref = c.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		editor.putString("com.galdetix.taxistatwittero.NUM_INMEDIATA", idServHttp); 
		editor.commit();
		Log.i(" INMED ADDED", ": " + idServHttp);
	}
	
	/**
	 * Wires the cancel button of an accepted app row. Confirming posts cancelar_aceptado with the
	 * chosen reason, and toReject handles the reply.
	 */
	public void cancelar(View view, final Cursor cursorServ) {		
        ImageView button3 = (ImageView)view.findViewById(R.id.cancelar);
        button3.setImageResource(R.drawable.cancelar);
        view.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) { 
				
				LinearLayout padre= (LinearLayout)view.getParent();
				LinearLayout abuelo = (LinearLayout)padre.getParent();
				TextView idView = (TextView)abuelo.getChildAt(0);
				final String idServ = idView.getText().toString();
				
					Log.i("ID", idServ);
					
					FeedReaderDbHelper.getInstance(getApplicationContext());
					// Once the driver has arrived, a different reason list applies; the listener
					// reads motivos when tapped, so it sees the list chosen here.
					if(FeedReaderDbHelper.getState(idServ).equals("LLEGO")) {
						motivSelect = "motivCancelarLlegue";
						motivos = Constante.taxi.motivCancelarLlegue;
					} else {
						motivSelect = "motivCancelar";
						motivos = Constante.taxi.motivCancelar;
					}
					
					AlertDialog.Builder singlechoicedialog = new AlertDialog.Builder(TaxiMainActivity.this);           
		    		singlechoicedialog.setTitle("Indique el motivo de cancelación del servicio");
		    		singlechoicedialog.setSingleChoiceItems(motivos, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                    				
                       final String value = motivos[item].toString();
                       Log.i("CANCELAR", "Selected position:" + value);
                       dialog.cancel();
                       		
                       	AlertDialog.Builder builder = new AlertDialog.Builder(TaxiMainActivity.this);
                        builder.setMessage("¿Está seguro que desea cancelar el servicio? Motivo: " + value);

						builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {								        
						        
								try {
									flurry.flurryEvent("Cancelar", idServ, value);
									manageService(idServ, cursorServ, "/servicios_aceptados/cancelar_aceptado.json", value);					
								} catch (InterruptedException e1) {
									errorJson();
									e1.printStackTrace();
								} catch (ExecutionException e1) {
									errorJson();
									e1.printStackTrace();
								}	
			
							}
						});			
						
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {									
								Log.i("Cancelar servicio", "No confirmo");
							   
							}
						});
						
						if(isFinishing() == false){
							mostrarAlertaTemporal(builder, false, true, false);
			    		}			
                       
                    }
                });
				
					if(isFinishing() == false){
			    		AlertDialog alert_dialog = singlechoicedialog.create();    			         
			    		alert_dialog.show(); 					    		
			    		alert_dialog.getListView().setItemChecked(position, true); 
		    		}
			}
		});      
	}
	
	/**
	 * Refresh button of an accepted app row: passes the row's id and stored state to
	 * ActualizarTaxi.update; interrupt and execution errors are only logged.
	 */
	public void actualizarListener(View view, final Cursor cursorServ) {
		view.findViewById(R.id.actualizar).setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View view) { 
				
				LinearLayout padre= (LinearLayout)view.getParent();
				LinearLayout abuelo = (LinearLayout)padre.getParent();
				TextView idView = (TextView)abuelo.getChildAt(0);
				String idServ = idView.getText().toString();
				Log.i("ID", idServ);
				
				FeedReaderDbHelper.getInstance(getApplicationContext());
				String status = FeedReaderDbHelper.getState(idServ);
				context = getApplicationContext();
				try {
					ActualizarTaxi.update(TaxiMainActivity.this, getApplicationContext(), idServ, "", status);		
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}	
			}
		});   
		
	} 
	
	/**
	 * Applies a refreshed server state to a stored service. The id comes from id_servicio, or from
	 * servicio when both keys are present. An estado of 3, 5 or 6 ends the service: its calendar
	 * event (for reservations) and its row are deleted, and the driver is told. 2, 4 and 7 set
	 * ACEPTADO, LLEGO and EN CAMINO unless statPrev already holds that state. Other values only
	 * toast that nothing changed, and a status other than 200 asks the driver to try again.
	 */
	public static void actualizar(final String status, String txt, final JSONObject jsonObj, Activity activity, String statPrev) throws JSONException {
		
		String ID = "";
    	if (status.equals("200")) {
			if (jsonObj.has("id_servicio")) { 
				ID = jsonObj.getString("id_servicio");
			}
			if(jsonObj.has("servicio")) {
				ID = jsonObj.getString("servicio");
			}
			FeedReaderDbHelper.getInstance(context);
			
			if (FeedReaderDbHelper.exist(ID)) {
				
				if (jsonObj.has("estado")) {
	                String estado = jsonObj.getString("estado");
	                					
					if (estado.equals("3") || estado.equals("6") || estado.equals("5")) {
						
						FeedReaderDbHelper.getInstance(context);
	                    
	                    // Only reservations (TYPE 1) have a calendar event to remove.
	                    if(FeedReaderDbHelper.getType(ID).equals("1")) { //SI EL TIPO DE RESERVA EXISTE
	                 	    FeedReaderDbHelper.getInstance(context);
	                 	    FeedReaderDbHelper.deleteCal(context, ID);
	                    } 
						FeedReaderDbHelper.getInstance(context);
						FeedReaderDbHelper.deleteService(ID, taxi_id);
	                    message("Lo sentimos. El servicio con id: " + ID + " ha sido cancelado o ha terminado.", activity);
	                    Log.i("Actualizar", "Lo sentimos. El servicio con id: "+ ID + " ha sido cancelado." + estado);
					} else if (estado.equals("2")) {
						// The estatus icon shows the next action: ACEPTADO gets encamino, LLEGO
						// gets termino and EN CAMINO gets llego, as in the accepted list's
						// binding.
						if (!statPrev.equals("ACEPTADO")) {
							FeedReaderDbHelper.getInstance(context);
							FeedReaderDbHelper.changeStatus(ID, "ACEPTADO", taxi_id);
							ImageView button2 = (ImageView)activity.findViewById(R.id.estatus);
							button2.setImageResource(R.drawable.encamino);	
			            }
					} else if (estado.equals("4")) {
						if (!statPrev.equals("LLEGO")) {
							FeedReaderDbHelper.getInstance(context);
							FeedReaderDbHelper.changeStatus(ID, "LLEGO", taxi_id);
							ImageView button2 = (ImageView)activity.findViewById(R.id.estatus);
			                button2.setImageResource(R.drawable.termino);
		                }
		            } else if (estado.equals("7")) {
	            		if (!statPrev.equals("EN CAMINO")) {
	            			FeedReaderDbHelper.getInstance(context);
	            			FeedReaderDbHelper.changeStatus(ID, "EN CAMINO", taxi_id);
	            			ImageView button2 = (ImageView)activity.findViewById(R.id.estatus);
			                button2.setImageResource(R.drawable.llego);					
		                }
		            } else {
						Log.i("Actualizar", status + " " + ID); 
				    	Toast toast = Toast.makeText(context,"No han habido cambios en el servicio",Toast.LENGTH_LONG);
				     	toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
				     	toast.show();
					}
				}
			}
		} else {
				message("Lo sentimos. Inténtelo de nuevo", activity);
		}
	}
	
	/**
	 * Non-cancellable state message, shown directly on the given activity outside the queue.
	 */
	private static void message(String string, final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Estado de servicio")
			   .setMessage(string)
			   .setCancelable(false)
			   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {			            	      
               }
			});
		 if(activity.isFinishing() == false){
        	 AlertDialog alert = builder.create();
        	 alert.show();
		}   
	}	
	
	/**
	 * Back finishes this activity.
	 */
	public void onBackPressed() {
        finish();
	}
	
	//JSON 
	private static final String GET_DATA = "https://api.backend.example/servicios_nuevos/lista_reservados.json?";
    /**
     * msgVoz is the text onInit speaks, motivos is the reason list the single-choice listeners
     * read when tapped, reqType is the request path onPostExecute dispatches on, and razonCancelar
     * is sent as motivo.
     */
    public String Type2 = "";
    public String msgVoz = "";
    public CharSequence[] motivos = null;
    public String reqType = "";
    public String ServTwitter = "0";
    public String razonCancelar = "";
    public String typeServInco = "";
    public String motivSelect ="";
    
    /**
     * Asks the server for the offers listed for this driver: the login and password are
     * URL-encoded into the query string of url, which RequestDataTask then fetches. It returns
     * true at once; the outcome arrives in onPostExecute.
     */
    private Boolean requestData() throws InterruptedException, ExecutionException {
		
		sharedPref = activity.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",MODE_PRIVATE);
		
		url = "https://api.backend.example/servicios_nuevos/lista.json?";
		url += "login=" + URLUTF8Encoder.encode(getUsuario(sharedPref));
		url += "&password=" + URLUTF8Encoder.encode(getPassword(sharedPref));
		
		url2 = "https://api.backend.example/servicios_aceptados/aceptar.json";
		url2 += "login=" + URLUTF8Encoder.encode(getUsuario(sharedPref));
		url2 += "&password=" + URLUTF8Encoder.encode(getPassword(sharedPref));
		
		// La contraseña no se escribe en el log
		Log.i("GET DATA", url.replaceAll("password=[^&]*", "password=***"));
		Log.i("DATA 2", url2.replaceAll("password=[^&]*", "password=***"));
		
		RequestDataTask task = new RequestDataTask();
		// No espera la respuesta en el hilo principal: onPostExecute la procesa
		task.execute(new String[]{TaxiMainActivity.url});
		return true;
	}
	
	/**
	 * Downloads the offer list, stores new offers as NUEVO rows, then reloads the pending list.
	 */
	public class RequestDataTask extends AsyncTask<String, Context, Boolean>{
		
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			Log.i("PreExecute", "PRE");		
			loadingUpdate = new ProgressDialog(activity);
			loadingUpdate.setCancelable(false);
			loadingUpdate.setMessage("Conectando...");
			loadingUpdate.show();			
		}
		
		@Override
		protected Boolean doInBackground(String... urls) {
			
			try {									
						
                // Fetches the static url, not the urls argument; requestData gives both the same
                // string.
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
			}		
			catch (JSONException e1) {				
				e1.printStackTrace();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			loadingUpdate.dismiss();
			// A failed download and a reply without status 200 both lead to errorDatos, which
			// offers a retry.
			if(!result) {
				errorDatos();
			} else {
				Log.d("Update Services", jsonDATA.toString());
				JSONArray response = null;
				String status = null;
				try {
				    if(jsonDATA.has("status")) {
				    	status = (String)jsonDATA.get("status");
				    }
				    Log.d("Status", "Status del response: " + status);
					if(jsonDATA.has("response")) {
						response = jsonDATA.getJSONArray("response");
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// A 200 reply must carry a response array, since it is read here without a null
				// check.
				if ("200".equals(status)) {				
					// A separate helper instance opens the writable database for the inserts and
					// is closed at the end, while the inDatabase checks go through the shared
					// instance.
					FeedReaderDbHelper mDbHelper = new FeedReaderDbHelper(getBaseContext());
	                SQLiteDatabase db2 = mDbHelper.getWritableDatabase();	      
	                ContentValues values = new ContentValues();
	                
		    	    String type = "";
		    	    String apellido = "";
		    	    String nombre = "";
		    	    String creado = "";
		    	    sharedPref = activity.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",MODE_PRIVATE);			        
					String taxi_id = sharedPref.getString("com.galdetix.taxistatwittero.USUARIO_USERNAME", "");	
					SharedPreferences.Editor editor = sharedPref.edit();
    	            // j is the number of listed offers. The loop counter i ends equal to j, so the
    	            // toast reports every listed entry, including those already stored or skipped
    	            // for bad JSON.
    	            int j = response.length();
    	            Log.d("Update Services", "Tamano de response: " + String.valueOf(j));
  	                if (db2 == null) {
  	                	db2 = mDbHelper.getReadableDatabase();
		            }
  	                int i;
	                for (i = 0; i < j; i++) {   		                	
							try {
								JSONObject serv = response.getJSONObject(i);								
								// values is reused, so it is cleared for each entry. type is not
								// reset, so an entry without a tipo key is stored with the
								// previous entry's type.
								values.clear(); nombre = ""; apellido = "";
								JSONObject servNuevo = null;
			                	servNuevo = (JSONObject)serv.get("ServiciosNuevo");	
			                	if (servNuevo.has("tipo")) {								 					 							 					
									type = servNuevo.get("tipo").toString();
									// A JSON null becomes the string null through toString, so
									// each optional field maps that back to an empty string.
									if (type.equals("null")) {
										type = "";
									}									
								} 
			                	// Entries of type App become app rows; any other type, including
			                	// an empty one, is stored as a twitter row with the tweet as
			                	// DIRECCION.
			                	if (type.equals("App")) {
			                		String hastwitter = "0";
			                		values.put("HASTWITTER", hastwitter);
			                		String direccion = servNuevo.get("direccion").toString();
			                		values.put("DIRECCION", direccion);
			                		if (servNuevo.has("numero")) {
			                			String edificio = servNuevo.get("numero").toString();
			                			if (edificio.equals("null")) {
			                				edificio = "";
			                			}
			                			values.put("EDIFICIO", edificio);
			                		}
			                		if (servNuevo.has("fecha")) {
			                			String fecha = servNuevo.get("fecha").toString();			   
			                			if (fecha.equals("null")) {
			                				fecha = "";
			                			}
			                			values.put("FECHA", fecha);
			                		}
			                		if (servNuevo.has("hora")) {	
			                			String hora = servNuevo.get("hora").toString();
			                			if (hora.equals("null")) {
			                				hora = "";
			                			}
			                			values.put("HORA", hora);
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
			                		
									if(servNuevo.has("twitter")) {
										String twitter = servNuevo.get("twitter").toString();
										if (twitter.equals("null")) {
											twitter = "";
										}
										values.put("TWITTER", twitter);
									} 
									if(servNuevo.has("destino")) {
										String destino = servNuevo.get("destino").toString();
										if (destino.equals("null")) {
											destino = "";
										}
										values.put("DESTINO", destino);
									} 
									if(servNuevo.has("propina")) {
										String propina = servNuevo.get("propina").toString();
										if (propina.equals("null")) {
											propina = "";
										}
										values.put("PROPINA", propina);
									} 
									
									// A missing apellido leaves a trailing space after the name.
									values.put("NOMBRE", nombre +" "+apellido);										
									String tipoServ = servNuevo.get("reserva").toString();
									values.put("TYPE", tipoServ);
									String id = servNuevo.get("id").toString();
									values.put("ID", id);
									// For an immediate offer, the NUM_INMEDIATA id is replaced
									// only when one is already stored, so the accept block keeps
									// its on or off state but points at this offer.
									if(!tipoServ.equals("1")) { //INMEDIATO
										 Log.i(" INMEDIATA", "INMEDIATA");
										 String idInmediata =  sharedPref.getString("com.galdetix.taxistatwittero.NUM_INMEDIATA", "");
										 if (!idInmediata.equals("")) {
											 editor.putString("com.galdetix.taxistatwittero.NUM_INMEDIATA", id);
										 }
									}	                 					 
									String estado = "NUEVO";
									values.put("ESTADO", estado);		 	           
									
									if(servNuevo.has("creado")) {
										creado = servNuevo.get("creado").toString();
										if (creado.equals("null")) {
											creado = "";
										}
										values.put("CREADO", creado);
									}								
									
									values.put("TAXI_ID", taxi_id);
									
									// An id already in the database is skipped, so repeated
									// refreshes do not duplicate rows; TAXI_ID tags the row with
									// the username read above.
									if (!FeedReaderDbHelper.getInstance(context).inDatabase(id)) {
										long resultado = db2.insert("MESSAGE", "null", values);	
										Log.d("UpdateService", "App: Valor del resultado de insertar en la db" + String.valueOf(resultado));
									} else {
										Log.d("UpdateService", "Repetido");
									}									
								
			                	} else {
			                		//Twitter
			                		String hastwitter = "1";
			                		values.put("HASTWITTER", hastwitter);
			                		if(servNuevo.has("twitter_text")) {
			                			String direccion = servNuevo.get("twitter_text").toString();
			                			if (direccion.equals("null")) {
			                				direccion = "";
			                			}
			                			values.put("DIRECCION", direccion);
				                	}
			                		if(servNuevo.has("cliente_twitter")) {
			                			String twitter = servNuevo.get("cliente_twitter").toString();
			                			if (twitter.equals("null")) {
			                				twitter = "";
			                			}
			                			values.put("TWITTER", twitter);
				                	}
			                		String tipoServ = servNuevo.get("reserva").toString();
				                	values.put("TYPE", tipoServ);
				                	String id = servNuevo.get("id").toString();
		 							values.put("ID", id);
		 							String estado = "NUEVO";
		 							values.put("ESTADO", estado);		 	           
									if(servNuevo.has("creado")) {
										creado = servNuevo.get("creado").toString();
										if (creado.equals("null")) {
											creado = "";
										}
										values.put("CREADO", creado);
									}
		 							
		 							values.put("TAXI_ID", taxi_id);
									
		 							if (!FeedReaderDbHelper.getInstance(context).inDatabase(id)) {
		 								long resultado = db2.insert("MESSAGE", "null", values);
		 								Log.d("UpdateService", "Twitter: Valor del resultado de insertar en la db " + String.valueOf(resultado));
		 							}
			                	}								
						} catch (JSONException e) {								
							e.printStackTrace();
						}           
	            }	                  
				
	                // The editor collects the NUM_INMEDIATA changes from the loop and writes them
	                // once, here.
	                editor.commit();
				    db2.close();
				    mDbHelper.close();
				    String txt = null;
				    // The toast text follows the count: 0 says none were found, 1 uses the
				    // singular sentence, and 2 or more give the number.
				    if(i > 1) {
				    	txt = "Se han encontrado " + String.valueOf(i) + " servicios anteriores en el sistema y se han agregado a la lista";
				    }  else if(i == 0) {
				    	txt = "No se han encontrado servicios anteriores en el sistema";
				    } else if( i == 1) {
				    	txt = "Se ha encontrado " + String.valueOf(i) + " servicio anterior en el sistema y se ha agregado a la lista";
				    }
				    Toast toast = Toast.makeText(activity,txt, Toast.LENGTH_LONG);
				    toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
				    toast.show();				  
				    
				    sharedPref = activity.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE",MODE_PRIVATE);	
				    editor= sharedPref.edit();
				    // ETAPA is set to 3 after a successful refresh.
				    editor.putString("com.galdetix.taxistatwittero.ETAPA", "3");
				    editor.commit();
				    
				    dataAccessUpdate();
				} else {
					errorDatos();
				}
		    	
			}
		}	
	}
	
	/**
	 * Retry prompt after a failed refresh: Si calls requestData again, and No shows a toast and
	 * hands over to MainRegisterActivity.startTaxiScreen.
	 */
	public void errorDatos(){
		String msj = "Error al cargar servicios actualizados, desea intentarlo nuevamente?";
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Error 003")
		       .setMessage(msj)
		       .setPositiveButton("Si", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {				        	   
			        	   try {
							Log.d("errorDatos", String.valueOf(requestData()));
							} catch (InterruptedException e) {	
								e.printStackTrace();
							} catch (ExecutionException e) {	
								e.printStackTrace();
							}        	    	   
			           }
		       }).setNegativeButton("No", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			        	   String txt = "No se han encontrado servicios nuevos en el sistema";
			        	   Toast toast = Toast.makeText(activity,txt, Toast.LENGTH_LONG);
			        	   toast.setGravity(Gravity.CENTER, 0, 0);
			        	   toast.show();
			        	   MainRegisterActivity.startTaxiScreen(context, activity);
			           }
		       });
		if(activity.isFinishing() == false){
			mostrarAlertaTemporal(builder, false, true, false);
    	}	
	} 
			
	/**
	 * Both getters return an empty string when the key is missing, so the URL encoder never
	 * receives null.
	 */
	public static String getPassword(SharedPreferences sharedPref){		
		String password = sharedPref.getString("com.galdetix.taxistatwittero.USUARIO_PASSWORD",""); //Default password es blanco ""
		if(password == null) {
			password = "";
		}
		return password;
	}
	
	public static String getUsuario(SharedPreferences sharedPref){
		String usuario = sharedPref.getString("com.galdetix.taxistatwittero.USUARIO_USERNAME",null); //Default es no fue leido.
 
		if(usuario == null) {
			usuario = "";
		}
		return usuario;
	}
	
	/**
	 * After a refresh, resyncs NUM_INMEDIATA, then rebuilds the list with the pending adapter
	 * whatever the mode; that adapter fills only rows in NUEVO state.
	 */
	public void dataAccessUpdate() {
		Log.d("dataAccessUpdate", "Entro a la funcion");
		checkInmDB(context);
		new dataBaseAccessTaskServicios().execute(new Void[] { null, null});
	}
	/**
	 * Only logs the fields of response2, and only when conexionOn is true; getString throws for a
	 * missing key, and that entry is then skipped.
	 */
	public void NuevoRellenar() {
		if(conexionOn == true) {
			Log.d("RESPUES RESPONSE2 *************", response2.toString());
			 for( int i=0; i < response2.length(); i++) {
					try {
						JSONObject serv = response2.getJSONObject(i);								
			             JSONObject servNuevo = null;
			             servNuevo = (JSONObject)serv.get("ServiciosNuevo");			             
			             String apell = servNuevo.getString("apellido");
			             String tuittext = servNuevo.getString("twitter_text");
			             String direc = servNuevo.getString("direccion");
			             String fecha1 = servNuevo.getString("fecha");
			             String creado1 = servNuevo.getString("creado");
			             String cliente_twitter1 = servNuevo.getString("cliente_twitter");
			             String numero1 = servNuevo.getString("numero");
			             String id_servicio1 = servNuevo.getString("id_servicio");
			             String nombre1 = servNuevo.getString("nombre");
			             String destino1 = servNuevo.getString("destino"); 
			             String twitter1 = servNuevo.getString("twitter"); 
			             String hora1 = servNuevo.getString("hora"); 
			             String propina1 = servNuevo.getString("propina"); 
			             String time1 = servNuevo.getString("time"); 
			             String tipo1 = servNuevo.getString("tipo"); 
			             String reserva = servNuevo.getString("reserva"); 		
			            
			             Log.d("LO QUE LLEGA DEL JSON **********", "--  " + apell + "--  " + tuittext + "--  " + direc + "--  " +  fecha1 +
			            		 "--  " + creado1 + "--  " + cliente_twitter1 + "--  " + numero1 +  "--  " + id_servicio1 +
			            		 "--  " + nombre1 + "--  " + destino1 + "--  " + hora1 + "--  " + propina1
			            		 + "--  " + twitter1 + "--  " + time1 + "--  " + tipo1 + "--  " + reserva + "-- fin " );
						}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
		}			
	}	
    
    /**
     * Pending list loader: the query runs on a worker thread, and onPostExecute, on the UI thread,
     * installs a new adapter over the returned cursor. Flag 0 means the adapter neither requeries
     * nor observes the cursor, so each change shows up only through a new task.
     */
    public class dataBaseAccessTaskServicios extends AsyncTask<Void, Void, Cursor> {
		
    	@Override
		protected Cursor doInBackground(Void... arg0) {	
    		Log.d("dataBaseAccessTaskServicios", "doInBackground");
			String tipoConsOwner = getTipoConsOwner();
			return FeedReaderDbHelper.getInstance(context).query_messages(taxi_id,tipoConsOwner);
		}  
	    
	    @Override
	    protected void onPostExecute(Cursor result) {
	    	Log.d("dataBaseAccessTaskServicios", "onPostExecute, result is: " + String.valueOf(result.getCount()));
            mAdapter = new CursorAdapter(context, result, 0) {
                @Override
                public void bindView (View view, Context context, final Cursor cursor) { 
                	Log.d("dataBaseAccessTaskServicios", "onPostExecute, bindView del Cursor");
                	try {
                		// Only rows in NUEVO state are filled and wired; other rows are left
                		// untouched.
                		String estatus = cursor.getString(cursor.getColumnIndexOrThrow("ESTADO"));
                    	Log.d("dataBaseAccessTaskServicios", "Entro al bloque try del CursorAdapter, estatus: " + estatus);
                    	if (estatus.equals("NUEVO")) {
                    		Log.d("dataBaseAccessTaskServicios", "El status es NUEVO");
    		            	int HasTwitterIndex = cursor.getColumnIndexOrThrow("HASTWITTER");  
    		            	ImageView typeViewTwitt = (ImageView)view.findViewById(R.id.twitterPendent);  
    		        		TextView date = (TextView)view.findViewById(R.id.textView_date_message);  
    		        		TextView time = (TextView)view.findViewById(R.id.textView_time_message);
    		        		TextView direccion = (TextView)view.findViewById(R.id.textView_address_message); 
    		        		TextView id = (TextView)view.findViewById(R.id.textView_id_message); 
    		        		TextView id2 = (TextView)view.findViewById(R.id.textView_id_message2);		        		
    		        		TextView destino = (TextView)view.findViewById(R.id.textView_destiny_message);
    		        		ImageView coin = (ImageView)view.findViewById(R.id.CoinNorm);
    		        		TextView propina = (TextView)view.findViewById(R.id.Propina);   	    
    		        		
    		        		int AddressIndex = cursor.getColumnIndexOrThrow("DIRECCION");	
    		            	String Address = cursor.getString(AddressIndex);		            	
    		            	int idIndex = cursor.getColumnIndexOrThrow("ID");
		            		String Id= cursor.getString(idIndex);
		            		id.setText(Id);
		            		id2.setText("ID de servicio: " + Id);	
		            		id.setVisibility(View.GONE);
		            		LinearLayout servicios = (LinearLayout)view.findViewById(R.id.Servicios_detail);
    		            	
		            		int TimeIndex = cursor.getColumnIndexOrThrow("HORA");
		        			int DateIndex = cursor.getColumnIndexOrThrow("FECHA");		            		
		        			String Time = "Hora: " + cursor.getString(TimeIndex) + ". ";
		            		String Date = "Fecha: " + cursor.getString(DateIndex) + ". ";
		            		time.setText(Time);
	    	            	
		    	            // App offers show the hour, the address and an optional destination as
		    	            // Desde and Hasta, plus the date and a blue background for
		    	            // reservations (TYPE 1) or a light yellow one for immediate offers;
		    	            // the coin shows only for a non-zero tip. Twitter offers show date and
		    	            // time together and hide the app-only fields.
		    	            if(cursor.getString(HasTwitterIndex).equals("0")) {
		    	            	typeViewTwitt.setVisibility(View.GONE);
		    	            	time.setVisibility(View.VISIBLE);
		    	            	int TypeIndex = cursor.getColumnIndexOrThrow("TYPE");	    	            					    	            	
				    	    	int PropIndex = cursor.getColumnIndexOrThrow("PROPINA");
				    	    	int DestIndex = cursor.getColumnIndexOrThrow("DESTINO");
		    	            	
		    	            	String Propina = cursor.getString(PropIndex);
		    	            	String Destino;
		    	            	
		    	            	if(!cursor.getString(DestIndex).equals("")) {
		    	            		Address = "Desde: " + Address;
		    				  		Destino = "Hasta: " + cursor.getString(DestIndex);
		    				  		direccion.setText(Address);
		    				  		destino.setText(Destino);
		    				  		destino.setVisibility(View.VISIBLE);
			    	            } else {		    				  		
		    				  		destino.setVisibility(View.GONE);
		    				  		direccion.setText(Address);
		    				  	}
		    	            	
		    	            	if (cursor.getString(TypeIndex).equals("1")) { //El valor es TRUE cuando es RESERVA		    	                	  
		    	            		date.setText(Date);
		    	            		date.setVisibility(View.VISIBLE);
		    	            		servicios.setBackgroundColor(getResources().getColor(R.color.Azul));
		    	            	} else {
		    	            		date.setVisibility(View.GONE);
		    	            		servicios.setBackgroundColor(getResources().getColor(R.color.AmarilloClaro));
		    	            	}		    	            	
		    	            	
		    	            	if(Propina.equals("0") || Propina.equals("")) {
	    	            			coin.setVisibility(View.GONE);
	    	            			propina.setVisibility(View.GONE);
	    	            		
	    	            		} else {	
	    	            			coin.setVisibility(View.VISIBLE);
	    	            			propina.setVisibility(View.VISIBLE);
	    	            			propina.setText(Propina);
	    	            		} 
		    	            	
		    	            } else {
		    	            	//twitter 
		    	            	date.setText(Date + Time);
		    	            	date.setVisibility(View.VISIBLE);
		    	            	id.setVisibility(View.GONE);
		    	            	typeViewTwitt.setVisibility(View.VISIBLE);
		             		  	coin.setVisibility(View.GONE);
		             		  	propina.setVisibility(View.GONE);
		             		  	destino.setVisibility(View.GONE);		             		  
		             		  	time.setVisibility(View.GONE);
		             		  	direccion.setText(Address);
		             		  	servicios.setBackgroundColor(getResources().getColor(R.color.AmarilloClaro));
		    	            }		            				           
		    	                		           	              		          	        
				           // Ignorar only deletes the local row and reloads; the server is not
				           // told.
				           view.findViewById(R.id.ignorar).setOnClickListener(new View.OnClickListener() {
								        			
								        public void onClick(View view) {
						        			String idServ = ((TextView)((LinearLayout)((LinearLayout)view.getParent()).getParent()).getChildAt(0)).getText().toString();
						        			flurry.flurryEvent("Ignorar", idServ, null);
							            	
											FeedReaderDbHelper.getInstance(getApplicationContext());	
								        	FeedReaderDbHelper.deleteService(idServ, taxi_id);
								        	dataAccess();
								        }			
							 });
		    	                		          	        
		    	            view.findViewById(R.id.acepto).setOnClickListener(new View.OnClickListener() {																			   							        					
								public void onClick(View view) {	
									
									// Accepting is blocked while NUM_INMEDIATA holds an accepted
									// immediate service, for reservations as well as for immediate
									// offers.
									if(checkInmNumber().equals("") == true) {
										
										LinearLayout padre = (LinearLayout)view.getParent();
								        LinearLayout abuelo = (LinearLayout)padre.getParent();
								        String idServ = ((TextView)abuelo.getChildAt(0)).getText().toString();
								         
								        // The address is read from the drawn row: the
								        // grandparent's fourth child holds a RelativeLayout whose
								        // first child is the address view, so the text includes
								        // the Desde prefix when a destination is set. This path
								        // depends on the structure of push_element_message_normal.
								        LinearLayout hermanoDir = (LinearLayout)abuelo.getChildAt(3);
					            		RelativeLayout hermanoDir2 = (RelativeLayout)hermanoDir.getChildAt(0);
					            		TextView VDireccion = (TextView)hermanoDir2.getChildAt(0);		            		
					            		String direccion = VDireccion.getText().toString();	
					            		Log.d("QUE ME ESTA DANDO LA DIRECCION ******", direccion);					            		
	
										AlertDialog.Builder builder = new AlertDialog.Builder(TaxiMainActivity.this);
										// The tapped row's id and the adapter cursor go into the
										// globals that the Si button reads.
										globID = idServ;
										globCursor = cursor;				         
										builder.setTitle("Confirmación del servicio")
										   .setMessage("Confirma que aceptará el servicio con dirección a: " + direccion + "?")
										   .setCancelable(false)
										   			.setNegativeButton("Si", new DialogInterface.OnClickListener() {
												               
												public void onClick(DialogInterface dialog, int id) {              
													try {
														rojo = findViewById(R.id.PuntoServicios);
														rojo.setVisibility(View.GONE);														
														
														flurry.flurryEvent("Aceptar", globID, null);
	                                                	manageService(globID, globCursor, "/servicios_aceptados/aceptar.json", null);
													} catch (InterruptedException e) {
														errorJson();
														e.printStackTrace();
													} catch (ExecutionException e) {
														errorJson();
														e.printStackTrace();
													}	
					                          }                                
					                         })
					                         .setPositiveButton("No", new DialogInterface.OnClickListener() {
												               
												public void onClick(DialogInterface dialog, int id) {
												   if(textToSpeech != null){
													   textToSpeech.shutdown();
												   }           
					                          }                                
					                         });					               
					                         
					                         if(isFinishing() == false){
					                        	 mostrarAlertaTemporal(builder, false, true, false);
								    		 }												             
									
									} else {
										AlertDialog.Builder builder = new AlertDialog.Builder(TaxiMainActivity.this);
							               	builder.setTitle("Error")
							               	   .setCancelable(false)
							               	   .setMessage("Debe terminar servicio inmediato pendiente antes de aceptar otro")
							               	   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															
														}
												});
		    	                    	
												if(isFinishing() == false){
													 mostrarAlertaTemporal(builder, false, true, false);
								            	}	
									}
								}
						 });
                		} else {
                		Log.d("DataAccessServicios status", estatus);
                		}
                	} catch (IllegalArgumentException e) {
                		errorJson();                		
                	} 
                	  		 
	        	}
	            
                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                	// Each new row is inflated from push_element_message_normal; bindView fills
                	// it.
                	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        	View convertView = inflater.inflate(R.layout.push_element_message_normal, null);		        	   		        	
		        	return convertView;
                }
            };                 
            
	        mListViewHoy.setAdapter(mAdapter);
	        mListViewHoy.setEmptyView(mTextViewEmpty);
	          
	    }
	}
	    
	/**
	 * Static adapters, replaced by each load: mAdapter serves the pending list and mAdapterServ
	 * the accepted one.
	 */
	static CursorAdapter mAdapter;
	static CursorAdapter mAdapterServ;
	    
	/**
	 * Accepted list loader, built the same way as the pending one but with the expandable row
	 * layout and an action button for each step.
	 */
	public class dataBaseAccessTaskMisServicios extends AsyncTask<Void, Void, Cursor> {
	    
		@Override
	    protected Cursor doInBackground(Void... arg0) {	 
			String tipoConsOwner = getTipoConsOwner();
			return FeedReaderDbHelper.getInstance(context).query_messages(taxi_id, tipoConsOwner);			
	    }
	    
	    @Override
	    protected void onPostExecute(Cursor result) {
	    	
	    	mAdapterServ = new CursorAdapter(context, result, 0) {
                @Override
                public void bindView (View view, Context context, final Cursor cursorServ) { 	
                	
                	try { 
                		
                		// estatus is a static field overwritten for each row; it is only read
                		// while that same row is being bound.
                		estatus = cursorServ.getString(cursorServ.getColumnIndexOrThrow("ESTADO"));	
                		if (estatus.equals("ACEPTADO") || estatus.equals("LLEGO") || estatus.equals("EN CAMINO")) {
                    		
                    		LinearLayout misservicios = (LinearLayout)view.findViewById(R.id.MisServicios_detail);
                            TextView nombre = (TextView)view.findViewById(R.id.Nombre);
    		        		TextView direccion = (TextView)view.findViewById(R.id.Direccion);    		        		   		        		
    		        		TextView hora = (TextView)view.findViewById(R.id.Hora);  
    		        		TextView id = (TextView)view.findViewById(R.id.Id);  
    		        		TextView id2 =(TextView)view.findViewById(R.id.Id2);
    		        		TextView fecha = (TextView)view.findViewById(R.id.Date);    		        		
    		        		ImageView coin = (ImageView)view.findViewById(R.id.CoinExp); 
    		        		TextView propina = (TextView)view.findViewById(R.id.PropinaExp);
    		        		TextView destino = (TextView)view.findViewById(R.id.DestinoExp);
    		        		
    		        		// App rows show the client name, the address with Barrio/Lugar from
    		        		// EDIFICIO, an optional destination and tip, and the date only for
    		        		// reservations. reserva is accepted as false or 0 and as true or 1,
    		        		// because the stored TYPE is the text of the JSON reserva value.
    		        		int HasTwitterIndex = cursorServ.getColumnIndexOrThrow("HASTWITTER");  
    		        		int NameIndex = cursorServ.getColumnIndexOrThrow("NOMBRE");
  	            	 		int AddressIndex = cursorServ.getColumnIndexOrThrow("DIRECCION");
  	            	 		int TwitterIndex = cursorServ.getColumnIndexOrThrow("TWITTER");  
  	            	 		int idIndex = cursorServ.getColumnIndexOrThrow("ID");
    	                    String Id;
    	                    int typeIndex = cursorServ.getColumnIndexOrThrow("TYPE");
							String reserva = cursorServ.getString(typeIndex);
  	       	                    
    	                    Id=cursorServ.getString(idIndex);
    	                    id.setText(Id);	
    	                    id2.setText(Html.fromHtml("ID de servicio: " + "<b>" + Id + "</b>" ));	
    	                    id.setVisibility(View.GONE);
    	                    
    	                    if(cursorServ.getString(HasTwitterIndex).equals("0")) {
    	                    	
    	                    	int TimeIndex = cursorServ.getColumnIndexOrThrow("HORA");
    	                    	int DateIndex = cursorServ.getColumnIndexOrThrow("FECHA");			    	                    	
			        			String Time = "Hora: " + "<b>" + cursorServ.getString(TimeIndex) + "</b>";
			        			String Date = "Fecha: "+ "<b>" + cursorServ.getString(DateIndex) + "</b>";
			        			
			        			hora.setText(Html.fromHtml(Time));	
				        		hora.setVisibility(View.VISIBLE);
				        		
    	                    	int EdificioIndex = cursorServ.getColumnIndexOrThrow("EDIFICIO");
    	    	            	int PropIndex = cursorServ.getColumnIndexOrThrow("PROPINA");
    	    	            	int DestIndex = cursorServ.getColumnIndexOrThrow("DESTINO");
    	    	            	String Name = cursorServ.getString(NameIndex);
    	    	            	String Address = "<b>" + cursorServ.getString(AddressIndex) + "</b>" + ". Barrio/Lugar: " + "<b>" + cursorServ.getString(EdificioIndex) + "</b>";
    	           	 		  	String Propina = cursorServ.getString(PropIndex);
    	           	 		  	String Destino = cursorServ.getString(DestIndex);		    	           	 		  	
    	           	 		  	if(!cursorServ.getString(DestIndex).equals("")) {		    	                    		
    	           	 		  		Address = "Desde: " + Address;
    	           	 		  		destino.setText(Html.fromHtml("Hasta: " + "<b>" + Destino + "</b>"));	    			    	                     		
	    			    	    } else {
	    			    	    	destino.setVisibility(View.GONE);
	    			    	    }		    			    	 
    	           	 		  	
			    	            	if(Propina.equals("0") || Propina.equals("")) {
		    	            			coin.setVisibility(View.GONE);
		    	            			propina.setVisibility(View.GONE);
		    	            		
		    	            		} else {		    	            		
		    	            			coin.setVisibility(View.VISIBLE);
		    	            			propina.setVisibility(View.VISIBLE);
		    	            			propina.setText(Propina);		    	            			
		    	            		} 
			                          
			                        if(reserva.equals("false") || reserva.equals("0")) { 
				        				fecha.setVisibility(View.GONE);	
				        				misservicios.setBackgroundColor(getResources().getColor(R.color.AmarilloClaro));
			        				} else { 	        					
			        					misservicios.setBackgroundColor(getResources().getColor(R.color.Azul));			        					
				        				fecha.setText(Html.fromHtml(Date));	
				        				fecha.setVisibility(View.VISIBLE);
			        				}				    
			        				
			        				nombre.setText(Html.fromHtml("<b>" + Name + "</b>"));
			                        nombre.setVisibility(View.VISIBLE);				        				
			        				direccion.setText(Html.fromHtml(Address));	
			        				
    	                    }else {  				    	
						    	
						    	// Twitter rows show the message and the @user, hide the name,
						    	// time, date and tip, and have no refresh button.
						    	String Address = cursorServ.getString(AddressIndex);
						    	direccion.setText(Html.fromHtml("Mensaje: " + "<b>" + Address + "</b>"));	
						    	direccion.setVisibility(View.VISIBLE);
			        			coin.setVisibility(View.GONE);
			        			propina.setVisibility(View.GONE);
			        			destino.setText(Html.fromHtml("Twitter: " + "<b>@" + cursorServ.getString(TwitterIndex) + "</b>"));
			        			destino.setVisibility(View.VISIBLE);
    	           	 		  	
			        			nombre.setText("");
		                        nombre.setVisibility(View.GONE);
			        			hora.setText("");
		        				hora.setVisibility(View.GONE);
		        				fecha.setText("");
		        				fecha.setVisibility(View.GONE);   	           	 		  	 		  	 
		        				ImageView actualizarButton = (ImageView) view.findViewById(R.id.actualizar);
		        				actualizarButton.setVisibility(View.GONE);
			        			
			        		}                          
		        
			        		// Twitter rows get the clipboard and options buttons. App rows get
			        		// refresh and cancel, and the estatus button offers the next step: a
			        		// reservation goes from ACEPTADO to camino, then llegada, then finish,
			        		// while an immediate service goes from ACEPTADO straight to llegada.
			        		// Each step posts through manageService, and the matching to* handler
			        		// updates the state.
			        		if(cursorServ.getString(HasTwitterIndex).equals("1")){
			        			twitter("twitterAccept", view, cursorServ);
			        		} else { 
			        			actualizarListener(view, cursorServ);
	    	                    if(estatus.equals("LLEGO")) {
	    	                    	cancelar(view, cursorServ);
	    	                    	
	    	                    	ImageView button2= (ImageView) view.findViewById(R.id.estatus);
	    	                    	button2.setImageResource(R.drawable.termino);
	    	                   	 	view.findViewById(R.id.estatus).setOnClickListener(new View.OnClickListener() {
	    														
	    							public void onClick(View view) {
		 						        try {
	    	                    			termino(view, cursorServ);
		 									
		 								} catch (InterruptedException e) {
		 									
		 									errorJson();
		 									e.printStackTrace();
		 								} catch (ExecutionException e) {
		 									
		 									errorJson();
		 									e.printStackTrace();
		 								}						        	    	   
							        }							               
	    	                   	 	});    	
	    	                    } else if(estatus.equals("EN CAMINO")) { 
	    	                    	
	    	                    	cancelar(view, cursorServ);
	    	                       	ImageView button2 = (ImageView) view.findViewById(R.id.estatus);
	    	                    	button2.setImageResource(R.drawable.llego);	    	                    	
	    	                    	view.findViewById(R.id.estatus).setOnClickListener(new View.OnClickListener() {
						                      
	                                	public void onClick(View view) {
	    							        try {											        	    	   
		    							         String idServ = ((TextView)((LinearLayout)((LinearLayout)view.getParent()).getParent()).getChildAt(0)).getText().toString();
		    							         Log.i("ID", idServ);												         
		    							         flurry.flurryEvent("Llego", idServ, null);
		    							         manageService(idServ, cursorServ, "/servicios_aceptados/llegada.json", null);	 											
	    									} catch (InterruptedException e) {
	    										errorJson();
	    										e.printStackTrace();
	    									} catch (ExecutionException e) {
	    										errorJson();
	    										e.printStackTrace();
	    									}						        	    	   
	    							    }			               
	    					         });
	    	                       	
	    	                    } else if(estatus.equals("ACEPTADO")) {
	    	                    	cancelar(view, cursorServ);
	    	                    	if(reserva.equals("true") || reserva.equals("1")) {
	    	                    		ImageView button2= (ImageView)view.findViewById(R.id.estatus);
		    	                    	button2.setImageResource(R.drawable.encamino);
		    	                    	
		    	                    	view.findViewById(R.id.estatus).setOnClickListener(new View.OnClickListener() {
		    	                    	    			
		                             	   public void onClick(View view) {
		                					try {
		                						String idServ = ((TextView)((LinearLayout)((LinearLayout)view.getParent()).getParent()).getChildAt(0)).getText().toString();														         
		    									Log.i("ID", idServ);
		    									flurry.flurryEvent("En Camino", idServ, null);
		    									
			                					manageService(idServ, cursorServ, "/servicios_aceptados/camino.json", null);						        	    	   
			                	   			} catch (InterruptedException e1) {
			                	   				errorJson();
			                	   				e1.printStackTrace();
			                	   			} catch (ExecutionException e1) {
			                	   				errorJson();
			                	   				e1.printStackTrace();
			                	   			}
		                         	   }
									   		                            
	                    	    	});
	    	                    	} else {
		    	                    	ImageView button2= (ImageView) view.findViewById(R.id.estatus);
		    	                    	button2.setImageResource(R.drawable.llego);	  
		    	                    	view.findViewById(R.id.estatus).setOnClickListener(new View.OnClickListener() {
		    		                         
		                                	   public void onClick(View view) {
			    							         try {											        	    	   
			    							        	 	String idServ = ((TextView)((LinearLayout)((LinearLayout)view.getParent()).getParent()).getChildAt(0)).getText().toString();
				    									Log.i("ID", idServ);
				    									flurry.flurryEvent("Llego", idServ, null);
			    							         	manageService(idServ, cursorServ, "/servicios_aceptados/llegada.json", null);	 											
			    									} catch (InterruptedException e1) {
			    										errorJson();
			    										e1.printStackTrace();
			    									} catch (ExecutionException e1) {
			    										errorJson();
			    										e1.printStackTrace();
			    									}						        	    	   
			    							    }			               
			    					         	});
	    	                    	}
	    	                    }
	    	                    
		        			}
                		}
                	} catch (IllegalArgumentException e) {
                		errorJson(); 
                	} 
                }

                @Override
                public View newView(Context context, Cursor cursorServ, ViewGroup parent) {
                	
                	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        	View convertView = inflater.inflate(R.layout.push_element_message_expandable, null);
		        	
		        	return convertView;
                }
            };        
            
            // setEmptyView shows the empty text whenever the cursor has no rows.
            mListViewHoy.setAdapter(mAdapterServ);
            mListViewHoy.setEmptyView(mTextViewEmpty);
	    }
	}
}
