/*
 * Base class for the app's fragments: onCreate copies fonts and screen sizes from the host
 * activity, and other methods pass progress, navigation, sidebar and tracking calls on to it. The
 * host activity is cast to both KronosActivity and MainActivity, so it must be usable as both, or
 * these calls throw ClassCastException. Several methods are empty hooks for subclasses, covering
 * results routed from the activity, back presses, orientation changes and cover clicks. A counter
 * lets several pending requests share one progress indicator, which hides only when the count
 * reaches zero.
 */
package com.torritro.torritro.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.OrientationEventListener;

import com.google.analytics.tracking.android.EasyTracker;
import com.torritro.torritro.activities.KronosActivity;
import com.torritro.torritro.activities.MainActivity;

public class KronosFragment extends Fragment {
	
	protected int realWidth, realHeight;
	protected int usableLargeWidth;
	protected Typeface tGothicObl, tGothic, tUtopia;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tGothicObl = ((KronosActivity)getActivity()).tGothicObl;
		this.tGothic = ((KronosActivity)getActivity()).tGothic;
		this.tUtopia = ((KronosActivity)getActivity()).tUtopia;
		this.realWidth = ((MainActivity)getActivity()).realWidth;
		this.realHeight = ((MainActivity)getActivity()).realHeight;
		this.usableLargeWidth = ((MainActivity)getActivity()).usableLargeWidth;
		// Each creation starts with no counted requests pending.
		this.progressCounter = 0;
	}
	
	public void marshalledResult(int process, int result) {
		//Subclasses can override this
	}
	
	public void marshalledActivityResult(int request, int result, Intent data) {
		//Subclasses can override this
	}
	
	/**
	 * Default for subclasses that do not handle back presses themselves.
	 */
	public boolean onBackPressed() {
		return false;
	}
	
	private OrientationEventListener oListener;
	/**
	 * Starts as portrait, so the first reading taken in portrait does not fire orientationChanged.
	 */
	private boolean lastOrientation = true; //portrait for real = true
	
	protected void detectOrientation(boolean on) {
		// The listener is built once and reused; later calls only enable or disable it.
		if (oListener == null) {
			oListener = new OrientationEventListener(getActivity()) {

				@Override
				public void onOrientationChanged(int orientation) {
					if (orientation != ORIENTATION_UNKNOWN) { 
						// Readings strictly between 45 and 135 degrees, or between 225 and 315
						// degrees, count as landscape, and all others count as portrait: 90 gives
						// false, 10 or 180 give true, and exactly 45 counts as portrait.
						boolean curOrientation = (orientation > 45 && orientation < 135) || (orientation > 225 && orientation < 315) ? false : true;
						// Fires the hook only on a switch between portrait and landscape, not on
						// every sensor reading.
						if (curOrientation != lastOrientation) {
							lastOrientation = curOrientation;
							orientationChanged(lastOrientation);
						}
					}
				}
			};
		}
		
		if (on) {
			oListener.enable();
		} else {
			oListener.disable();
		}
	}
	
	public void orientationChanged(boolean portrait) {
		//Subclasses can override this
	}
	
	protected boolean isTablet() {
		return ((KronosActivity)getActivity()).isTablet();
	}
	
	protected void showProgress() {
		((MainActivity)getActivity()).showProgress();
	}
	
	protected void hideProgress() {
		((MainActivity)getActivity()).hideProgress();
	}
	
	private int progressCounter;
	
	/**
	 * Sets the count outright, e.g. after showCounterProgress(3), three hideCounterProgress calls
	 * are needed before the indicator hides.
	 */
	protected void showCounterProgress(int processes) {
		progressCounter = processes;
		showProgress();
	}
	
	protected void showCounterProgress() {
		progressCounter++;
		showProgress();
	}
	
	protected void hideCounterProgress() {
		progressCounter--;
		// Hides when no request is left; a count below zero (a reply meant for another screen) too.
		if (progressCounter <= 0) {
			hideProgress();
		}
	}
	
	protected void loadFrag(Fragment frag, boolean back) {
		((KronosActivity)getActivity()).loadFrag(frag, back);
	}
	
	protected void finish() {
		// With a back stack entry, popping returns to the previous screen; with none, the fragment
		// removes itself using a close transition.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		} else {
			
			android.app.FragmentTransaction trans = getFragmentManager().beginTransaction();
			trans.remove(this);
			trans.setTransition(android.app.FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			trans.commit();
		}
	}
	
	protected void loadPop(Fragment frag) {
		((KronosActivity)getActivity()).loadPop(frag);
	}
	
	protected void coverSidebar() {
		((MainActivity)getActivity()).coverSideBar();
	}
	
	protected void uncoverSidebar() {
		((MainActivity)getActivity()).uncoverSideBar();
	}
	
	public void onCoverClick() {
		//Subclasses can override this
	}
	
	protected EasyTracker getTracker() {
		return ((KronosActivity)getActivity()).getTracker();
	}
	
	public boolean isPopup() {
		return false;
	}
	
	/**
	 * For popup fragments that return results or should act on button clicking in the MainActivity
	 */
	public void receiveArguments(Bundle bundle) {
		
	}
	
	public void collapseFrag(boolean withUpdate) {
		((MainActivity)getActivity()).collapseFrag(withUpdate);
	}
	
	public void collapseFrag(boolean withUpdate, Bundle result) {
		((MainActivity)getActivity()).collapseFrag(withUpdate, result);
	}
	
	protected void cancelHomeAnimation() {
		((MainActivity)getActivity()).cancelFakeAnimation();
	}
	
	protected void highlightTabSideButton(int tab) {
		((MainActivity)getActivity()).highlightTabSideButton(tab);
	}

}
