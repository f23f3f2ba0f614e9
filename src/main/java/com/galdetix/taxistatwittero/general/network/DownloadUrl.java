/*
 * Parses the trimmed body from DownloadUrlString. A body that is not a JSON object throws
 * JSONException instead of returning null.
 */
package com.galdetix.taxistatwittero.general.network;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET de una URL que ya trae su query; el cuerpo se lee como un objeto JSON.
 */
public class DownloadUrl {

	public static JSONObject downloadUrl(String myurl) throws IOException, JSONException {
		return new JSONObject(DownloadUrlString.downloadUrl(myurl));
	}
}
