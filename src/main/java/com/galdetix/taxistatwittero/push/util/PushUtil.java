package com.galdetix.taxistatwittero.push.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galdetix.taxistatwittero.TaxiMainActivity;

import java.io.IOException;
import java.util.ArrayList;

public class PushUtil extends TaxiMainActivity {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
   
    static final String TAG = "Push GCM";
 
    String regid="";
    public static Context context;
    
    GoogleCloudMessaging gcm;
    static Activity activity;
    static ArrayList<String> zonas;

    /**
     * These fields are static, so each new instance replaces the activity, zones and context seen
     * by every PushUtil.
     */
    public PushUtil(Activity act, ArrayList<String> zonas1, Context cont){
    	activity = act;
    	zonas = zonas1;
    	context = cont;
    }
    
    /**
     * Returns the value of registerInBackground, which is always false. The real outcome appears
     * only in the stored preferences and the subscribeGCM call.
     */
    public Boolean setUpRegistration(){
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
        	Log.i(TAG, "Valid Google Play Services APK found.");
            gcm = GoogleCloudMessaging.getInstance(activity);
            regid = getRegistrationId();
            Log.i(TAG, "RegistrationId: "+regid);
            return registerInBackground();
            
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
            return false;
        }
    }
    
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it does not, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                // If the error cannot be resolved by the user, the calling activity is closed.
                activity.finish();
            }
            return false;
        }
        return true;
    }
    /**
     * Gets the current registration ID for application on GCM service.
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId() {
        final SharedPreferences prefs = activity.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", MODE_PRIVATE);
        String registrationId = prefs.getString("com.galdetix.taxistatwittero.REGISTRATION_ID", "");
        if (registrationId.equals("")) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        //  app version.
        int registeredVersion = prefs.getInt("com.galdetix.taxistatwittero.APP_VERSION", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(activity);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package name should always be found, so this is rethrown unchecked
            // instead of being passed to callers.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
   private Boolean registerInBackground() {
        // The task finishes after this method has returned, so the result cannot be passed back
        // through the return value.
        new AsyncTask <Void, Void, Boolean>() {
        	

        	protected void onPreExecute() {
        		super.onPreExecute();
        		Log.i("PreExecute", "PRE");
        		
        	}
        	@Override
            protected Boolean doInBackground(Void... params) {
                Boolean status;
				try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(activity);
                    }
                    
                    Log.i("GCM", gcm.toString());

                    regid = gcm.register("YOUR_GCM_SENDER_ID");
                    // An empty ID returns without saving, so the next start registers again.
                    if(regid.equals(""))
                    {
                        return false;
                    }

                    // Persist the regID - no need to register again.
                    SharedPreferences	 prefs = activity.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", MODE_PRIVATE);
                  	int appVersion = getAppVersion(activity);
                    SharedPreferences.Editor editor = prefs.edit();
                    
                    // The ID and versionCode are stored together so getRegistrationId can reject
                    // an ID saved by another app version.
                    editor.putString("com.galdetix.taxistatwittero.REGISTRATION_ID", regid);
                    editor.putInt("com.galdetix.taxistatwittero.APP_VERSION", appVersion);
                    editor.commit();

                    status = true;
                } catch (IOException ex) {
                	status = false;
                    ex.printStackTrace();
                }
                return status;
            }

            @Override
            protected void onPostExecute(Boolean status) {
            	// Runs whether or not registration succeeded.
            	ContentProviderProtocol.subscribeGCM(activity, context);
            	Log.i("PUSH", "DONE");
            }
        }.execute(null, null, null);
        return false;
    }

}
