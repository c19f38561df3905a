/*
 * Stand-in for com.facebook.Response of the Facebook Android SDK 3.x: what a Request answered
 * with (the user's fields, or an error), handed to the request's callback.
 */
package com.facebook;

import com.facebook.model.GraphUser;

public class Response {

	private final GraphUser graphObject;
	private final String error;

	Response(GraphUser graphObject, String error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	@Override
	public String toString() {
		return error != null ? "{Response: error: " + error + "}" : "{Response: user " + graphObject.getId() + "}";
	}
}
