package com.torritro.torritro.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.torritro.torritro.R;

/**
 * Base of the app's activities: the shared typefaces, the tracker, and the two fragment frames
 * (main_shell_frag for sections, main_shell_pop for pops).
 */
public class KronosActivity extends Activity {

	public Typeface tGothic, tGothicObl, tUtopia;

	protected EasyTracker tracker;

	private int fragEnter = 0, fragExit = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tGothic = Typeface.createFromAsset(getAssets(), "fonts/gothic.ttf");
		tGothicObl = Typeface.createFromAsset(getAssets(), "fonts/gothic_oblique.ttf");
		tUtopia = Typeface.createFromAsset(getAssets(), "fonts/utopia.ttf");
		tracker = EasyTracker.getInstance(this);
	}

	public boolean isTablet() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public EasyTracker getTracker() {
		return tracker;
	}

	/** The fragment shown in main_shell_frag; one kept only for the back stack is not. */
	public Fragment currFrag() {
		Fragment f = getFragmentManager().findFragmentById(R.id.main_shell_frag);
		return f != null && f.isAdded() ? f : null;
	}

	/**
	 * Animations for the following section changes.
	 */
	public void setFragAnimations(int enter, int exit) {
		fragEnter = enter;
		fragExit = exit;
	}

	/**
	 * Puts frag in the section frame. With clear the back stack is emptied and frag replaces what
	 * is shown; without it frag is added to an empty frame, or stacked over the shown one so that
	 * back returns to it. A null frag empties the frame.
	 */
	public void loadFrag(Fragment frag, boolean clear) {
		FragmentManager fm = getFragmentManager();
		if (clear)
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(fragEnter, fragExit, fragEnter, fragExit);
		if (frag == null) {
			if (currFrag() == null)
				return;
			ft.remove(currFrag());
		} else if (currFrag() == null) {
			ft.add(R.id.main_shell_frag, frag);
		} else {
			ft.replace(R.id.main_shell_frag, frag);
			if (!clear)
				ft.addToBackStack(null);
		}
		ft.commit();
		try {
			fm.executePendingTransactions();
		} catch (IllegalStateException e) {
			// called while a transaction runs (a fragment's onCreate): this one runs right after it
		}
	}

	/**
	 * Shows frag in the pop frame; over a pop already shown it goes on the back stack as "pop".
	 */
	public void loadPop(Fragment frag) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (fm.findFragmentById(R.id.main_shell_pop) == null) {
			ft.add(R.id.main_shell_pop, frag);
		} else {
			ft.replace(R.id.main_shell_pop, frag);
			ft.addToBackStack("pop");
		}
		ft.commit();
		fm.executePendingTransactions();
	}
}
