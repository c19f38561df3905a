/*
 * Stand-in for com.facebook.Settings of the Facebook Android SDK 3.x (not served by any registry
 * reached here). Only publishInstallAsync, which MainActivity calls: the install is recorded on
 * the device once per application id, and nothing is sent.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class Settings {

	static final String PREFS = "com.facebook.sdk.standin";

	private Settings() {
	}

	/**
	 * Records that this app, under applicationId, was installed here; later calls keep the first
	 * record, as the real SDK pings only once.
	 */
	public static void publishInstallAsync(Context context, String applicationId) {
		if (applicationId == null || applicationId.length() == 0) {
			throw new IllegalArgumentException("applicationId must be set");
		}
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String key = applicationId + "ping";
		if (!prefs.contains(key)) {
			prefs.edit().putLong(key, System.currentTimeMillis()).apply();
		}
	}
}
