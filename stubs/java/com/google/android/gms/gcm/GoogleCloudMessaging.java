/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services: only
 * register(), which Charon calls off the main thread. Nothing is sent: when Play services are
 * available (gms.available, see GooglePlayServicesUtil) it answers a registration id derived
 * from the app's package and the sender ids; otherwise it fails as the real one does.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {

	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	public static final String ERROR_MAIN_THREAD = "MAIN_THREAD";

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	/** Blocking; must not run on the main thread. */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IOException(ERROR_MAIN_THREAD);
		}
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
		}
		StringBuilder source = new StringBuilder(context.getPackageName());
		for (String senderId : senderIds) {
			source.append('|').append(senderId);
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes(StandardCharsets.UTF_8));
			return "APA91b" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
