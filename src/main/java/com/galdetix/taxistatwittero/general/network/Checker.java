/*
 * Reports whether the device has a connected Wi-Fi or mobile network. Each connected call first
 * refreshes two static flags from the system ConnectivityManager and then returns their OR.
 */
package com.galdetix.taxistatwittero.general.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Checker
{
    private static boolean wifiConnected = false;
    private static boolean mobileConnected = false;
    
    private static Checker instance;
    
    public static Checker getInstance(){
    	if (instance==null)
    		instance=new Checker();
    	return instance;
    }
    
    private void updateConnectedFlags(Activity activity) {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // Red de datos activa
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            // Only these two types count, so a connected network of any other type leaves both
            // flags false.
            wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
            mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        } else {
            wifiConnected = false;
            mobileConnected = false;
        }
    }
    
    /**
     * Example: active network is Wi-Fi and connected, so wifiConnected is true and this returns
     * true; with no active network it returns false.
     */
    public boolean connected(Activity activity){
    	updateConnectedFlags(activity);
    	if(wifiConnected || mobileConnected){
    		return true;
    	}else {
    		return false;
    	}
    }
    
    
    
    
    
}
