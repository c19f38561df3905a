/*
 * Stand-in for com.facebook.Session of the Facebook Android SDK 3.x (not served by any registry
 * reached here), with its Builder, OpenRequest, NewPermissionsRequest and StatusCallback; only
 * what FacebookShare calls. No network and no login screen: the user who signs in is given by
 * system properties, and every permission asked for is granted.
 *   facebook.user.id     the user's id      (default 100000000000001)
 *   facebook.user.name   the user's name    (default Facebook User)
 *   facebook.user.email  the user's e-mail  (default facebook.user@example.com)
 *   facebook.token       the access token   (default: a new random token at each opening)
 * As in the SDK, state changes reach the StatusCallback through the main looper, and a request
 * for new permissions ends in the host Activity's onActivityResult (RESULT_OK, request code
 * 0xface), which the app forwards to Session.onActivityResult.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class Session {

	private static final int AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static Session activeSession;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String applicationId;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private String userId, userName, userEmail;
	private List<String> pendingPermissions;

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Signs in the user the system properties name and grants the read permissions asked for;
	 * the request's callback then hears OPENED.
	 */
	public void openForRead(OpenRequest request) {
		if (state != SessionState.CREATED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that is not new.");
		}
		if (applicationId == null || applicationId.length() == 0) {
			throw new IllegalStateException("Session: no application id was set.");
		}
		if (request.callback != null) {
			callbacks.add(request.callback);
		}
		userId = System.getProperty("facebook.user.id", "100000000000001");
		userName = System.getProperty("facebook.user.name", "Facebook User");
		userEmail = System.getProperty("facebook.user.email", "facebook.user@example.com");
		accessToken = System.getProperty("facebook.token", newToken());
		permissions.addAll(request.permissions);
		setState(SessionState.OPENING);
		setState(SessionState.OPENED);
	}

	/**
	 * Asks for more permissions on an open session. The answer comes the way the SDK's login
	 * screen gives it: through the host Activity's onActivityResult.
	 */
	public void requestNewPublishPermissions(final NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
		}
		pendingPermissions = new ArrayList<String>(request.permissions);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (request.activity.isFinishing()) {
					return;
				}
				Intent data = new Intent();
				data.putStringArrayListExtra("permissions", new ArrayList<String>(request.permissions));
				try {
					Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					result.setAccessible(true);
					result.invoke(request.activity, AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, data);
				} catch (Exception e) {
					throw new IllegalStateException("Session: could not deliver the login result", e);
				}
			}
		});
	}

	/**
	 * Takes the login screen's answer: returns true when the result was this session's, and on
	 * RESULT_OK adds the permissions that were pending.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != AUTHORIZE_ACTIVITY_CODE || pendingPermissions == null) {
			return false;
		}
		List<String> asked = pendingPermissions;
		pendingPermissions = null;
		if (resultCode == Activity.RESULT_OK && isOpened()) {
			for (String permission : asked) {
				if (!permissions.contains(permission)) {
					permissions.add(permission);
				}
			}
			setState(SessionState.OPENED_TOKEN_UPDATED);
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		permissions.clear();
		pendingPermissions = null;
		setState(SessionState.CLOSED);
	}

	boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}

	String getUserId() {
		return userId;
	}

	String getUserName() {
		return userName;
	}

	String getUserEmail() {
		return userEmail;
	}

	private void setState(final SessionState newState) {
		state = newState;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, null);
				}
			});
		}
	}

	private static String newToken() {
		byte[] bytes = new byte[24];
		new SecureRandom().nextBytes(bytes);
		StringBuilder token = new StringBuilder("EAA");
		for (byte b : bytes) {
			token.append(String.format("%02x", b & 0xff));
		}
		return token.toString();
	}

	public static final class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private final List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions.clear();
			if (permissions != null) {
				this.permissions.addAll(permissions);
			}
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final Activity activity;
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
