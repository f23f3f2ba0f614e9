package com.galdetix.adutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * En esta clase se hacen todas las conexiones http necesarias
 * 		- Enviar valores del contador
 * 		- Reportar Log
 * 		- Reportar Click
 * 
 * Los datos del banner que se debe reportar vienen del Storage.
 */
public class Connection {

	private static final String Tag = Connection.class.getSimpleName();
	private static final String GTag = "MobileX - Connection ";
	private Storage storage = null;
	private String logUrl = null;
	private String clickUrl = null;
	private Context context;

	/*
	 * Constructor
	 */
	public Connection(Context context){
		this.context = context;
	}
	
	/*
	 * Este método se utiliza para definir la clase de donde se obtendrán los datos del banner
	 * 
	 * Using to: 
	 * 		- Get the banner's data a be reported
	 * 
	 * @param Storage storage, is the class from where the data will be fetch
	 */
	public void setStorage(Storage storage) {
		// Must be set before SendValues runs, because doInBackground calls storage without a null
		// check.
		this.storage = storage;
	}

	/*
	 * Verifica la disponibilidad de conexión a internet a través de algún servicio
	 * 
	 * Using to: 
	 * 		- Check if there is internet connection before fetching a new banner.
	 * 
	 * @return Boolean, true if device is connected, false if not
	 */
	public boolean isNetworkAvailable() {
		// Needs the Context from the constructor. getActiveNetworkInfo returns null when there is
		// no default network, so that case counts as offline.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/*
	 * Se sube al servidor el log del banner
	 * 		- Se crea una conexión http
	 * 		- Se envía el log 
	 * 
	 * Using to: 
	 * 		- Post the log into the server
	 * 		- Send a statistical data
	 */
	public boolean reportLog() {

		try {
			// Runs the HTTP request on the calling thread. In this file it is only called from
			// SendValues.doInBackground, off the main thread. logUrl must be set first.
			URI url = new URI(logUrl);
			try{
				// Create new HTTP GET request
				HttpGet httpGet = new HttpGet();
				httpGet.setURI(url);

				// Execute GET method
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse resp = httpClient.execute(httpGet);

				int statusCode = resp.getStatusLine().getStatusCode();
				httpClient.getConnectionManager().shutdown();
				// An error status means the log did not reach the server.
				return statusCode < 400;
			}catch (Exception e){
				Log.e(Tag, GTag + "reportLog Exception - " + e.getMessage());
			}
		} catch (URISyntaxException e1) {
			Log.e(Tag, GTag + "reportLog URISyntaxException - " + e1.getMessage());
		}
		return false;
	}

	/*
	 * Se sube al servidor el click del banner
	 * 		- Se crea una conexión http
	 * 		- Se envía el click 
	 * 
	 * Using to: 
	 * 		- Post the click into the server
	 * 		- Send a statistical data
	 */
	public boolean reportClick() {
		try {
			// Reads the field set per banner in SendValues, so the URL used is the last banner's.
			URI url = new URI(clickUrl);
			try{
				// Create new HTTP GET request
				HttpGet httpGet = new HttpGet();
				httpGet.setURI(url);

				// Execute GET method
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// The click counts once the server answers; its redirect to the advertiser is not followed.
				HttpClientParams.setRedirecting(httpClient.getParams(), false);
				HttpResponse resp = httpClient.execute(httpGet);

				int statusCode = resp.getStatusLine().getStatusCode();
				httpClient.getConnectionManager().shutdown();
				return statusCode < 400;
			}catch (Exception e){
				Log.e(Tag, GTag + "reportClick Exception - " + e.getMessage());
			}
		} catch (URISyntaxException e1) {
			Log.e(Tag, GTag +"reportClick URISyntaxException - " + e1.getMessage());
		}
		return false;
	}

	/*
	 * Esta clase se crea para enviar los contadores en segundo plano
	 * 
	 */
	public class SendValues extends AsyncTask<String, Void, Boolean> {

		/**
		 * Returns true when nothing is pending or the pending items were tried; those that failed
		 * stay counted. Returns false only when "count" was never saved.
		 */
		@Override
		protected Boolean doInBackground(String... url) {
			HashMap<?, ?> jsonMap = new HashMap<String, String>();

			// Datos sobre la cantidad de banners en el cache
			final SharedPreferences cache_numbers_of_banners = context.getSharedPreferences(
					"main_" + storage.zoneId, Context.MODE_PRIVATE);

			// Número de banners en el cache para poder enviar sus déficits
			int count_banners = cache_numbers_of_banners.getInt("count", -1);

			// Si no existe, no se ha guardado nada.
			if(count_banners==-1){
				Log.d(Tag, GTag + "SendValues - No existe el atributo");
			// Si hay 0, no se ha cacheado nada
			} else if(count_banners==0){
				Log.i(Tag, GTag + "SendValues - No hay nada pendiente por enviarse");	
				return true;
			} else{
				Log.i(Tag,	GTag + "SendValues - Revisaremos por cada banner que informacion no se envio");
				// Banner names are stored in prefs "main_<zone>" under keys "1".."count", and are walked
				// from the highest down. For example, count 3 reads keys "3", "2", "1".
				while (count_banners>0) {

					// Se obtiene la cantidad de log y click por indice
					String nameBanner = cache_numbers_of_banners.getString(Integer.toString(count_banners), "");
					jsonMap = storage.readCacheFile(nameBanner);
					// reportLog and reportClick read these fields, so each banner's URLs must be
					// set before its loops run.
					logUrl = (String) jsonMap.get("logurl");
					clickUrl = (String) jsonMap.get("clickurl");

					final SharedPreferences cache_logs_and_clics_banner = context.getSharedPreferences(nameBanner, Context.MODE_PRIVATE);
					int count_logs = cache_logs_and_clics_banner.getInt("log", 0);
					int count_clics = cache_logs_and_clics_banner.getInt("click", 0);

					Log.d(Tag, GTag + "Enviando " + count_logs+", "+count_clics + " datos del banner "+nameBanner);

					// Primero enviaremos los log
					while(count_logs>0){
						Log.d(Tag, GTag +"Quedan " + count_logs+" logs");
						// A log that did not reach the server stays counted for the next run.
						if (!reportLog()) break;
						storage.decreaseLog(nameBanner);
						count_logs--;
						try {
							// Pauses 5 s between reports. For example, 3 logs and 2 clicks take
							// about 25 s on the worker thread.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							Log.e(Tag, GTag + "SendValues - " + e.getMessage());
						}
					}
					while(count_clics>0){
						Log.d(Tag, GTag + "Quedan " + count_clics+" clicks");
						if (!reportClick()) break;
						storage.decreaseClick(nameBanner);
						count_clics--;

						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							Log.e(Tag, GTag + "SendValues - " + e.getMessage());
						}
					}
					count_banners--;

				}	

				Log.i(Tag, GTag + "SendValues - Se enviaron todos los datos");
				return true;
			}
			return false;
		}

	}


}
