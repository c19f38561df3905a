package com.torritro.torritro;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torritro.torritro.activities.MainActivity;
import com.torritro.torritro.fragments.ProfileFragment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void webLoginEndsInProfileWithName() throws Exception {
		MainActivity activity = TestApp.boot().get();
		TestApp.webLogin(activity, "Ada Lovelace", "ada.signin@example.org");
		TestApp.waitFor(() -> activity.currFrag() instanceof ProfileFragment);
		assertTrue(((TextView) activity.findViewById(R.id.main_user_name)).getText().toString().contains("WELCOME\nADA LOVELACE"));
	}
}
