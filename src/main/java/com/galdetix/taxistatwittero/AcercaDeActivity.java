/*
 * Shows the about screen with the installed version name, and builds a slide-out menu whose
 * contents depend on MainRegisterActivity.userType. For "user" the screen is locked to portrait,
 * and back opens the running chrono or a new service screen. Any other type goes back to
 * TaxiMainActivity. Menu entries are handed to the Menu and Compartir helpers.
 */
package com.galdetix.taxistatwittero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdetix.taxistatwittero.usuario.ChronoActivity;
import com.galdetix.taxistatwittero.usuario.ChronoManager;
import com.galdetix.taxistatwittero.usuario.NewServiceActivity;

public class AcercaDeActivity extends Activity {

	Context context;
	SharedPreferences prefs;
	
	public static final String EXTRA_ACCION = "com.galdetix.appBase.activity.ACCION";
	public static final String EXTRA_CATEGORIES = "com.galdetix.appBase.activity.CATEGORIES";
	public String ACCION="";
	public String taxi_id;
	
	CursorAdapter mAdapterServ;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // userType is a static field and must already be set, or this comparison fails.
        if (MainRegisterActivity.userType.equals("user"))
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        context = getApplicationContext();		
        setContentView(R.layout.activity_acerca_de);
		
        ImageView menuButton = (ImageView)findViewById(R.id.menuButton_acerca);
        menuButton.setVisibility(View.VISIBLE);

		
		
		try{
			// On a lookup failure the version text keeps the layout's default.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String ver = pInfo.versionName;
			TextView version = (TextView) findViewById(R.id.version);
			version.setText("Versi\u00f3n: " + ver);
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		
		
		
		prefs = getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
		// Falls back to an empty string when no username is stored.
		taxi_id = prefs.getString("com.galdetix.taxistatwittero.USUARIO_USERNAME", "");
		

		menu();		
    }
	
	@Override
	public void onBackPressed(){
		Intent intent=null;
		// A user with an active chrono returns to ChronoActivity with that chrono's id; otherwise
		// to NewServiceActivity.
		if (MainRegisterActivity.userType.equals("user"))
		{
			boolean active = ChronoManager.chronoActive(getApplicationContext());
			if(active)
			{
				String id=ChronoManager.getIdChrono(getApplicationContext());
				intent = new Intent(this, ChronoActivity.class);
				 intent.putExtra("ID", id);
			}else{
				intent = new Intent (this, NewServiceActivity.class);
			}
		}else{
			// Non-user types always open TaxiMainActivity with fixed extras Type "0", ID "0" and
			// Servicio "2".
			intent = new Intent (this, TaxiMainActivity.class);
			intent.putExtra("Type", "0");
			intent.putExtra("ID", "0");
			intent.putExtra("Servicio", "2");
			
		}
		// This screen is finished after the launch, so back does not return to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
		finish();
	}
	
	/**
	 * The menu's listeners are attached each time the menu button is tapped, replacing the ones
	 * set before.
	 */
	private void menu()
	{
		final String type=MainRegisterActivity.userType;
		
		
		 View menuView = findViewById(R.id.menuButton_acerca);
	    menuView.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				context = getApplicationContext();						
				ViewGroup root = (ViewGroup)findViewById(R.id.relative_acerca);
				
				final RelativeLayout layout;
				LinearLayout linear;
				// Any type other than "taxi" gets the user menu layout.
				if (type.equals("taxi"))
				{
					
					layout = (RelativeLayout)findViewById(R.id.menuLayout_acerca_taxi);
					linear = (LinearLayout)root.findViewById(R.id.listMenu_trans_taxi);
				}
				else
				{
					
					layout = (RelativeLayout)findViewById(R.id.menuLayout_acerca_user);
					linear = (LinearLayout)root.findViewById(R.id.listMenu_trans_user);
				}
				// The menu is shown and the menu button hidden; tapping the list area calls
				// Menu.hideMenu to undo both.
				layout.setVisibility(View.VISIBLE);										
				
				final ImageView menuButton=(ImageView)findViewById(R.id.menuButton_acerca);
				menuButton.setVisibility(View.GONE);
				
				linear.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Menu.hideMenu(layout, menuButton);
					}
				});				
				
				final Activity activity=AcercaDeActivity.this;
				
				View notifView = layout.findViewById(R.id.notificaciones);
				notifView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Menu.startNotificaciones(layout, menuButton, "other",activity);
					}
				});
				
				View screenView = layout.findViewById(R.id.home);
				screenView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Menu.startHome(layout, menuButton, type, activity, "other", getApplicationContext());
					}
				});
				
									
				View acercaView = layout.findViewById(R.id.acerca);
				acercaView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// "own" tells the helper that the about screen is already open.
						Menu.startAcerca(layout, menuButton,"own", null);
					}
				});
				
				
				View menuView = layout.findViewById(R.id.menuSelect);																	
				menuView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Menu.menuButton(layout,menuButton);
					}
				});
				
				// Only users get the service list and share entries.
				if(type.equals("user"))
				{								
				
					View servView = layout.findViewById(R.id.listaServ);																	
					servView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Menu.startListaServ(layout, menuButton, activity, "other");
						}
					});
					
					View shareView = layout.findViewById(R.id.compartirApp);
					shareView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Compartir.share(AcercaDeActivity.this);
						}
					});
				}  
			}
		});	
			
	}

}
