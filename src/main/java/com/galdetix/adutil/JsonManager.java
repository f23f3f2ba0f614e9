/*
 * Turns JSON text into flat string maps and back. parse reads a banner response from the server
 * into result, whose keys match what FetchBanner.setValues reads. readCacheJSON and writeCacheJSON
 * use one lowercase key set, so a string written by one reads back through the other into
 * jsonResult.
 */
package com.galdetix.adutil;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * @hide
 */
public class JsonManager{

	private static final String Tag = JsonManager.class.getSimpleName();
	private static final String GTag = "MobileX - ";
	/**
	 * Replaced on each parse call.
	 */
	public HashMap<String, String> result;
	/**
	 * Replaced on each readCacheJSON call.
	 */
	public HashMap<String,String> jsonResult;
	private JSONObject jObject;
	  
	 /*
	 * Parse a json String into a hashmap
	 */
	public void parse(String json){
		result = new HashMap<String, String>();
		try {
			jObject = new JSONObject(json);
			
			// JSONObject.get throws on a missing key, which ends the block, so result keeps only
			// the entries put before it. For example, a response lacking "logUrl" leaves five
			// entries.
			result.put("bannerid", jObject.get("bannerid").toString());
			result.put("contenttype",  jObject.get("contenttype").toString());
			// Numbers become strings here, such as 320 to "320", which setValues parses back with
			// Integer.parseInt.
			result.put("width",  jObject.get("width").toString());
			result.put("height",  jObject.get("height").toString());
			result.put("clickUrl",  jObject.get("clickUrl").toString());
			result.put("logUrl",  jObject.get("logUrl").toString());
			result.put("bannerContent",  jObject.get("bannerContent").toString());
			result.put("expirationDate",  jObject.get("expirationDate").toString());
			// The server's "cacheTime" is stored under "timeOfValidity".
			result.put("timeOfValidity",  jObject.get("cacheTime").toString());
			
		} catch (JSONException e) {
			Log.e(Tag, GTag + "parse JSONException - " + e.getMessage());
		}
	}
	
	//JsonData
	public void readCacheJSON(String JSON){
		
		jsonResult = new HashMap<String, String>();
		try {
			
			jObject = new JSONObject(JSON);
		    //Obtención de strings del archivo json
			jsonResult.put("contenttype",  jObject.get("contenttype").toString());
			jsonResult.put("timeofvalidity",  jObject.get("timeofvalidity").toString());
			jsonResult.put("expirationdate",  jObject.get("expirationdate").toString());
			jsonResult.put("clickurl",  jObject.get("clickurl").toString());
			jsonResult.put("logurl",  jObject.get("logurl").toString());
			jsonResult.put("downloadtime", jObject.getString("downloadtime").toString());
			
		}catch (Exception e) {
			Log.e(Tag, GTag + "readCacheJSON Exception - " + e.getMessage());
		}
	}
	
	//JsonData
	public String writeCacheJSON(HashMap<?,?> param) {
		JSONObject json = new JSONObject();
		try {
			//Ingreso de strings en el JSON
			json.put("contenttype", (String) param.get("contenttype"));
			// org.json drops a key whose value is null, so entries absent from param are left out
			// of the output.
			json.put("timeofvalidity", (String) param.get("timeofvalidity"));
			json.put("expirationdate", (String) param.get("expirationdate"));
			json.put("clickurl", (String) param.get("clickurl"));
			json.put("logurl", (String) param.get("logurl"));
			json.put("downloadtime", (String) param.get("downloadtime"));
			
		} catch (Exception e) {
			Log.e(Tag, GTag + "writeCacheJSON Exception - " + e.getMessage());
		}
		// After an exception the fields already put are still returned.
		return json.toString();
	}
}
