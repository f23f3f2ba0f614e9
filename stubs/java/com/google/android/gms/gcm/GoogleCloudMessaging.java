// Stand-in for Google Cloud Messaging's client (not served by any package registry). Delivery is
// the host's part: a push arrives as the intent com.google.android.c2dm.intent.RECEIVE with
// "message_type" and the payload extras. register() gives this device one registration id.
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	private static String registrationId;

	/**
	 * A new object on each call, unlike GCM's single shared instance; the static registrationId
	 * keeps register() answering the same id.
	 */
	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		if (registrationId == null) {
			registrationId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		}
		return registrationId;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
