/*
 * On each connectivity broadcast, shows a long toast with the status text from NetworkUtil, but
 * only while TaxiMainActivity.isActive is true.
 */
package com.galdetix.taxistatwittero.general.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.galdetix.taxistatwittero.TaxiMainActivity;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    	if (TaxiMainActivity.isActive){
    		String status = NetworkUtil.getConnectivityStatusString(context);

            Log.i("NETWORK", "CHANCE");

            Toast.makeText(context, status, Toast.LENGTH_LONG).show();
    	}
        
    }
}
