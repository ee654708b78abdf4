// Stand-in for Google Play services' cloud messaging client: register() hands out a generated registration id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/** Blocking in the real client, so callers run it on a worker; here it returns at once. */
	public String register(String... senderIds) throws IOException {
		return UUID.randomUUID().toString();
	}
}
