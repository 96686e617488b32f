// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.GoogleAnalytics), which
// no registry serves. Hands out trackers that send nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker t = trackers.get(trackingId);
		if (t == null) {
			t = new Tracker();
			trackers.put(trackingId, t);
		}
		return t;
	}
}
