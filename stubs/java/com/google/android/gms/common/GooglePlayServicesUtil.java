/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil of Google Play services.
 * Whether Play services are on the device is the system property gms.available:
 *   false (default)   SERVICE_MISSING
 *   true              SUCCESS
 *   SERVICE_VERSION_UPDATE_REQUIRED or SERVICE_DISABLED (or another ConnectionResult code)
 * The error PendingIntent opens the store page of Play services (missing, too old) or their
 * app settings (disabled), as the real one does.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class GooglePlayServicesUtil {

	static final String GMS_PACKAGE = "com.google.android.gms";

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		String setting = System.getProperty("gms.available", "false").trim();
		if (setting.equalsIgnoreCase("true")) {
			return ConnectionResult.SUCCESS;
		} else if (setting.equalsIgnoreCase("false")) {
			return ConnectionResult.SERVICE_MISSING;
		} else if (setting.equals("SERVICE_VERSION_UPDATE_REQUIRED")) {
			return ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
		} else if (setting.equals("SERVICE_DISABLED")) {
			return ConnectionResult.SERVICE_DISABLED;
		}
		return Integer.parseInt(setting);
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED;
	}

	/**
	 * The screen that lets the user fix errorCode, or null when it is not one the user can fix.
	 */
	public static PendingIntent getErrorPendingIntent(int errorCode, Context context, int requestCode) {
		Intent intent;
		if (errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GMS_PACKAGE));
			intent.setPackage("com.android.vending");
		} else if (errorCode == ConnectionResult.SERVICE_DISABLED) {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + GMS_PACKAGE));
		} else {
			return null;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}
}
