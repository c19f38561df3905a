/*
 * Stand-in for com.google.analytics.tracking.android.Fields of Google Analytics for Android v3:
 * the Measurement Protocol parameter names the stand-in tracker and MapBuilder use.
 */
package com.google.analytics.tracking.android;

public class Fields {

	public static final String HIT_TYPE = "&t";
	public static final String SCREEN_NAME = "&cd";
	public static final String EVENT_CATEGORY = "&ec";
	public static final String EVENT_ACTION = "&ea";
	public static final String EVENT_LABEL = "&el";
	public static final String EVENT_VALUE = "&ev";

	private Fields() {
	}
}
