/*
 * Stand-in for com.google.android.youtube.player.YouTubeApiServiceUtil of the YouTube Android
 * Player API. Whether the YouTube app's player service is on the device is the system property
 * youtube.available: true (default) SUCCESS, false SERVICE_MISSING, or the name of another
 * YouTubeInitializationResult.
 */
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {

	private YouTubeApiServiceUtil() {
	}

	public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
		String setting = System.getProperty("youtube.available", "true").trim();
		if (setting.equalsIgnoreCase("true")) {
			return YouTubeInitializationResult.SUCCESS;
		} else if (setting.equalsIgnoreCase("false")) {
			return YouTubeInitializationResult.SERVICE_MISSING;
		}
		return YouTubeInitializationResult.valueOf(setting);
	}
}
