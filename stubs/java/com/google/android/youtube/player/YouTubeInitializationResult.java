/*
 * Stand-in for com.google.android.youtube.player.YouTubeInitializationResult of the YouTube
 * Android Player API: the outcomes of an availability check or a player's initialization.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SUCCESS,
	SERVICE_MISSING,
	SERVICE_VERSION_UPDATE_REQUIRED,
	SERVICE_DISABLED
}
