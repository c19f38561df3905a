/*
 * Stand-in for com.facebook.SessionLoginBehavior of the Facebook Android SDK 3.x: the one
 * behaviour the app asks for. The stand-in signs in the same way whatever is asked.
 */
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
