/*
 * Splash screen that waits, then opens MainRegisterActivity and finishes itself. The role stored
 * in the PUSH_FILE preferences picks the path. Passengers are locked to portrait; after 3000 ms
 * the ad view is shown and requested for Constante.user.ZonaSplash, and after another 3000 ms the
 * screen moves on, about six seconds in total. Any other role skips the ad and moves on after 3000
 * ms.
 */
package com.galdetix.taxistatwittero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.galdetix.adutil.AdView;
import com.galdetix.taxistatwittero.general.constante.Constante;

public class SplashActivity extends Activity {
 
    // Set the duration of the splash screen
    private final int SPLASH_DISPLAY_LENGTH = 3000;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        
        AdView adB = (AdView) findViewById(R.id.adViewAll);
        // Hidden at first, so nothing shows until the passenger ad is requested.
        adB.setVisibility(View.GONE);
        SharedPreferences sharedPref = getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
        String tipo_usuario = sharedPref.getString("com.galdetix.taxistatwittero.TIPO_USUARIO", "");
        if (tipo_usuario.equals("user"))
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            new Handler().postDelayed(new Runnable()
            {
                    public void run()
                    {
                    	// The user left the splash with Back before the delay ran out
                    	if (isFinishing()) return;
                    	Log.i("SPLASH ", "SPLASHHHHH");
                    	AdView adB = (AdView) findViewById(R.id.adViewAll);
                    	adB.setVisibility(View.VISIBLE);
                    	adB.setZoneId(Constante.user.ZonaSplash);
                    	adB.request();
                    	// The second delay is posted on the ad view's own handler; getHandler
                    	// returns one only while the view is attached to a window.
                    	adB.getHandler().postDelayed(new Runnable()
                        {
                                public void run()
                                {
                                	//Aqui empiezo la siguiente Activity
                                	if (isFinishing()) return;
                        			
                        			SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainRegisterActivity.class));
                        			SplashActivity.this.finish();
                                }
                        }, SPLASH_DISPLAY_LENGTH);
                    }
            }, SPLASH_DISPLAY_LENGTH);
        }
        else{
        	adB.setVisibility(View.GONE);
        	new Handler().postDelayed(new Runnable()
            {
                    public void run()
                    {
                        //Aqui empiezo la siguiente Activity
                    	if (isFinishing()) return;
                    	
                    	SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainRegisterActivity.class));
                    	SplashActivity.this.finish();
                    	
                    	
                    }
            }, SPLASH_DISPLAY_LENGTH);
        }     
    }
}
