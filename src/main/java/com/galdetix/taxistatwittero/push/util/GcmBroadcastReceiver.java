/*
 * Forwards each received broadcast to GCMIntentService in this package through
 * startWakefulService, and sets the broadcast's result code to OK.
 */
package com.galdetix.taxistatwittero.push.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Recibe los mensajes push (com.google.android.c2dm.intent.RECEIVE) y los pasa a
 * GCMIntentService con el wake lock que este libera al terminar.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		// setComponent changes this same intent and returns it, so the service gets the original
		// extras without a copy being made.
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
