// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.MapBuilder), which no
// registry serves. Builds the hit parameter map; nothing is ever sent.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder b = new MapBuilder().set("&t", "event");
		b.set("&ec", category).set("&ea", action).set("&el", label);
		b.set("&ev", value == null ? null : value.toString());
		return b;
	}

	public MapBuilder set(String key, String value) {
		if (key != null) {
			if (value == null) {
				map.remove(key);
			} else {
				map.put(key, value);
			}
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
