/*
 * Stand-in for com.facebook.Request of the Facebook Android SDK 3.x: only the "me" request and
 * its GraphUserCallback, which FacebookShare uses. No network: the answer is the user the open
 * Session signed in (see Session for the system properties), with the id and the fields named
 * in the "fields" parameter (id and name when none is named); the e-mail only when the session
 * holds the "email" permission, as with the Graph API. The callback runs on the main looper.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {

	private final Session session;
	private final GraphUserCallback callback;
	private Bundle parameters = new Bundle();

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters != null ? parameters : new Bundle();
	}

	public static void executeBatchAsync(Request... requests) {
		Handler handler = new Handler(Looper.getMainLooper());
		for (final Request request : requests) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					request.execute();
				}
			});
		}
	}

	private void execute() {
		GraphUser user = null;
		Response response;
		if (session == null || !session.isOpened()) {
			response = new Response(null, "An active access token must be used to query information about the current user.");
		} else {
			final Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("id", session.getUserId());
			String asked = parameters.getString("fields");
			if (asked == null || asked.trim().length() == 0) {
				asked = "name";
			}
			for (String field : asked.split(",")) {
				field = field.trim();
				if (field.equals("name")) {
					fields.put("name", session.getUserName());
				} else if (field.equals("email") && session.hasPermission("email")) {
					fields.put("email", session.getUserEmail());
				}
			}
			user = new GraphUser() {
				@Override
				public String getId() {
					return (String) fields.get("id");
				}

				@Override
				public Object getProperty(String propertyName) {
					return fields.get(propertyName);
				}
			};
			response = new Response(user, null);
		}
		if (callback != null) {
			callback.onCompleted(user, response);
		}
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
