/*
 * Keeps an ad zone's banner list, per-banner counters and cached banner files on the device. Each
 * zone has a SharedPreferences store named "main_" plus the zone, holding "count", "cookie" and
 * numbered keys "1" to count with banner ids. Each banner id has its own store with "log" and
 * "click" counters. It also has a JSON metadata file and a content file, both in the cache
 * directory. The "contenttype" entry of the JSON gives the content file's extension, so adding,
 * evicting and removing a banner all read the JSON before touching the other files.
 */
package com.galdetix.adutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class Storage {
	private static final String Tag = Storage.class.getSimpleName(); 
	private static final String GTag = "MobileX - Storage ";
	private Context context;
	
	/**
	 * Read only by removeOldBanner to choose the "main_" store, so setZoneId must run before that
	 * call.
	 */
	String zoneId;
	/**
	 * Slot limit per zone list: once count equals it, addBannerMain evicts slot "1" instead of
	 * appending.
	 */
	private int MAX_BANNER = 2;
	/**
	 * Map that createCacheFile serializes, so setHashMap must run before that call.
	 */
	private HashMap<String,String> hm = null;	
	
	public Storage(Context context){
		this.context = context; 
	}
	
	public void setHashMap(HashMap<String,String> hm){
		this.hm = hm;
	}
	
	public void setZoneId(String zoneId){
		this.zoneId = zoneId;
	}
	/**
	 * Crea el objeto de persistencia general, en la aplicación.
	 */
	public void createPersistenceMain(String zoneidset, String cookieset){
		Log.i(Tag, GTag+"La zona es: "+zoneidset);
		// Rejects both a real null and the literal text "null", so no store named "main_null" is
		// created.
		if(zoneidset == null || zoneidset.equals("null")){
			Log.e(Tag, GTag+"Error creando main - zone is null");
		}else{
			// Generamos el archivo de persistencia
			SharedPreferences settings = context.getSharedPreferences("main_"+zoneidset, Context.MODE_PRIVATE);//create with zoneid
		    SharedPreferences.Editor editor = settings.edit();		    
		    // Setting count to 0 on an existing store leaves its old numbered keys, but every loop
		    // here stops at count, so they are no longer read.
		    editor.putInt("count", 0); 
		    editor.putString("cookie",cookieset);
		    editor.commit(); 
		}
	}
	
	public void addCookieMain(String cookie, String zone){
		Log.i(Tag, GTag+"addCookieMain.... Check zone :"+zone  );	
		SharedPreferences settings = context.getSharedPreferences("main_"+zone, Context.MODE_PRIVATE);//get from zoneid
		SharedPreferences.Editor editor = settings.edit();		
		// Only the cookie is overwritten; count and the numbered slots are kept.
		editor.putString("cookie", cookie); 	            
		editor.commit();
	}
	
	public void addBannerMain(String bannerid, String zone){
		Log.i(Tag, GTag+"addBannerMain.... Check zone :"+zone );	
		Boolean erased = false;
		SharedPreferences settings = context.getSharedPreferences("main_"+zone, Context.MODE_PRIVATE);//get from zoneid
		SharedPreferences.Editor editor = settings.edit();
		// The default of -1 marks a missing zone store; it is only logged and the method goes on.
		int count = settings.getInt("count", -1);
		if(count == -1)
			Log.e(Tag, GTag+"No se encuentra el atributo.");
		// An id already in a slot is ignored, so the list never holds duplicates.
		if(!alreadyInPersistence(bannerid, zone)){
			// Full list: the oldest entry in slot "1" is evicted, and the new id is stored only if
			// that eviction succeeds.
			if(count == MAX_BANNER){////--------Maximo numero de banner
				String aux;
				Log.i(Tag, GTag+"Se llego al maximo de publicidad");
				aux = settings.getString("1", "");
				// Eviction needs both the JSON and the content file of the oldest banner; if
				// either is missing, erased stays false and the new id is dropped.
				if(checkIfExists(aux, "json")){
		            String aux2 = (String) readCacheFile(aux).get("contenttype");
		            if (checkIfExists(aux, aux2)){
			            deleteBannerFile(aux, aux2);
			            deleteCacheFile(aux);
			            deletePersistence(aux);
			            erased = true;
		            }
				}                
				if(erased){
					// Shifts every slot down by one; with count 2, slots 1=A and 2=B become 1=B
					// before the new id goes into slot 2.
					for(int i=1;i<count;i++){////---------Convertir la lista
						aux = settings.getString(Integer.toString(i+1), "");
						editor.putString(Integer.toString(i), aux);
						editor.commit();
					}	
					// The new id takes the last slot and count is unchanged, because one entry
					// left and one arrived.
					editor.putString(Integer.toString(count), bannerid);
					editor.commit();
				}
			}else{
				// Normal append: with count 1 the id goes to key "2" and count becomes 2.
				editor.putString(Integer.toString(count+1), bannerid); 
				editor.putInt("count", count+1);
				editor.commit();}
		}	
	}
	
	/**
	 * Scans slots from count down to 1; a missing store (-1) or an empty list (0) skips the loop
	 * and returns false.
	 */
	public Boolean alreadyInPersistence(String name, String zone){	
		Boolean result = false;
		Log.i(Tag, GTag+"already int persistence.... Check zone :"+zone  );	
		SharedPreferences settings = context.getSharedPreferences("main_"+zone, Context.MODE_PRIVATE);//get from zoneid
		String banner;
		int count = settings.getInt("count", -1);
		for(int i = count;i>0;i--){
			banner = settings.getString(Integer.toString(i), "");
			Log.d(Tag, GTag+"Nombre del banner: "+banner);
			if(banner.equals(name)){
				result = true;
				break;
			}
		}			
		return result;
	}
	
	/**
	 * Removes a banner from the zone list set by setZoneId and deletes its cache files and counter
	 * store.
	 */
	public void removeOldBanner(String bannerid){
		Log.i(Tag, GTag+" << removeOldBanner");		
		Boolean found = false;
		int countaux = -1;
		String bannername;		
		SharedPreferences settings = context.getSharedPreferences("main_"+zoneId, Context.MODE_PRIVATE);//get from zoneid
		SharedPreferences.Editor editor = settings.edit();
		int count = settings.getInt("count", -1);
		Log.i(Tag, GTag+"Buscamos el banner " + bannerid);
		// Finds the first slot holding the id; countaux keeps its position.
		for(int i = 1;i<count+1;i++)
		{
			bannername = Integer.toString(i);
			String  banneraux = settings.getString(bannername, "");
			Log.i(Tag, GTag+"Posicion "+i+" del banner " +banneraux);
			if(banneraux.equals(bannerid))
			{
				Log.i(Tag, GTag+"Es igual. Eliminar");
				countaux = i;
				found = true;
				break;
			}
		}
		// Compacts the list: with count 3 and slots A, B, C, removing B copies C into slot 2,
		// removes slot 3 and sets count to 2.
		if(found){
			editor.remove(Integer.toString(countaux));
			for(int i = countaux;i<=count;i++)
			{
				if(i+1 <= count){
					bannername = settings.getString(Integer.toString(i+1), "");
					editor.putString(Integer.toString(i), bannername);
				}
			}
			editor.remove(Integer.toString(count));
			editor.putInt("count", count-1);
			editor.commit();
			// The extension is read from the JSON before the JSON is deleted, since it is needed
			// to find the content file.
			String bannerContent="";
			if(checkIfExists(bannerid, "json")){//------Eliminar la informacion de cache (banner)
				bannerContent = (String) readCacheFile(bannerid).get("contenttype");
				deleteCacheFile(bannerid);
			}
			if(bannerContent != null && !bannerContent.equals(""))
				if (checkIfExists(bannerid, bannerContent))//------Eliminar la imagen (banner)
					deleteBannerFile(bannerid, bannerContent);
			// checkIfXmlExists clears the store's entries itself, then deletePersistence removes
			// its files.
			if(checkIfXmlExists(bannerid))//------Eliminar informacion (log & click)
			 deletePersistence(bannerid);
		}
	  Log.i(Tag, GTag+" >> removeOldBanner");
	}	
	
	/**
	 * Crea el objeto de persistencia por propaganda, en la aplicación.
	 */
	public void createPersistenceBannerID(String name){
		SharedPreferences settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);      // Generamos el archivo de persistencia
	    SharedPreferences.Editor editor = settings.edit();
	    
	    editor.putInt("log", 0); 
	    editor.putInt("click", 0);	    	   
	    editor.commit(); 
	}
	
	/**
	 * Incrementa el log en 1.
	 */
	public void increaseLog(String name){
		
		increaseLog(name, 1);
	}
	
	/**
	 * Incrementa el log con el designio del usuario.
	 */
	public void increaseLog(String name, Integer n){
		SharedPreferences settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		int log = settings.getInt("log", -1);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("log", log+n); 
	    editor.commit(); 
	}
	
	/**
	 * Decrementa el valor del log.
	 */
	public void decreaseLog(String name){
		// A missing store reads -1, so this stores -2.
		SharedPreferences settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		int log = settings.getInt("log", -1);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("log", log-1); 
	    editor.commit(); 
	}
	
	/**
	 * Obtiene el valor del log.
	 */
	public int getLog(String name){
		SharedPreferences settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		return settings.getInt("log", -1);
	}
	
	/**
	 * Incrementa el click en 1.
	 */
	public void increaseClick(String name){
		
		increaseClick(name, 1);
	}
	
	/**
	 * Incrementa el click con el designio del usuario.
	 */
	public void increaseClick(String name, Integer n){
		// A missing store reads -1, so adding 1 stores 0.
		SharedPreferences settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		int click = settings.getInt("click", -1);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("click", click+n); 
	    editor.commit(); 
	}
	
	/**
	 * Decrementa el valor del click.
	 */
	public void decreaseClick(String name){
		SharedPreferences settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		int click = settings.getInt("click", -1);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("click", click-1); 
	    editor.commit();
	}
	
	/**
	 * Obtiene el valor del click.
	 */
	public int getClick(String name){
		// Returns -1 when the store or key does not exist.
		SharedPreferences settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		return settings.getInt("click", -1);
	}
	
	/**
	 * Elimina el archivo de persistencia.
	 */
	public void deletePersistence(String name){
		String packagename = context.getPackageName();		
        // Builds the shared_prefs folder path from the package name, next to the store's .xml file
        // and its .bak backup.
        String path = "/data/data/"+packagename+"/shared_prefs/";
        String ext1 = name+".xml";
        String ext2 = name+".bak";
        
        // Clearing through the API first empties the preferences object Android keeps in memory,
        // which file deletion alone would not reach.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        
        File backup = new File(path, ext2);
        if( backup.exists() )
        	backup.delete();
        
		File main = new File(path, ext1);
		if( main.exists() )
			main.delete();
	}
	
	/**
	 * Crea el archivo de cache, en formato json. 
	 */
	public void createCacheFile(String name){
		// Writes the JSON form of hm to name.json in the cache directory; write errors are only
		// logged.
		JsonManager jsonManager = new JsonManager(); 
		String jsonString = jsonManager.writeCacheJSON(hm);
		File f = new File(context.getCacheDir(), name+".json");
		try 
		{
			FileWriter fw = new FileWriter(f);
			fw.write(jsonString);
			fw.flush();
			fw.close();	
		}catch(Exception e){Log.e(Tag,GTag+"createCacheFile Exception - " +e.getMessage());}
	}
	
	/**
	 * Lee el archivo de cache, en formato json. 
	 */
	public HashMap<?, ?> readCacheFile(String name){
		
		// Reads the whole file in 1024-byte chunks, then parses it with JsonManager.
		HashMap<?, ?> hm = null;
		File f = new File(context.getCacheDir(), name+".json");
		ByteArrayOutputStream baos = null;
		byte[] readBuffer = new byte[1024];
		int readSize = 0;
		try
		{
			FileInputStream fis = new FileInputStream(f);
			baos = new ByteArrayOutputStream();
			while ((readSize = fis.read(readBuffer)) != -1)
				baos.write(readBuffer, 0, readSize);
			fis.close();			
		}catch(Exception e){Log.e(Tag,GTag+"readCacheFile Exception - " +e.getMessage());}
		JsonManager jsonManager = new JsonManager();
		String cacheString = baos.toString();
		// An empty file returns null instead of a map.
		if(cacheString==null || cacheString.equals(""))
			return hm;
		jsonManager.readCacheJSON(cacheString);
		hm = jsonManager.jsonResult;
		return hm;
	}
	
	/**
	 * Elimina el archivo de Cache, en formato json. 
	 */
	public void deleteCacheFile(String name){
		File cachefile = new File(context.getCacheDir(), name+".json");
        if(cachefile.exists())
        	cachefile.delete();
	}	
	
	/**
	 * Guarda el contenido de un InputStream en un archivo de cache.
	 */
	public void createBannerFile(InputStream is, String name,  String extension){
		// Buffers the whole stream in memory before writing name.extension; the input stream is
		// not closed here and stays owned by the caller.
		File f = new File(context.getCacheDir(), name+"."+extension);
		byte[] readBuffer = new byte[1024];
		ByteArrayOutputStream baos; 
		try {
			baos = new ByteArrayOutputStream();
			int readSize;
			// The loop stops when read returns 0 or -1.
			while ((readSize = is.read(readBuffer)) > 0)
				baos.write(readBuffer, 0, readSize);
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(baos.toByteArray());
			fos.close();
		} catch (IOException e) {Log.e(Tag,GTag+"createBannerFile IOException - " +e.getMessage());}
	}
	
	/**
	 * Lee el archivo de la imagen, en la aplicación.
	 */
	public InputStream readBannerFile(String name,  String extension){
		// Returns null when the file cannot be opened; otherwise the caller must close the
		// returned stream.
		FileInputStream fis = null;
		File f = new File(context.getCacheDir(), name+"."+extension);
		try {
			fis = new FileInputStream(f);
		} catch (Exception e) {Log.e(Tag,GTag+"readBannerFile Exception - " +e.getMessage());}
		return fis;
	}
	
	/**
	 * Elimina el archivo de la imagen.
	 */
	public void deleteBannerFile(String name,  String extension){
		File main = new File(context.getCacheDir(), name+"."+extension);
		if( main.exists() )
			main.delete();
	}
	
	/**
	 * Verifica si el archivo existe en el directorio de cache o en el de archivos.
	 */
	public Boolean checkIfExists(String name, String extension){        
		// Checks the cache directory first, then the app's files directory; a match in either
		// gives true.
		Boolean exists = false;    
        File f = new File(context.getCacheDir(), name+"."+extension);
        if(f.exists())			
        	exists = true;
        else{
		     f = new File(context.getFilesDir(), name+"."+extension);
		     if(f.exists())		     
		    	 exists = true;
        }
	    return exists;
	}
	
	/**
	 * Verifica que el archivo de persistencia exista.
	 */
	public Boolean checkIfXmlExists(String bannerid){        
		// Clears every entry of the banner's store before checking for its .xml file, so calling
		// it erases that banner's log and click counts.
		Boolean exists = false;
		String packagename = context.getPackageName();		
        String path = "/data/data/"+packagename+"/shared_prefs/";
        String ext1 = bannerid+".xml";        
        context.getSharedPreferences(bannerid, Context.MODE_PRIVATE).edit().clear().commit();        
        File main = new File(path, ext1);
		if( main.exists() )
			exists = true;
		return exists;
	}
}
