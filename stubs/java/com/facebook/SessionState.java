/*
 * Stand-in for com.facebook.SessionState of the Facebook Android SDK 3.x: the states the
 * stand-in Session moves through.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	OPENING,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED
}
