/*
 * Fetches, caches and shows image banners for one ad zone inside an ImageView. setZoneId must run
 * before request, because it creates the Connection, Storage and SharedPreferences that request's
 * background MakeCallTask uses. That task either picks a cached banner (chooseBanner online,
 * chooseBannerOffline without network) or asks the server through askServer, whose FetchBanner
 * result feeds updateData. updateData starts a download task and MakePersistence together, and
 * MakePersistence waits for the progress flag the download sets before it writes the banner to
 * storage. The URL fields, the stream `is`, extension and the search flags are shared between
 * these background threads, and bitmaps reach the view through mHandler.
 */
package com.galdetix.adutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("SetJavaScriptEnabled")
public class AdView extends ImageView {
	private Context _context;
	/**
	 * The constructors cast the Context to Activity, so creating this view from a non-Activity
	 * context throws ClassCastException.
	 */
	final Activity activity;
	private static final String GTag = "MobileX - AdView - ";
	/**
	 * isrm switches the click action to launching another app, progress is set by the download
	 * tasks and polled by MakePersistence, and backup makes updateData download without showing.
	 */
	private Boolean isrm = false;
	private Boolean progress = false;
	private Boolean backup = false;
	/**
	 * isCurrent and isValid end the cache search loops; only askServer clears isCurrent before its
	 * own loop.
	 */
	private Boolean isCurrent = false;
	private Boolean isValid = false;
	/**
	 * Returned by MakeCallTask; it becomes true only when askServer accepts a server response.
	 */
	private Boolean result = false;
	
	private static final String version = "MobileX/2.1";
	private static final String Tag = AdView.class.getSimpleName();
	/**
	 * Filled by updateMetrics with the display size in pixels and sent with each server request.
	 */
	private int width;
	private int height;
	
	/**
	 * resUrl is the image fetched, logUrl is requested once the banner shows, and clickUrl is
	 * opened when the view is tapped.
	 */
	private String clickUrl = "";
	private String logUrl = "";
	private String resUrl = "";
	private String bannerid = "";
	private String expirationDate = "";
	private String cookie = "";
	/**
	 * Id of the banner picked by chooseBannerOffline, used for the offline click and impression
	 * counters.
	 */
	private String choosen = "";
	/**
	 * Content type of the current banner; it chooses GIF playback or bitmap decoding and is the
	 * cached image file's extension.
	 */
	private String extension = "";
	private String user_agent = "";
	private String zoneId = "";
	private String bannerAux = "";
	/**
	 * timeOfValidity holds minutes as text and downloadTime holds epoch milliseconds as text; both
	 * come from the cache file and feed checkValidity.
	 */
	private String timeOfValidity = "";
	private String downloadTime = "";
	
	private FetchBanner fb;
	/**
	 * Only chooseBanner uses this field; updateData, chooseBannerOffline and askServer declare
	 * their own local count.
	 */
	private int count;
	private SharedPreferences settings;
	/**
	 * Shared stream of banner bytes; showBanner decodes it and populatePersistence writes it to
	 * the cache.
	 */
	private InputStream is;
	private MakePersistence makepersistence;
	private Storage storage = null;
	private Connection conn;
	
	public AdView(Context context) {
		  super(context);
		  _context = context;
		  activity = (Activity)_context;
		  // A Handler created with no arguments binds to the constructing thread's Looper, so
		  // posted bitmaps are applied on that thread.
		  mHandler = new Handler();
	}
	
	public AdView(Context context, AttributeSet attributes) {
		  super(context, attributes);
		  _context = context;
		  activity = (Activity)_context;
		  mHandler = new Handler();
	}
	
