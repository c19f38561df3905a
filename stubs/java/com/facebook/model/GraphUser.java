/*
 * Stand-in for com.facebook.model.GraphUser of the Facebook Android SDK 3.x: the user a
 * "me" Request answers with, holding the fields the request asked for.
 */
package com.facebook.model;

public interface GraphUser {

	String getId();

	/** The field's value, or null when the request did not ask for it or the user has none. */
	Object getProperty(String propertyName);
}
