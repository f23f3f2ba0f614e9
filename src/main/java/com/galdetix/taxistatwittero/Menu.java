/*
 * Static helpers for the screens' side menus. Each start method logs a Flurry event and then
 * either collapses the menu when flag is "own" or opens the target activity and finishes the
 * caller. Collapsing hides the menu layout and shows the menu button. startNotificaciones and
 * startHome depend on the role: the first reads MainRegisterActivity.userType, the second receives
 * it as a parameter.
 */
package com.galdetix.taxistatwittero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.galdetix.taxistatwittero.notificaciones.NotificacionesActivity;
import com.galdetix.taxistatwittero.usuario.ChronoActivity;
import com.galdetix.taxistatwittero.usuario.ChronoManager;
import com.galdetix.taxistatwittero.usuario.ListaServActivity;
import com.galdetix.taxistatwittero.usuario.NewServiceActivity;

public class Menu {
	
	public static void startAcerca(RelativeLayout menu, ImageView menuButton, String flag, Activity activity) {
		FlurryAgent.logEvent("Acerca de");
		if (flag.equals("own")){
			menu.setVisibility(View.GONE);
			menuButton.setVisibility(View.VISIBLE);
		}
		else
		{
			activity.startActivity(new Intent(activity, AcercaDeActivity.class));
			activity.finish();
      
		}  
	}
	public static void startNotificaciones(RelativeLayout menu, ImageView menuButton, String flag, Activity activity) {
		FlurryAgent.logEvent("Notificaciones");
		if (flag.equals("own")){
			menu.setVisibility(View.GONE);
			menuButton.setVisibility(View.VISIBLE);
		}
		else
		{
			// Passengers get the extra tipo=menu; drivers open the same screen without it.
			if (MainRegisterActivity.userType.equals("user")){
			      	Intent intento = new Intent(activity, NotificacionesActivity.class);
			      	intento.putExtra("tipo","menu");
			      	activity.startActivity(intento);
			      	activity.finish();
				}
			      else{
			      	activity.startActivity(new Intent(activity, NotificacionesActivity.class));
			      	activity.finish();
			      }
			
		}  
	}
	public static void hideMenu(RelativeLayout menu, ImageView menuButton){
		
		menu.setVisibility(View.GONE);
		menuButton.setVisibility(View.VISIBLE);
	}
	/**
	 * Same result as hideMenu, with the two visibility changes made in the other order.
	 */
	public static void menuButton(RelativeLayout menu, ImageView menuButton){
		menuButton.setVisibility(View.VISIBLE);
		menu.setVisibility(View.GONE);
	}
	public static void startListaServ(RelativeLayout menu, ImageView menuButton, Activity activity, String flag) {
		FlurryAgent.logEvent("Lista de servicios");
		if (flag.equals("own")){
			menu.setVisibility(View.GONE);
			menuButton.setVisibility(View.VISIBLE);
		}
		else
		{
			activity.startActivity(new Intent(activity, ListaServActivity.class));
    		activity.finish();
      
		}  
	}
	/**
	 * The "own" shortcut applies only to passengers. A passenger collapses the menu and, if
	 * ChronoManager reports an active chrono, jumps to ChronoActivity with its id. A driver with
	 * "own" falls to the else branch and reopens TaxiMainActivity.
	 */
	public static void startHome(RelativeLayout menu, ImageView menuButton, String userType, Activity activity, String flag, Context context) {
		FlurryAgent.logEvent("Home");
		if (flag.equals("own") && userType.equals("user")){
			menu.setVisibility(View.GONE);
			menuButton.setVisibility(View.VISIBLE);
			if (ChronoManager.chronoActive(context)){
				String id = ChronoManager.getIdChrono(context);
				Intent intento = new Intent(activity, ChronoActivity.class);
				intento.putExtra("ID",id);
				activity.startActivity(intento);
				activity.finish();
			}
		}
		else
		{
			// Any role other than "taxi" opens the passenger screen. The extras match those set in
			// MainRegisterActivity.startTaxiScreen.
			Intent intent = null;
			if (userType.equals("taxi"))
				intent = new Intent(activity, TaxiMainActivity.class);
			else
				intent = new Intent(activity, NewServiceActivity.class);
				
			intent.putExtra("Type","0");
			intent.putExtra("ID", "0");
			intent.putExtra("Servicio", "2");
			activity.startActivity(intent);
    		activity.finish();
		}  
	}
}
