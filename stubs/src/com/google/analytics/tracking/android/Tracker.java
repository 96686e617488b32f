// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Tracker), which no
// registry serves. Sends nothing.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	public void send(Map<String, String> params) {
		// Analytics are not sent anywhere.
	}
}
