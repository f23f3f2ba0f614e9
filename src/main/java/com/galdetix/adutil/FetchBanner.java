package com.galdetix.adutil;

import java.util.HashMap;

/*
 * Esta clase construye los datos de un objeto FetchBanner
 * ---------------------------------
 * | bannerid           | 715      |
 * | contenttype        | image    |
 * | resURL             | img.src  |
 * | shapes (w,h)       | 320,50   |
 * | beacon (click,log) | links    |
 * ---------------------------------
 * 
 */
public class FetchBanner {

	//Atributos del objeto FetchBanner
	private String bannerid;		
	private String contentType;
	private String resUrl;
	/**
	 * These stay 0 until setValues or the setters run.
	 */
	private int width, height;
	private String clickUrl;
	private String logUrl;
	private String expirationDate;
	private String timeOfValidity;

	/*
	 * Obtiene todos sus datos desde un hashmap JSON
	 * 
	 * Using to:
	 * 		- Fill a FetchBanner Object
	 * 
	 * @param HashMap<?,?> result, is the data from where the object attributes will be fetch. 
	 */
	public void setValues(HashMap<?,?> result) {
		
		// Keys match those written by JsonManager.parse, not the lowercase cache keys.
		bannerid = (String) result.get("bannerid");
		contentType = (String) result.get("contenttype");
		resUrl = (String) result.get("bannerContent");
		// Integer.parseInt throws NumberFormatException on a missing or non-numeric value. For
		// example, "320" gives 320.
		width = Integer.parseInt((String) result.get("width"));
		height = Integer.parseInt((String) result.get("height"));
		clickUrl = (String) result.get("clickUrl");
		logUrl = (String) result.get("logUrl");
		expirationDate = (String) result.get("expirationDate");
		// Filled from the server's "cacheTime" value, which parse stores under this key.
		timeOfValidity = (String) result.get("timeOfValidity");
	}

	/*
	 * Getters and Setters
	 */
	public String getBannerid() {
		return bannerid;
	}

	public void setBannerid(String bannerid) {
		this.bannerid = bannerid;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getResurl() {
		return resUrl;
	}

	public void setResurl(String resurl) {
		this.resUrl = resurl;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getClickurl() {
		return clickUrl;
	}

	public void setClickurl(String clickurl) {
		this.clickUrl = clickurl;
	}

	public String getLogurl() {
		return logUrl;
	}

	public void setLogurl(String logurl) {
		this.logUrl = logurl;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getTimeOfValidity() {
		return timeOfValidity;
	}

	public void setTimeOfValidity(String timeOfValidity) {
		this.timeOfValidity = timeOfValidity;
	}


}
