/*
 * A YouTube player fragment that cues the video id passed as "target". onStart initializes the
 * player with the key string and this fragment as listener. On success the player goes fullscreen,
 * and on failure a toast is shown.
 */
package com.torritro.torritro.fragments;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.torritro.torritro.R;

public class YoutubeFragment extends YouTubePlayerFragment implements YouTubePlayer.OnInitializedListener {

    private String ytTarget;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "target" gives an empty id. The arguments bundle itself must be set.
        ytTarget = getArguments().getString("target", "");
    }

    @Override public void onStart() {
        super.onStart();
        initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    @Override public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        Toast.makeText(getActivity(), R.string.youtube_error, Toast.LENGTH_LONG).show();
    }

    @Override public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer youTubePlayer, boolean wasRestored) {
        youTubePlayer.setFullscreen(true);
        // cueVideo loads the video without playing it. When restored, the player keeps its
        // previous state instead.
        if (!wasRestored) youTubePlayer.cueVideo(ytTarget);
    }
}
