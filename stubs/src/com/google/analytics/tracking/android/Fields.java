// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Fields), which no
// registry serves. Only the keys the app uses.
package com.google.analytics.tracking.android;

public class Fields {

	public static final String SCREEN_NAME = "&cd";

	public static String customDimension(int index) {
		return "&cd" + index;
	}
}
