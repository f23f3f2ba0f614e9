/*
 * Turns the device's active network into a Spanish status line. No network, or one that is not
 * connected, gives the offline text; Wi-Fi gets its own text; any other connected type is reported
 * as mobile data.
 */
package com.galdetix.taxistatwittero.general.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	public static String getConnectivityStatusString(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		if (activeInfo == null || !activeInfo.isConnected()) {
			return "Sin conexión a internet";
		}
		if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return "Conectado por wifi";
		}
		return "Conectado por datos móviles";
	}
}
