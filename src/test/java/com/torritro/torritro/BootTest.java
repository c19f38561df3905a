/*
 * Boots MainActivity under Robolectric three ways and checks the first screen and what boot writes
 * to the app's shared preferences: a plain phone boot, a boot that accepts the push prompt while
 * the gms.available system property is set, and a tablet boot that goes from home to the guide
 * section. Conditions that may not hold right after a call are polled with TestApp.waitFor.
 */
package com.torritro.torritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.torritro.torritro.activities.MainActivity;
import com.torritro.torritro.fragments.GuideFragment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

	@Test
	public void phoneBootShowsMenuAndStoresDevice() {
		MainActivity activity = TestApp.boot().get();
		for (int id : new int[] { R.id.main_menu_container_connect, R.id.main_menu_container_live,
				R.id.main_menu_container_guide, R.id.main_menu_container_video })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		// With an empty default, these pass only when boot stored both device values.
		assertFalse(prefs.getString("API_deviceId", "").isEmpty());
		assertFalse(prefs.getString("API_deviceHash", "").isEmpty());
		// With a default of true, this fails unless false was stored explicitly.
		assertFalse(prefs.getBoolean("gcm_enabled", true));
	}

	@Test
	public void pushChoiceWithPlayServicesBootsWithPush() {
		System.setProperty("gms.available", "true");
		try {
			TestApp.startBackend();
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The prompt is reached through the latest dialog Robolectric recorded.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestApp.waitFor(() -> activity.findViewById(R.id.main_shell_splash).getVisibility() == View.GONE);
			// Here the default is false, so only a stored true passes.
			assertTrue(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getBoolean("gcm_enabled", false));
		} finally {
			// Cleared in finally so the property cannot reach later tests in the same JVM, even
			// when an assertion fails.
			System.clearProperty("gms.available");
		}
	}

	/**
	 * The xlarge-land qualifier gives a large landscape screen, on which isTablet must be true.
	 */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletShowsHomeThenSectionBesideSidebar() {
		MainActivity activity = TestApp.boot().get();
		assertTrue(activity.isTablet());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_shell_home).getVisibility());
		activity.findViewById(R.id.main_menu_container_guide).performClick();
		// The guide fragment may not be current right after the click, so it is polled for before
		// the sidebar is checked.
		TestApp.waitFor(() -> activity.currFrag() instanceof GuideFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_large_menu).getVisibility());
		assertTrue(activity.findViewById(R.id.main_sidebar_button_guide).isSelected());
	}
}
