/*
 * Lists stored notifications in an expandable list, grouped by title, with a slide-in menu and,
 * for users, an ad banner. onCreate may first show a notification passed in the intent. It then
 * wires the menu and calls loadData, which reads rows from a database helper chosen by
 * MainRegisterActivity.userType. Each row goes through addDetail into myHeaders and headerList,
 * and the adapter is built over headerList afterwards. Back press leaves for a screen picked by
 * user type and chrono state.
 */
package com.galdetix.taxistatwittero.notificaciones;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdetix.adutil.AdView;
import com.galdetix.taxistatwittero.Compartir;
import com.galdetix.taxistatwittero.MainRegisterActivity;
import com.galdetix.taxistatwittero.Menu;
import com.galdetix.taxistatwittero.R;
import com.galdetix.taxistatwittero.TaxiMainActivity;
import com.galdetix.taxistatwittero.general.constante.Constante;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelper;
import com.galdetix.taxistatwittero.push.database.FeedReaderDbHelperUser;
import com.galdetix.taxistatwittero.usuario.ChronoActivity;
import com.galdetix.taxistatwittero.usuario.ChronoManager;
import com.galdetix.taxistatwittero.usuario.NewServiceActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class NotificacionesActivity extends Activity{

	public String taxi_id = "";
	SharedPreferences prefs;
	private MyExpandableAdapter listAdapter;
	private ExpandableListView myList;
	/**
	 * Maps a title to its group so repeated titles land in the same group; headerList holds the
	 * same groups in first-seen order for the adapter.
	 */
	private LinkedHashMap<String, HeaderInfo> myHeaders = new LinkedHashMap<String, HeaderInfo>();
	private ArrayList<HeaderInfo> headerList = new ArrayList<HeaderInfo>();
	private TextView mTextViewEmpty;
	CursorAdapter mAdapterServ;
	/**
	 * Assigned the application context only inside the menu button's click handler.
	 */
	Context context;
	
	public Context getContext() {
	    return getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notificaciones);
		// Users get a locked portrait screen, and if the intent's "tipo" extra equals "notif", the
		// "txt" extra is shown in a dialog.
		if(MainRegisterActivity.userType.equals("user")){
			setRequestedOrientation(
		            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			Intent notif = getIntent(); // gets the previously created intent
		    Bundle data = notif.getExtras();
			String tipo = data.getString("tipo");
		    if (tipo.equals("notif")){
		    	String txt = data.getString("txt"); 
		    	
		    	showNotif(txt);
		    }
		}
		
		// Shown here and hidden again by the menu handler while the menu is open.
		ImageView menuButton=(ImageView) findViewById(R.id.menuButton_notif);
		menuButton.setVisibility(View.VISIBLE);
		 
		mTextViewEmpty = (TextView) findViewById(R.id.textView_notif_empty);
			
		 	menu();
			
			
		// Must run before the adapter is built, because the adapter reads headerList.
		loadData();
		
		myList = (ExpandableListView) findViewById(R.id.ListView_Notif);
		
		listAdapter = new MyExpandableAdapter(NotificacionesActivity.this, headerList);
		myList.setAdapter(listAdapter);
		// Every group starts closed, so only titles are visible until one is tapped.
		collapseAll();
		myList.setOnChildClickListener(myListItemClicked);
		myList.setOnGroupClickListener(myListGroupClicked);
		
		LinearLayout linear=(LinearLayout) findViewById(R.id.linearAdView);
		AdView adB = (AdView) findViewById(R.id.adViewAll);
		// The ad banner and its container appear only for users, with the zone taken from
		// Constante.user.ZonaNotificacion; otherwise both are removed from the layout.
		if(MainRegisterActivity.userType.equals("user")){
			linear.setVisibility(View.VISIBLE);
			adB.setVisibility(View.VISIBLE);
			adB.setZoneId(Constante.user.ZonaNotificacion);
			adB.request();
		}else{
			adB.setVisibility(View.GONE);
			linear.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void onBackPressed()
	{
		Intent intent; 
		// A user with an active chrono returns to ChronoActivity with that chrono's id, and a user
		// without one goes to NewServiceActivity. Any other type goes to TaxiMainActivity with the
		// fixed extras below.
		if(MainRegisterActivity.userType.equals("user")){
			if(ChronoManager.chronoActive(getApplicationContext())){
		    	String id=ChronoManager.getIdChrono(getApplicationContext());
		    	intent = new Intent(this, ChronoActivity.class);
		    	intent.putExtra("ID", id);
		    } else {
		    	intent = new Intent(this, NewServiceActivity.class);
		    }
		}else {
			intent = new Intent(this, TaxiMainActivity.class);
		    intent.putExtra("Type", "0");
		    intent.putExtra("ID", "0");
		    intent.putExtra("Servicio", "2");
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	    // Finishing removes this screen so back navigation does not return to it.
	    finish();
	}

	
	private void showNotif(String string) {
		 // The dialog can only be closed with its button, which does nothing beyond dismissing it.
		 final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(string)
			       .setCancelable(false)
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(final DialogInterface dialog, final int id) {
			           }
			        
			       });
			 // Skips showing the dialog when the activity is already finishing, so no window is
			 // opened for an activity that is going away.
			 if(!NotificacionesActivity.this.isFinishing()) {      
				 final AlertDialog alert = builder.create();
			        alert.show();
			    }
		
	}
	
	private void collapseAll() {
		int count = listAdapter.getGroupCount();
		for (int i = 0; i < count; i++){
			myList.collapseGroup(i);
		}
	}
	
	public void loadData(){
		
		
		
		
		Cursor cursor;
		// Taxi accounts read from FeedReaderDbHelper, while every other type reads from
		// FeedReaderDbHelperUser.
		if(MainRegisterActivity.userType.equals("taxi"))
			cursor = FeedReaderDbHelper.getInstance(context).query_notif("");
		else
			cursor = FeedReaderDbHelperUser.getInstance(context).query_notif(context);
		
		
		// A null cursor and an empty cursor both reveal the empty message; headerList then stays
		// empty and the list shows nothing.
		if(cursor==null){
			mTextViewEmpty = (TextView) findViewById(R.id.textView_notif_empty);
			mTextViewEmpty.setVisibility(View.VISIBLE);
		}else if(cursor.getCount()<1){
			mTextViewEmpty = (TextView) findViewById(R.id.textView_notif_empty);
			mTextViewEmpty.setVisibility(View.VISIBLE);
		}else{
			// Each row supplies its TITULO and CONTENIDO columns; getColumnIndexOrThrow throws if
			// a column is absent.
			if (cursor.moveToFirst()) {
			    do {
			    	String titulo=  cursor.getString(cursor.getColumnIndexOrThrow("TITULO"));
			    	String contenido= cursor.getString(cursor.getColumnIndexOrThrow("CONTENIDO"));
		        
			    	addDetail(titulo, contenido);
			    } while (cursor.moveToNext());
			}
		}
		// Closed after all values have been read into plain strings.
		if (cursor != null) {
		    cursor.close();
		}
		
	}
	
	 /**
	  * Appends one row under its title's group and creates the group on first sight. sequence is
	  * the 1-based position within the group: the third row with the same title gets "3". Returns
	  * the group's index in headerList.
	  */
	 private int addDetail(String titulo, String contenido) {
  	   	
  	   	// The map lookup avoids scanning headerList for the title on every row.
  	   	HeaderInfo headerInfo = myHeaders.get(titulo);
  	   	
  	   	
  	   	
  	   	// The group is put into both collections together, keeping myHeaders and headerList in
  	   	// step.
  	   	if (headerInfo == null) {
  	   		headerInfo = new HeaderInfo();
  		   headerInfo.setName(titulo);
  		   myHeaders.put(titulo, headerInfo);
  		   headerList.add(headerInfo);
  	   	}
  	   	ArrayList<DetailInfo> detailList = headerInfo.getDetailList();
  	   	int listSize = detailList.size();
  	    	// Example: a group that already holds two rows gets sequence "3" for the new one.
  	    	listSize++;
  	    	
  	    	DetailInfo detailInfo = new DetailInfo();
  			detailInfo.setSequence(String.valueOf(listSize));
  			detailInfo.setName(contenido);
  			
  			
  			detailList.add(detailInfo);
  			headerInfo.setDetailList(detailList);
  	    	
  	    	
  	    	
  	    	return headerList.indexOf(headerInfo);
  	    	}
	 /**
	  * Returning false leaves child clicks to the list's default handling.
	  */
	 private  OnChildClickListener myListItemClicked =  new OnChildClickListener() {
		    	
		    	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, 
		    			int childPosition, long id) {
		    		return false;
		    	}
		    };

		    //Listens for the Expandable Group (Header) clicks
		    private OnGroupClickListener myListGroupClicked =  new OnGroupClickListener() {
		    	
		    	// Returning false lets the list do its default group handling, expanding or
		    	// collapsing the tapped title.
		    	public boolean onGroupClick(ExpandableListView parent, View v, 
		    			int groupPosition, long id) {
		    		return false;
		    	}
		    };
	
	 /**
	  * Each tap on the menu button opens the taxi or user menu layout, hides the button, and
	  * attaches fresh click handlers to the menu entries. The handlers delegate to Menu helpers,
	  * and because setOnClickListener replaces any earlier listener, handlers never pile up across
	  * taps.
	  */
	 private void menu(){
		final String type=MainRegisterActivity.userType;
		final View menuView = findViewById(R.id.menuButton_notif);
		menuView.setOnClickListener(new OnClickListener() { 
			@Override 
			public void onClick(View v) {
				
				context=getApplicationContext();
				ViewGroup layout=(ViewGroup) findViewById(R.id.relative_notif);
				final RelativeLayout menuLayout;
				LinearLayout linear;
				if(type.equals("taxi")){
					menuLayout=(RelativeLayout) findViewById(R.id.menuLayout_notif_taxi);
					linear = (LinearLayout)layout.findViewById(R.id.listMenu_trans_taxi);
				}else{
					menuLayout=(RelativeLayout) findViewById(R.id.menuLayout_notif_user);
					linear = (LinearLayout)layout.findViewById(R.id.listMenu_trans_user);
				}
				menuLayout.setVisibility(View.VISIBLE);
				
				final ImageView menuButton=(ImageView) findViewById(R.id.menuButton_notif);
				menuButton.setVisibility(View.GONE);
				
				// Tapping this strip closes the menu through Menu.hideMenu, which receives the
				// button so it can be restored.
				linear.setOnClickListener(new OnClickListener() { 
					@Override 
					public void onClick(View v) {
					
						Menu.hideMenu(menuLayout, menuButton);
				
					}
				});
				
				View notif=menuLayout.findViewById(R.id.notificaciones);
				notif.setOnClickListener(new OnClickListener() { 
					@Override 
					public void onClick(View v) {
						Menu.startNotificaciones(menuLayout, menuButton, "other",  NotificacionesActivity.this);
					}
				});
				
				View home=menuLayout.findViewById(R.id.home);
				home.setOnClickListener(new OnClickListener() { 
					@Override 
					public void onClick(View v) {
						
							Menu.startHome(menuLayout, menuButton, type, NotificacionesActivity.this, "other", context);
						
					}
				});
				
				View acerca=menuLayout.findViewById(R.id.acerca);
				acerca.setOnClickListener(new OnClickListener() { 
					@Override 
					public void onClick(View v) {
						Menu.startAcerca(menuLayout, menuButton, "other",  NotificacionesActivity.this);
					}
				});
				
				View select=menuLayout.findViewById(R.id.menuSelect);
				select.setOnClickListener(new OnClickListener() { 
					@Override 
					public void onClick(View v) {
					
							Menu.menuButton(menuLayout, menuButton);
						
					}
				});
					
					// The service list and share entries are wired only for the user menu.
					if(type.equals("user")){
						View listaServ=menuLayout.findViewById(R.id.listaServ); 
						 listaServ.setOnClickListener(new OnClickListener() { 
							 @Override 
							 public void onClick(View v) { 

							Menu.startListaServ(menuLayout, menuButton, NotificacionesActivity.this, "other");
							} });
							
						 	View compartir = menuLayout.findViewById(R.id.compartirApp); 
							compartir.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Compartir.share(NotificacionesActivity.this);
								}
							});
					}
					
				}
				
			});
		}
	
	 
}
