package com.torritro.torritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
		assertFalse(prefs.getString("API_deviceId", "").isEmpty());
		assertFalse(prefs.getString("API_deviceHash", "").isEmpty());
		assertFalse(prefs.getBoolean("gcm_enabled", true));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletShowsHomeThenSectionBesideSidebar() {
		MainActivity activity = TestApp.boot().get();
		assertTrue(activity.isTablet());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_shell_home).getVisibility());
		activity.findViewById(R.id.main_menu_container_guide).performClick();
		TestApp.waitFor(() -> activity.currFrag() instanceof GuideFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_large_menu).getVisibility());
		assertTrue(activity.findViewById(R.id.main_sidebar_button_guide).isSelected());
	}
}
