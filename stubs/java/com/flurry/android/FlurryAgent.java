// Stand-in for Flurry's analytics SDK, which no package registry serves: only the calls the app
// makes. Events are written to the log; nothing is sent anywhere.
package com.flurry.android;

import java.util.Map;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static String userId = "";

	private FlurryAgent() {
	}

	/**
	 * The apiKey is ignored here, while Flurry's SDK uses it to name the reporting project.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started for " + context.getPackageName());
	}

	public static void setUserId(String id) {
		userId = id;
		Log.i(TAG, "user " + id);
	}

	public static void logEvent(String event) {
		logEvent(event, null);
	}

	public static void logEvent(String event, Map<String, String> params) {
		Log.i(TAG, "event " + event + (params == null ? "" : " " + params) + " user " + userId);
	}
}
