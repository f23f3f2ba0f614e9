/*
 * Shows the user's stored services as a list. onCreate wires the side menu, starts the Servicios
 * task and requests an ad for the list zone. Servicios reads a cursor from the local database
 * helper off the main thread, then on the main thread wraps it in a CursorAdapter whose bindView
 * fills each row; a missing column opens the errorJson dialog. Tapping a row opens
 * DetailServActivity for that row's ID and closes this screen. Back goes to ChronoActivity when
 * ChronoManager reports an active chrono, otherwise to NewServiceActivity. bindView writes row
 * values into the activity's own fields, so those fields hold whatever row was bound last.
 */
package com.galdetix.taxistatwittero.usuario;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdetix.adutil.AdView;
import com.galdetix.taxistatwittero.Compartir;
import com.galdetix.taxistatwittero.Menu;
import com.galdetix.taxistatwittero.R;
import com.galdetix.taxistatwittero.general.constante.Constante;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser;

public class ListaServActivity extends Activity{
	
	/**
	 * Static, so it is shared by every instance of this activity and replaced each time a
	 * Servicios task finishes.
	 */
	static CursorAdapter mAdapter;	
	LinearLayout listLayout;
	LinearLayout detailLayout;
	Context context;
	String user = "";
	String typeServInco = "";
	private ListView myList;
	TextView mTextViewEmpty;
	/**
	 * Scratch values overwritten by bindView for each row bound; in this file only status, id,
	 * date and time are ever assigned.
	 */
	String id = "";
	String type = "";
	String date = "";
	String time = "";
	String status = "";
	String placa = "";
	String marca = "";
	String foto = "";
	String name = "";
	TextView Title;
	
	SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lista_serv);
	
		prefs = getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
		
		// Only attaches the click listener to the menu button here; the individual menu entries
		// are wired each time the menu is opened.
		menu();
		
		mTextViewEmpty = (TextView) findViewById(R.id.text_serv_empty);
		listLayout = (LinearLayout) findViewById(R.id.linear_list);
		listLayout.setVisibility(View.VISIBLE);
		ImageView prevBtn = (ImageView) findViewById(R.id.previous);
		prevBtn.setVisibility(View.GONE);
		
		// Application context, used by the task both to get the database helper and to build the
		// adapter.
		context = getApplicationContext();
		
		
		myList = (ListView) findViewById(R.id.List_serv);
		
		// The list stays without an adapter until onPostExecute runs on the main thread with the
		// query result.
		new Servicios().execute(null,null);
		
		
		// Looks up the AdView as defined in the layout.
	    AdView adB = (AdView) findViewById(R.id.adViewAll);
	    adB.setZoneId(Constante.user.ZonaLista);	 
	    adB.request();

    }
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i("onSTOP", "OnStop");
	}
	
	
	//Back Action
	
	public void onBackPressed() {
					
				Intent newintent;
				// When a chrono is running, Back resumes it by passing its stored ID to
				// ChronoActivity instead of going to the new-service screen.
				if(ChronoManager.chronoActive(getApplicationContext())){
					
					String id = ChronoManager.getIdChrono(getApplicationContext());
					
					newintent = new Intent(this, ChronoActivity.class);
					
					newintent.putExtra("ID", id);
					
				}else{
					
					newintent = new Intent(this, NewServiceActivity.class);
				}
				
				// The next screen starts in a new task and finish() then drops this one, so Back
				// from there does not return to this list.
				newintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(newintent);
				finish();
		}

	
	public class Servicios extends AsyncTask<Void, Void, Cursor>{
        
		@Override
	    protected Cursor doInBackground(Void... params) {
			
			// Takes the helper through its getInstance factory with the application context, not
			// the activity.
			FeedReaderDbHelperUser mDbHelper = FeedReaderDbHelperUser.getInstance(context);
			
			Cursor mCursor =  mDbHelper.query_messages();	           
			
			return mCursor;
	    }
		
		//Cargar datos en el adapter de la lista
        @Override
        protected void onPostExecute(Cursor result) {
                
        	// Flags 0 means neither auto-requery nor a content observer is registered, so the list
        	// does not refresh itself when the table changes.
        	mAdapter = new CursorAdapter(context, result,0){

        		@Override
        		public void bindView(View view, Context context, Cursor cursor) {
        			
        			try{
        				// Status and ID are read first because they decide whether the row's text
        				// is filled at all.
        				status = cursor.getString(cursor.getColumnIndexOrThrow("ESTADO"));
			        	id = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
			        	
	        			// Rows whose ESTADO is "Nuevo", or whose ID is null, skip the block, so
	        			// this call does not set their text views.
	        			if((!status.equals("Nuevo")) && (id != null)){
	        				
	        				date =	cursor.getString(cursor.getColumnIndexOrThrow("FECHA"));
			        		time = cursor.getString(cursor.getColumnIndexOrThrow("HORA"));
			        		String reserva = cursor.getString(cursor.getColumnIndexOrThrow("TYPE"));
			        		// For a TYPE of "A" and an ID of "7", this builds " Tipo: A. Id: 7"
			        		// with the leading space kept.
			        		String status1 = " Tipo: "+reserva+". Id: "+id;
			        		TextView textStatus = (TextView) view.findViewById(R.id.TitleServiceGroup);
			        		TextView textId = (TextView) view.findViewById(R.id.StatusServiceGroup);
			        		TextView ig =  (TextView) view.findViewById(R.id.Id);
			        	
			        		// The view named textId (StatusServiceGroup) gets the type and ID
			        		// line, while textStatus (TitleServiceGroup) gets date and time
			        		// followed by a trailing space.
			        		textId.setText(status1);
			        		textStatus.setText(date + " "+ time + " ");
			        	
	        			}
        			
        			}catch (IllegalArgumentException e) {
        				
        				// getColumnIndexOrThrow throws IllegalArgumentException when a named
        				// column is absent from the cursor, which lands here and shows the error
        				// dialog.
        				errorJson();
        			}
        			
        		}


				@Override
				public View newView(Context context, Cursor cursor, ViewGroup parent) {
					
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        	View convertView = inflater.inflate(R.layout.expandable_service_group, null);		        	
		        	
					return convertView;
				}

            };

        	//attach the adapter to the list
        	myList.setAdapter(mAdapter);
        	// The empty text is shown whenever the adapter reports zero rows, such as when the
        	// query returns no services.
        	myList.setEmptyView(mTextViewEmpty);
        	
        	myList.setOnItemClickListener(
        			new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							
							
							// With a CursorAdapter, getItemAtPosition returns the shared cursor
							// already moved to the tapped row, so ID is read from that row.
							Cursor item = (Cursor) arg0.getItemAtPosition(arg2);
							String id = item.getString( item.getColumnIndexOrThrow("ID"));
							
								Intent intent = new Intent(ListaServActivity.this, DetailServActivity.class);
								Bundle b = new Bundle();
								// "Update" together with the row's ID tells DetailServActivity
								// which stored service to open.
								b.putString("Tipo", "Update");
								b.putString("Id", id);
					        	intent.putExtras(b);
					        	startActivity(intent);
					        	// Finishing here means leaving the detail screen does not fall
					        	// back to this list.
					        	finish();
							
						}
        		
        			});
        }
        
	}
	
	
	
	
	
	public void errorJson(){
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ListaServActivity.this);


		alertDialogBuilder.setMessage("Error. Intente nuevamente");
        alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });

        // Skips the dialog when the activity is already closing, since it would have no live
        // window to attach to.
        if(!(this.isFinishing())){
        	      //show alert
               AlertDialog alert1 = alertDialogBuilder.create();
               alert1.show();
        }
	}
	
	
	
	public void menu(){
		
    	View menuButton;
		menuButton = findViewById(R.id.menuButton_lista);
		menuButton.setOnClickListener( new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				
				// Resets the context field to the application context before the Home entry passes
				// it on.
				context = getApplicationContext();
				
				final ViewGroup parent = (ViewGroup) findViewById(R.id.relative_user_lista);
				
				final RelativeLayout menuLayout = (RelativeLayout) findViewById(R.id.menuLayout_lista);
				// Opening the menu shows its layout and hides the menu button; the transparent
				// area below calls Menu.hideMenu to reverse both.
				menuLayout.setVisibility(View.VISIBLE);
				
				final ImageView menuButton = (ImageView) findViewById(R.id.menuButton_lista);
				menuButton.setVisibility(View.GONE);
				
				LinearLayout linear = (LinearLayout) parent.findViewById(R.id.listMenu_trans_user);
				linear.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Menu.hideMenu(menuLayout, menuButton);
					}
				});
				
				//Notificaciones
				
				final Activity activity = ListaServActivity.this;
				
				View notifButton = findViewById(R.id.notificaciones);
				notifButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Menu.startNotificaciones(menuLayout, menuButton, "other", activity);
						
					}
				});
				
		//Acerca de
				
				View acercaButton = findViewById(R.id.acerca);
				acercaButton.setOnClickListener(new View.OnClickListener() {
					

					@Override
					public void onClick(View v) {
										
						Menu.startAcerca(menuLayout, menuButton, "other", activity);
						
						
					}
				});
				
		//Home
				
				View homeButton = findViewById(R.id.home);
				homeButton.setOnClickListener(new View.OnClickListener() {
					

					@Override
					public void onClick(View v) {
						// Home is the only entry that passes the "user" role and this activity's
						// context field.
						Menu.startHome(menuLayout, menuButton,"user",activity,"other",ListaServActivity.this.context);
						
						
					}
				});	
				
				//Select menu
				
				View selectButton = findViewById(R.id.menuSelect);
				selectButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Menu.menuButton(menuLayout, menuButton);
						
					}
				});	
				
				
				//Lista de servicios
				
				View listaButton = findViewById(R.id.listaServ);
				listaButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// "own" marks the request as coming from the list screen itself.
						Menu.startListaServ(menuLayout, menuButton, activity, "own");
						
					}
				});
				
				
				//Compartir
				
				View compartirButton = findViewById(R.id.compartirApp);
				compartirButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Compartir.share(ListaServActivity.this);
						
					}
				});
			}
			
		});	
	}
	
	
}
