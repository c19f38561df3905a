package com.torritro.torritro;

import android.util.Log;

/**
 * Logging helpers: everything goes to Log under the app's tag unless a tag is given.
 */
public class Debug {

	private static final String TAG = "Torritro";

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
