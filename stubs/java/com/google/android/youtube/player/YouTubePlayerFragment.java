/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayerFragment of the YouTube Android
 * Player API (a framework Fragment). initialize() checks the service as
 * YouTubeApiServiceUtil does (system property youtube.available) and answers the listener on the
 * main looper: the fragment's RecordingYouTubePlayer (see getPlayer()), or the failure. The
 * player keeps its video over a saved state and over a second initialize, which then reports
 * wasRestored. The view is a black screen showing the cued video id.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

	private static final String STATE_VIDEO = "YouTubePlayerFragment.video";
	private static final String STATE_FULLSCREEN = "YouTubePlayerFragment.fullscreen";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private RecordingYouTubePlayer player;
	private TextView screen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_VIDEO)) {
			player = new RecordingYouTubePlayer(savedInstanceState.getString(STATE_VIDEO),
					savedInstanceState.getBoolean(STATE_FULLSCREEN));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		screen = new TextView(getActivity());
		screen.setBackgroundColor(Color.BLACK);
		screen.setTextColor(Color.WHITE);
		screen.setGravity(Gravity.CENTER);
		if (player != null) {
			player.attach(screen);
		}
		return screen;
	}

	@Override
	public void onDestroyView() {
		if (player != null) {
			player.attach(null);
		}
		screen = null;
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (player != null) {
			outState.putString(STATE_VIDEO, player.getCuedVideoId());
			outState.putBoolean(STATE_FULLSCREEN, player.isFullscreen());
		}
	}

	@Override
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		if (developerKey == null || developerKey.length() == 0) {
			throw new IllegalArgumentException("Developer key cannot be null or empty");
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getActivity());
				if (result != YouTubeInitializationResult.SUCCESS) {
					listener.onInitializationFailure(YouTubePlayerFragment.this, result);
					return;
				}
				boolean restored = player != null;
				if (player == null) {
					player = new RecordingYouTubePlayer(null, false);
					player.attach(screen);
				}
				listener.onInitializationSuccess(YouTubePlayerFragment.this, player, restored);
			}
		});
	}

	/** The player handed to the listener, or null before a successful initialize. */
	public RecordingYouTubePlayer getPlayer() {
		return player;
	}
}
