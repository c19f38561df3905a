/*
 * Opens a fragment that plays the video named by the intent's target extra, filling the activity's
 * content.
 */
package com.torritro.torritro.activities;

import android.app.Activity;
import android.os.Bundle;

import com.torritro.torritro.fragments.YoutubeFragment;

/**
 * Plays one YouTube video full screen: the "target" extra goes to YoutubeFragment.
 */
public class YoutubeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would show two.
		if (savedInstanceState == null) {
			YoutubeFragment fragment = new YoutubeFragment();
			Bundle args = new Bundle();
			args.putString("target", getIntent().getStringExtra("target"));
			fragment.setArguments(args);
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
