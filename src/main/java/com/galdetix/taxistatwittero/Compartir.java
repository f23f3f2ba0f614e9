/*
 * Logs an analytics event, then opens the system chooser to share a fixed text message with a
 * subject.
 */
package com.galdetix.taxistatwittero;

import android.app.Activity;
import android.content.Intent;

import com.flurry.android.FlurryAgent;

public class Compartir {

	public static void share(Activity activity)
	{
		FlurryAgent.logEvent("Compartir Aplicación");
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);                      
		sharingIntent.setType("text/plain");
		String shareBody = "Descarga la aplicación de Taxistas Twitteros http://share.example/app";         
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Taxistas Twitteros");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		// The chooser lets the user pick any app that accepts plain text.
		activity.startActivity(Intent.createChooser(sharingIntent, "Compartir"));
	}
}
