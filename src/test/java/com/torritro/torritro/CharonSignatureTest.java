package com.torritro.torritro;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Charon signs its calls with the device credentials the server issued at register
 * (buildAuthHeader); the backend stand-in accepts that signature and refuses one made with a wrong
 * device hash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CharonSignatureTest {

	private int result;

	@Test
	public void signedSigninAcceptedOnlyWithTheIssuedDeviceHash() {
		TestApp.startBackend();
		Application app = RuntimeEnvironment.getApplication();
		Charon charon = Charon.getInstance();
		charon.setContext(app);
		charon.setOnProcessCompleteListener((processId, processResult) -> result = processResult);

		run(charon::boot);			// no credentials stored: registers
		assertEquals(0, result);
		run(charon::newLogin);		// signin, signed with the issued did and hid
		assertEquals(0, result);

		SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
		prefs.edit().putString("API_deviceHash", "not" + prefs.getString("API_deviceHash", "")).commit();
		run(charon::newLogin);
		assertEquals(20, result);
	}

	private void run(Runnable call) {
		result = -1;
		call.run();
		TestApp.waitFor(() -> result != -1);
	}
}
