/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayer of the YouTube Android Player
 * API: the calls YoutubeFragment makes, and the Provider / OnInitializedListener pair through
 * which a player is handed over. RecordingYouTubePlayer is the stand-in's player.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void setFullscreen(boolean fullscreen);

	void cueVideo(String videoId);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}
}
