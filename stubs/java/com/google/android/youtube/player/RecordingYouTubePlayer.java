/*
 * Part of the stand-in for the YouTube Android Player API (no such class in the real API): the
 * player YouTubePlayerFragment hands out. It plays nothing; it keeps what it was told (the video
 * cued, fullscreen or not) for getCuedVideoId() and isFullscreen(), and shows the cued id on
 * the fragment's view.
 */
package com.google.android.youtube.player;

import android.widget.TextView;

public class RecordingYouTubePlayer implements YouTubePlayer {

	private String cuedVideoId;
	private boolean fullscreen;
	private TextView screen;

	RecordingYouTubePlayer(String cuedVideoId, boolean fullscreen) {
		this.cuedVideoId = cuedVideoId;
		this.fullscreen = fullscreen;
	}

	@Override
	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	@Override
	public void cueVideo(String videoId) {
		cuedVideoId = videoId;
		show();
	}

	/** The last video cued, or null before any. */
	public String getCuedVideoId() {
		return cuedVideoId;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	void attach(TextView screen) {
		this.screen = screen;
		show();
	}

	private void show() {
		if (screen != null) {
			screen.setText(cuedVideoId == null ? "" : "\u25B6 " + cuedVideoId);
		}
	}
}