	/**
	 * Shows a banner from given URLs without asking the server; DownloadFileTask takes the
	 * extension from the last three characters of imageurl.
	 */
	public void initAlert (String imageurl, String clickurl, String logurl) 
	{
		resUrl = imageurl;
		clickUrl = clickurl;
		logUrl = logurl;
	  	DownloadFileTask downloadfile = new DownloadFileTask();
	  	downloadfile.execute();
	}
	
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}
	
	public void isRm(boolean isRm) {
		isrm = isRm;
	}
	
	public void setZoneId(int n){
		setZoneId(Integer.toString(n));
	}
	
	/**
	 * For zone 12 the preferences file is "main_12", and the user agent becomes "MobileX/2.1 "
	 * followed by the app label.
	 */
	public void setZoneId(String n){
		zoneId = n;
		conn = new Connection(_context);
		storage = new Storage(_context);
		conn.setStorage(storage);
		storage.setZoneId(n);
		settings = _context.getSharedPreferences("main_"+ n, Context.MODE_PRIVATE);
		user_agent = version +" " + getAppName();
	}
	
	/**
	 * The task runs chooseBanner or askServer off the UI thread, so their network calls do not
	 * block the view.
	 */
	public void request() {

		Log.w(Tag, "Agente de usuario" + user_agent);
		// Below API level 9 the rich media click is turned off and taps open clickUrl in a browser
		// instead.
		if(isrm && Build.VERSION.SDK_INT < 9) {
			Log.e(Tag, "Rich Media es para Api Level mayor a 8");
			isrm = false;
		} 
		MakeCallTask call = new MakeCallTask();
		call.execute();
		
	}
	
	/**
	 * Walks the preference slots from count down to 1, where each slot key holds a banner id. A
	 * slot whose json or image file is missing, or whose banner has expired, is removed and the
	 * walk moves to the next lower slot. A banner still inside its cache window is shown alone.
	 * One past the window but not yet expired is shown and a replacement is fetched. When the
	 * slots run out, the server is asked.
	 */
	public void chooseBanner() {
    	
    	Log.v(Tag, GTag+"chooseBanner");
    	// A missing key gives -1, so zero or less sends the request straight to the server.
    	count = settings.getInt("count", -1);
    	if (count > 0) {   		
    		while (count > 0 && !isCurrent && !isValid){
    				Log.v(Tag, GTag+"Buscando banner");
    				bannerAux = settings.getString(Integer.toString(count), "");
    				if (!bannerAux.equals("")) {
    					if (storage.checkIfExists(bannerAux, "json")) {
    						Log.v(Tag, GTag+"El archivo json existe");
    						// The cached contenttype is also the extension under which the image
    						// file is stored.
    						extension = (String) storage.readCacheFile(bannerAux).get("contenttype");
    						if(storage.checkIfExists(bannerAux, extension)) {
    							Log.v(Tag, GTag+"El archivo con la imagen del banner existe");
    							timeOfValidity = (String) storage.readCacheFile(bannerAux).get("timeofvalidity");
    							downloadTime = (String) storage.readCacheFile(bannerAux).get("downloadtime");
    							// checkValidity returns false once the cache window is over, so
    							// this branch then checks the expiration date.
    							if(!checkValidity()){
    								Log.v(Tag, GTag+"La publicidad no es válida");
    								expirationDate = (String) storage.readCacheFile(bannerAux).get("expirationdate");
    								if(checkExpiration()) {
    									Log.v(Tag, GTag+"La publicidad venció, borrarla y buscar otra");
    									storage.removeOldBanner(bannerAux);
    									count--;
    		    					} else {
    		    						Log.v(Tag, GTag+"La publicidad es vigente, mostrar y pedir otra");
    		    						isCurrent = true;
    		    					}
    							}else {
    								Log.v(Tag, GTag+"Es valida. Solo mostrar");
    								isValid = true;
    							}
    		    			} else {
    		    				Log.v(Tag, GTag+"El archivo con la imagen no existe");
    		    				storage.removeOldBanner(bannerAux);
    		    				count --;
    		    			}
    					} else{
    						Log.v(Tag, GTag+"El archivo json no existe");
    						storage.removeOldBanner(bannerAux);
							count --;
    					}
    				} else count --;
    		}
    		if(isValid) {
    			Log.i(Tag, GTag+"Es valida. Solo mostrar");
    			clickUrl = (String) storage.readCacheFile(bannerAux).get("clickurl");
				logUrl = (String) storage.readCacheFile(bannerAux).get("logurl");
				is = storage.readBannerFile(bannerAux, extension);
				showBanner();
    		} else if(isCurrent){
    			Log.i(Tag, GTag+"Es vigente, mostrar y pedir");
    			clickUrl = (String) storage.readCacheFile(bannerAux).get("clickurl");
				logUrl = (String) storage.readCacheFile(bannerAux).get("logurl");
				is = storage.readBannerFile(bannerAux, extension);
				showBanner();
				Log.i(Tag, GTag+"Realiza la petición de un nuevo banner");
				// With backup set, updateData uses DownloadForBackUpTask, which stores the new
				// banner without replacing the cached one now on screen.
				backup = true;
				askServer();
    		} else {	
				Log.i(Tag, GTag+"Se acabaron los banners, pedir al servidor");
				askServer();
    		}			
		} else {
			Log.i(Tag, GTag+"No ha publicidad almacenada, pedir al servidor");
			askServer();
		}
    }
	
	public String getAppName() {
		PackageManager pm = _context.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo( _context.getPackageName(), 0);
		} catch (final NameNotFoundException e) {
			Log.e(Tag, GTag+"getAppName NameNotFoundException - "+ e.getMessage());
			ai = null;
		}
		// Falls back to "(unknown)" when the package lookup fails.
		final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
		return applicationName;		
	}
	
	/**
	 * Splits the network operator code into MCC (first three digits) and MNC (the rest). For
	 * "310260", true gives "__mcc=310__mnc=260" for buildClickUrl's "__" segments, and false gives
	 * "&mcc=310&mnc=260" for the log URL's query. Codes shorter than four characters give empty
	 * fields.
	 */
	public String getCarrierInfo(Boolean value){
		TelephonyManager tel = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tel.getNetworkOperator(); 
		String carrierInfo = "";
		if (networkOperator != null && networkOperator.length() >= 4) {
			if(value) {
				carrierInfo = "__mcc=" + networkOperator.substring(0, 3) + "__mnc="
					+ networkOperator.substring(3);
			}else{
				carrierInfo = "&mcc=" + networkOperator.substring(0, 3) + "&mnc="
					+ networkOperator.substring(3);
			}
	    } else {
			if(value) {
				carrierInfo = "__mcc=__mnc=";
			} else{
				carrierInfo = "&mcc=&mnc=";
			}
		}
		Log.v(Tag, GTag+"Carrier Info: "+ carrierInfo);
		return carrierInfo;
	}
	 
	/**
	 * Returns the first non-loopback IPv4 address found, or an empty ip field when there is none or
	 * enumeration fails.
	 */
	public String getLocalIpAddress(Boolean value) { 
		try { 
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) { 
				NetworkInterface intf = en.nextElement(); 
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) { 
					InetAddress inetAddress = enumIpAddr.nextElement(); 
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						String ip = inetAddress.getHostAddress();
						if(value) {
							Log.v(Tag, GTag+"__ip=" + ip);
							return "__ip=" + ip; 
						} else {
							Log.v(Tag, GTag+"&ip=" + ip);
							return "&ip=" + ip;
						}
					} 
				} 
			}
		} catch (SocketException ex) { 
			Log.e(Tag, GTag+"getLocalIpAddress SocketException - " + ex.toString()); 
		}
		if(value) {
			Log.v(Tag, GTag+"__ip=");
			return "__ip=" ;
		}else {
			Log.v(Tag, GTag+"&ip=");
			return "&ip=";
		}
	}
	 
	/**
	 * Needs fb filled by askServer. Only gif, png, jpg and jpeg are handled; other content types
	 * log and change nothing. The download task and MakePersistence start together, and
	 * MakePersistence waits until the download publishes progress.
	 */
	public void updateData() {
    	
		if(fb.getContentType().equals("gif")||fb.getContentType().equals("png")
				||fb.getContentType().equals("jpg")||fb.getContentType().equals("jpeg")){
			Log.i(Tag, GTag+"El contenido es un banner");
			int count = 0;
	    	for(int ii=0; ii<fb.getResurl().length() && fb.getResurl().charAt(ii)!='h'; ii++) {
	    		count++;
	    	}
            resUrl = fb.getResurl().substring(count);
           
            count = 0;
            for(int ii=0; ii<fb.getLogurl().length() && fb.getLogurl().charAt(ii)!='h'; ii++) {
	    		count++;
	    	}
            logUrl = fb.getLogurl().substring(count);
            // Carrier and IP are appended as query parameters, so logUrl must already carry a
            // query for these to parse.
            logUrl = logUrl + getCarrierInfo(false) +
         		   getLocalIpAddress(false);
            Log.i(Tag, GTag+"LogUrl "+ logUrl);
            
            count = 0;
	    	for(int ii=0; ii<fb.getClickurl().length() && fb.getClickurl().charAt(ii)!='h'; ii++) {
	    		count++;
	    	}
            clickUrl = fb.getClickurl().substring(count);
            // Inserts carrier and IP segments before the oadest segment, if there is one.
            clickUrl = buildClickUrl(clickUrl);
            Log.i(Tag, GTag+"ClickUrl "+ clickUrl);
            
            if (backup){
            	Log.v(Tag, GTag+"DownloadFileTaskForBackUp");
            	DownloadForBackUpTask downloadforbackup = new DownloadForBackUpTask();
    		    downloadforbackup.execute();
            } else {
            	Log.v(Tag, GTag+"DownloadFileTask");
            	DownloadFileTask downloadfile = new DownloadFileTask();
    		    downloadfile.execute();
            }
            
            bannerid = fb.getBannerid();
            // An empty value from the server keeps the current timeOfValidity, which may still
            // hold a value read in chooseBanner.
            if(!fb.getTimeOfValidity().equals("")) timeOfValidity = fb.getTimeOfValidity();
            makepersistence = new MakePersistence();
        	makepersistence.execute();
        } else {
        	Log.i(Tag, GTag+"Contenido no soportado");
        }
	    
	}
	
	public void setInput(InputStream inp)
	{
		is = inp;
	}
	
	public void setProgress(Boolean value) 
	{
		progress = value;
	}
	
	/**
	 * Waits in 5-second steps until a download task sets progress, then saves the banner under the
	 * zone. A failed download cancels this task, and the task then returns false without saving.
	 */
	private class MakePersistence extends AsyncTask<Void, Void, Boolean> {
  	  
 		@Override  
 		protected Boolean doInBackground(Void... arg0) { 
 			while(!progress){
 		    	// cancel(true) interrupts the sleep, which is only logged; the next pass sees
 		    	// isCancelled and returns.
 		    	if(!isCancelled()) {
	 				try {  
	 					Thread.sleep(5000); 
	 					Log.i(Tag, GTag+"MakePersistence - Esperando por la publicidad");
	 				} catch (InterruptedException e) {
	 					Log.e(Tag, GTag+"MakePersistence InterruptedException - "+ e.getMessage());
	 				}
 		    	}else {
 		    		return false;
 		    	}
 				
 		    }
 			Log.i(Tag, GTag+"MakePersistence - Deje de esperar");
 			SharedPreferences sp_main = _context.getSharedPreferences("main_"+ zoneId, Context.MODE_PRIVATE);
			// The "count" key comes from createPersistenceMain in MakeCallTask; without it nothing
			// is saved.
			if(sp_main.getInt("count", -1)==-1) Log.e(Tag, GTag+"MakePersistence - No existe el atributo");
			else {
				Log.i(Tag, GTag+"MakePersistence - Guardamos la publicidad");
				Log.d(Tag, GTag+"MakePersistence - El banner es: " + bannerid);
				storage.addBannerMain(bannerid, zoneId);
				populatePersistence();
			} 
			return true;
 		}  
 	  
 	}
	

	/**
	 * Makes two GETs to resUrl. The first stream is consumed by decoding in showBanner and is
	 * followed by the impression report. The second gives a fresh stream that populatePersistence
	 * writes to the cache.
	 */
	private class DownloadFileTask extends AsyncTask<Void, Boolean, Boolean> {
		
		@Override  
		protected Boolean doInBackground(Void... arg0) { 
			Log.i(Tag, GTag+"Entrando al DownloadFileTask");
			Boolean success = false;
			is = null;
			try {
				URI uri = new URI(resUrl);
				try{
					// Takes the last three characters, so ".../a.png" gives "png".
					extension = resUrl.substring(resUrl.length()-3, resUrl.length());
					Log.i(Tag, GTag+"La extension es " + extension);
						HttpGet get = new HttpGet();
						get.setURI (uri);
					
						DefaultHttpClient httpClient = new DefaultHttpClient();
						HttpResponse httpResponse = httpClient.execute(get);
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							HttpEntity messageEntity = httpResponse.getEntity(); 
							Log.i(Tag, GTag+"DownloadFileTask - responseCode 200");
							is = messageEntity.getContent();
							showBanner();
							reportLog();
							httpResponse = httpClient.execute(get);
							if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								messageEntity = httpResponse.getEntity(); 
								Log.d(Tag, GTag+"DownloadFileTask - responseCode 200");
								is = messageEntity.getContent();
								setInput(is);
								// onProgressUpdate runs on the UI thread and sets progress, which
								// releases MakePersistence.
								publishProgress (true);
								success = true;
							} else if(makepersistence!=null) makepersistence.cancel(true);
							
						} else {
							Log.e(Tag, GTag+"DownloadFileTask Código de respuesta inválido - " + httpResponse.getStatusLine().getStatusCode()); 
							if(makepersistence!=null) makepersistence.cancel(true);
							success = false;
						}
				} catch (final Exception e) {
					Log.e(Tag, GTag+"DownloadFileTask Exception - " + e.getMessage());
					if(makepersistence!=null) makepersistence.cancel(true);
					success = false;
				} 
			}catch (URISyntaxException e) {
				Log.e(Tag, GTag+"DownloadFileTask URISyntaxException - "+e.getMessage());
			}
			
			return success;
		}
		  
		@Override  
		protected void onProgressUpdate(Boolean... bool) { 
			setProgress(bool[0]);
		} 
	}
	
	/**
	 * A single GET whose stream is kept only for persistence. It neither shows the banner nor
	 * reports the impression.
	 */
	private class DownloadForBackUpTask extends AsyncTask<Void, Boolean, Boolean> {
		
		@Override  
		protected Boolean doInBackground(Void... arg0) { 
			Log.v(Tag, GTag+"Entre en DownloadForBackUpTask");
			Boolean success = false;
			is = null;
			try {
				Log.v(Tag, GTag+"Entre en try1");
				URI uri = new URI(resUrl);
				try{
					Log.v(Tag, GTag+"Entre en try2");
					Log.i(Tag, GTag+"El url es: "+ resUrl + "vacio?");
					extension = resUrl.substring(resUrl.length()-3, resUrl.length());
					Log.i(Tag, GTag+"El tipo real es: " + extension);
					HttpGet get = new HttpGet();
		            get.setURI (uri);
		                
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(get);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity messageEntity = httpResponse.getEntity(); 
						Log.d(Tag, GTag+"DownloadForBackUpTask - responseCode 200");
						is = messageEntity.getContent();
						setInput(is);
						publishProgress (true);	
						success = true;
					} else if(makepersistence!=null) makepersistence.cancel(true);
				} catch (final Exception e) {
					Log.e(Tag, GTag+"DownloadForBackUpTask Exception - " + e.getMessage());
					if(makepersistence!=null) makepersistence.cancel(true);
					success = false;
				}
			}catch (URISyntaxException e) {
				Log.e(Tag, GTag+"DownloadFileTask URISyntaxException - "+e.getMessage());
			}
			
			return success;
		
		} 
		  
		@Override  
		protected void onProgressUpdate(Boolean... bool) { 
			setProgress(bool[0]);
		} 
	}
	
	private class MakeCallTask extends AsyncTask<String, Void, Boolean> {
		@Override
        protected Boolean doInBackground(String... arg0) {
        	// A fresh FetchBanner is created on each call, and askServer fills it from the server
        	// response.
        	result = false;
        	fb = new FetchBanner();
        	// Creates the zone's main persistence on first use, which later gives MakePersistence
        	// its "count" key.
        	if (!settings.contains("count")) storage.createPersistenceMain(zoneId, cookie);
        	
        	if (conn.isNetworkAvailable()) {
        		Log.v(Tag, GTag+"Hay conexión");
        		Log.i(Tag, GTag+"MakeCallTask - Enviamos lo que esta pendiente");	
        		Connection.SendValues sv = conn.new SendValues();
        		sv.execute();
        		// Runs on this background thread, so askServer's HTTP request and the cache reads
        		// stay off the UI thread.
        		chooseBanner();	
        	} else{
        		Log.v(Tag, GTag+"No hay conexión");
        		chooseBannerOffline();
        	}
        	
        	return result;
		}
			
	}
	
	/**
	 * Sends a GET to logUrl on the calling thread, which is DownloadFileTask's background thread.
	 * The response code is not used, and failures are only logged.
	 */
	public void reportLog() {
		URI uri;
		try {
			uri = new URI(logUrl);
			try {
				HttpGet get = new HttpGet();
				get.setURI (uri);
						
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(get);
				int responseCode = httpResponse.getStatusLine().getStatusCode();
			} catch (final Exception e) {
				Log.e(Tag, GTag+"reportLog Exception - " + e.getMessage());
			}
		} catch (URISyntaxException e) {
			Log.e(Tag, GTag+"reportLog URISyntaxException - " + e.getMessage());
		}
	}
	
	public void loadClick() {
		
		// Replaces any listener set before, including the offline click counter.
		super.setOnClickListener( new OnClickListener() {			
	        public void onClick(View v) {
		        if (!isrm) {
		        	Intent i = new Intent(Intent.ACTION_VIEW);
		         	if (clickUrl != null) {
		         		Log.i(Tag, GTag+"La url del click es " + clickUrl);
		         		Uri u = Uri.parse(clickUrl);
		         		try {		
		         			i.setData(u);
		         			_context.startActivity(i);
		         		} catch (final ActivityNotFoundException e) {
		         			Log.e(Tag, GTag+"Browser no encontrado");
		         		}
		         	}
		        	
		        } else {
		        	Log.v(Tag, GTag+"Cargando el rich media");
		        	// Rich media taps only launch a fixed package, and only if it is installed;
		        	// clickUrl is not used.
		        	Intent LaunchIntent = _context.getPackageManager().getLaunchIntentForPackage("com.galdetix.urlschemetest");
		        	if (LaunchIntent != null) _context.startActivity(LaunchIntent);
		        }
	       	 }
	    }); 
	}
	
	public String buildClickUrl(String oldUrl) {
		StringBuilder newUrl = new StringBuilder();
		String[] separated = oldUrl.split("__");
		newUrl.append(separated[0]);
		for(int i=1; i<separated.length; i++) {
			String[] aux = separated[i].split("=");
			if(aux[0].equals("oadest")) {
				newUrl.append(getCarrierInfo(true));
				newUrl.append(getLocalIpAddress(true));
				newUrl.append("__");
				newUrl.append(separated[i]);
				
			}else {
				newUrl.append("__");
	        	newUrl.append(separated[i]);
			}
		}
		return newUrl.toString();
	}
	
	/**
	 * May run on a background thread: the bitmap is posted through mHandler, and GIFs play on
	 * their own thread.
	 */
	public void showBanner(){
		
		if(extension.equals("gif")) playGif(is);
		else {
			Bitmap bm = BitmapFactory.decodeStream(is);
			mHandler.post(new MyAdDisplayer(bm));
		}
   	 	
   	 	loadClick();
	}
	
	
	
	/**
	 * In offline mode a tap only raises the stored click count for choosen; no browser opens.
	 */
	public void countClickOffline() {
		super.setOnClickListener( new OnClickListener() {			
	        public void onClick(View v) {
	        	storage.increaseClick(choosen);
	        }
		});
	}
	
	public void countLogOffline() {
		// Called once per offline display, counting it as an impression of choosen.
		storage.increaseLog(choosen);
	}
	
	public void showBannerOffline(){
		
		if(extension.equals("gif")) playGif(is);
		else {
			Bitmap bm = BitmapFactory.decodeStream(is);
			mHandler.post(new MyAdDisplayer(bm));
		}
   	 	countClickOffline();
	}
	
	/**
	 * Picks random slots from 1 to count and drops banners whose files are missing or whose date
	 * has passed, lowering count each time. It checks expiration only, not the cache window. If
	 * nothing qualifies, nothing is shown.
	 */
	public void chooseBannerOffline() {
		SharedPreferences sp_main = _context.getSharedPreferences("main_"+ zoneId, Context.MODE_PRIVATE);
		int count = sp_main.getInt("count", -1);
		while(count > 0 && !isCurrent){
			int random = randomBanner(count);
			choosen = sp_main.getString(Integer.toString(random), "");
			if(!choosen.equals("")){
				if(storage.checkIfExists(choosen, "json")) {
					extension = (String)storage.readCacheFile(choosen).get("contenttype");
					if(storage.checkIfExists(choosen, extension)) {
							expirationDate = (String) storage.readCacheFile(choosen).get("expirationdate");
							if(checkExpiration()) {
								storage.removeOldBanner(choosen);
								count --;
		    				} else {
		    					isCurrent = true;
		    				}
		    			} else {
		    				storage.removeOldBanner(choosen);
		    				count --;
		    		}
				}else {
					storage.removeOldBanner(choosen);
					count--;
		    	}
			}
		}
		if(isCurrent) showBannerFromPersistence();
	}
	
	/**
	 * Reloads the content type from the cache file, since the image file name depends on it.
	 */
	public void showBannerFromPersistence() {
		if(!choosen.equals("")) {
			extension = (String)storage.readCacheFile(choosen).get("contenttype");
    		is = storage.readBannerFile(choosen, extension);
			showBannerOffline();
			countLogOffline();
		}
	}
	
	public void updateMetrics() {
		
		// Uses the whole display size, not the view's own size.
		WindowManager wm = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		height = metrics.heightPixels;
	}
	
	public int randomBanner(int rango){
		// Math.random is in [0,1), so the result runs from 1 to rango: with rango 4, a draw of 0.8
		// gives 3 + 1 = 4.
		return ((int)(Math.random()*rango))+1;
	}
	
	/**
	 * Tries the server up to three times and accepts the first response with no expiration date or
	 * one not yet passed. Each expired response uses up a try. A non-zero getResult sets isCurrent
	 * only to leave the loop, and then nothing is shown.
	 */
	public void askServer(){
		isCurrent = false;
		int count = 3;
		while (count > 0 && !isCurrent) {
			HttpRequest http = new HttpRequest();
			http.setFetchBanner(fb);
			updateMetrics();
    		http.createUrl(zoneId, Integer.toString(width), Integer.toString(height), user_agent, cookie);
    		if(http.getResult() == 0){
    			Log.i(Tag, GTag+"Se obtuvo respuesta");
    			expirationDate = fb.getExpirationDate();     	
    			// Handled before checkExpiration, which would count an empty or "null" date as
    			// expired.
    			if (expirationDate.equals("") || expirationDate.equals("null")){
						Log.i(Tag, GTag+"El servidor no envio fecha de vencimiento. Es vigente");						
						isCurrent = true;
						updateData();
						result = true;
				} else if(!checkExpiration()) {
					Log.i(Tag, GTag+"La pubicidad es vigente");
					isCurrent = true;
					updateData();
					result = true;
				}else count --;
    		} else {
    			isCurrent = true;
    			Log.i(Tag, GTag+"El servidor no contesto, no mostrar nada");
    		}
		}
	}
	
	/**
	 * Writes the image from `is`, then the metadata map. setHashMap stages the map before
	 * createCacheFile writes it under bannerid. downloadtime is the current epoch milliseconds,
	 * which checkValidity later compares with the clock.
	 */
	public void populatePersistence() {
		storage.createBannerFile(is, bannerid, extension);
		long current = System.currentTimeMillis();
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("contenttype", extension);
		hm.put("timeofvalidity",timeOfValidity);
		hm.put("expirationdate", expirationDate);
		hm.put("clickurl", clickUrl);
		hm.put("logurl", logUrl);
		hm.put("downloadtime", Long.toString(current));
		storage.setHashMap(hm);
		storage.createCacheFile(bannerid);
		storage.createPersistenceBannerID(bannerid);
	}
	
	/**
	 * Returns false once the time since download exceeds the smaller of timeOfValidity (in
	 * minutes) and MAXTIME. For example, "1" gives 60000 ms, which is above 42000, so the cap is
	 * used, and an age of 50000 ms returns false. A null or empty timeOfValidity, or a null
	 * downloadTime, leaves the result true.
	 */
	public Boolean checkValidity() {
		Log.v(Tag, GTag+" << checkValidity");
		Boolean expires = true;
		if (timeOfValidity != null && !timeOfValidity.equals("")) {
			// Minutes are turned into milliseconds before the comparison with MAXTIME.
			long time = Long.parseLong(timeOfValidity) * 60 * 1000;
			if (time > MAXTIME) {
				Log.i(Tag, GTag+"El tiempo de cache sobrepasa el limite permitido");				
				if(downloadTime != null){			
					long newInterval = System.currentTimeMillis() - Long.parseLong(downloadTime);
					Log.i(Tag, GTag+"Tiempos:" + newInterval+", "+MAXTIME);
					if (newInterval > MAXTIME) {
						expires = false;
					}
				}else Log.e(Tag, GTag+"DownloadTime is null");
			}else {
				// A time of "0" gives 0 ms, so any positive age since download returns false.
				Log.i(Tag, GTag+"El tiempo de cache es menor al limite permitido");
				if(downloadTime != null){
					long newInterval = System.currentTimeMillis() - Long.parseLong(downloadTime);
					Log.i(Tag, GTag+"Tiempos:" + newInterval+", "+time);
					if (newInterval > time) {
						expires = false;
					}
				}else Log.e(Tag, GTag+"DownloadTime is null");
			}
		} else {
			Log.w(Tag, GTag+"TimeOfValidity is null");
		}
		return expires;
	}
	      
    /**
     * The date is parsed as midnight at the start of that day, so a banner counts as expired from
     * that midnight on. An empty or "null" date counts as expired. A parse failure is logged and
     * leaves the result false, so the banner is kept.
     */
    public Boolean checkExpiration() {
    	Boolean expires = false;
        Date current = new Date(System.currentTimeMillis());
		try
		{
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			if (!expirationDate.equals("") && !expirationDate.equals("null")){// si tienexpiration date
				Log.i(Tag, GTag+"checkExpiration - La fecha de expiracion NO es vacia");
				Date date = formatter.parse(expirationDate);
				expires = current.after(date);
			} else {
				Log.i(Tag, GTag+"checkExpiration - La fecha de expiracion ES vacia");
				expires = true;
			}
			
		} catch (Exception e)
		{
			Log.e(Tag, GTag+"checkExpiration Exception - "+ e.getMessage());			
		}
		return expires;
    }
    
    ////////////////////////////GIF´s	
	
	private Handler mHandler;
	/**
	 * Volatile so each playback thread sees when a newer GIF has replaced its decoder and stops.
	 */
	private volatile GifDecoder mGifDecoder;
	/**
	 * Written by the playback thread and read by mUpdateResults on the handler's thread.
	 */
	private Bitmap mTmpBitmap;
	private boolean mIsPlayingGif = false;
	/**
	 * Use to update the UI from within a thread
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			if (mTmpBitmap != null && !mTmpBitmap.isRecycled()) {
				AdView.this.setImageBitmap(mTmpBitmap);
			}
		}
	};
	
	/**
	 * Decodes the whole stream on the calling thread, then starts a thread that posts frames with
	 * each frame's own delay.
	 */
	private void playGif (final InputStream stream) {
		   	mGifDecoder = new GifDecoder();
		   	mGifDecoder.read(stream);
		   	// A newer banner replaces mGifDecoder, which ends this banner's playback thread.
		   	final GifDecoder decoder = mGifDecoder;
		   	mIsPlayingGif = true;
		   	
		   	new Thread(new Runnable() {
		   		@Override
		   		public void run() {
		   			final int n = decoder.getFrameCount();
		   			final int ntimes = decoder.getLoopCount();
		   			int repetitionCounter = 0;
		   			// A loop count of 0 repeats while mIsPlayingGif is true and no newer GIF has
		   			// taken mGifDecoder. Otherwise the frames play ntimes + 1 times, e.g. 3 passes for 2.
		   			do {
		   				for (int i = 0; i < n; i++) {		
			   				mTmpBitmap = decoder.getFrame(i);
			   				int t = decoder.getDelay(i);
			   				// The same runnable is posted for every frame and shows whatever
			   				// mTmpBitmap holds when it runs.
			   				mHandler.post(mUpdateResults);
			   				try {
				   				Thread.sleep(t);
				   			} catch (InterruptedException e) {
				   				Log.e(Tag, GTag+"playGif InterruptedException "+e.getMessage());
				   			}
			   			}
		   				if (ntimes != 0) { 	
		   					repetitionCounter ++;
		   				}
		   			} while (mIsPlayingGif && decoder == mGifDecoder && (repetitionCounter <= ntimes));
		   		}
		   	}).start();
	}
	
	/**
	 * Carries one decoded bitmap to the handler's thread; decodeStream's null result for
	 * undecodable data is passed through as it is.
	 */
	private class MyAdDisplayer implements Runnable {
		private final transient Bitmap adImage;

		public MyAdDisplayer(Bitmap adImage) {
			this.adImage = adImage;
		}

		public void run() {
			AdView.this.setImageBitmap(adImage);
		}
	}
	
	/**
	 * 42000 ms caps the cache window used by checkValidity at 42 seconds.
	 */
	private static final long MAXTIME = 42000;
	
}
