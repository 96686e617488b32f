package com.lorvotia.android.disney.education;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.lorvotia.android.common.Util;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The application: global context, the logged-in user (cache me.json) and the chosen language.
 */
public class DEApplication extends Application {
	private static final String GA_TRACKING_ID = "GA_TRACKING_ID_PLACEHOLDER";
	private static final String PREFS = "AppSettings";
	private static final String KEY_LOCALE = "locale";

	/**
	 * Set in onCreate; getContext returns null before that.
	 */
	private static DEApplication instance;

	private JSONObject me;
	private boolean meLoaded;
	private boolean demoUser;

	public static Context getContext() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before MetaDataCenter, which reads this context, is built here at start: it copies the
		// bundled courses and fetches the course files and the demo users before the first log-in.
		instance = this;
		MetaDataCenter.sharedInstance();
		// Applied at start so resources use the kept language rather than the device's.
		reloadLocale();
	}

	public static Tracker getGaTracker() {
		return GoogleAnalytics.getInstance(instance).getTracker(GA_TRACKING_ID);
	}

	/**
	 * The logged-in user from cache me.json, or null when there is none.
	 */
	public JSONObject getMe() {
		// Read once. Later calls return the same object until reloadMe runs.
		if (!meLoaded) {
			reloadMe();
		}
		return me;
	}

	/**
	 * Rereads cache me.json after it was written or deleted.
	 */
	public void reloadMe() {
		me = Util.loadJSONFromCache("me.json", this);
		// Demo logins (demo/demo and the local demo users) copy demo.bundle/me.json as it is.
		JSONObject demoMe = Util.loadJSONFromAssetPath("demo.bundle/me.json", this);
		// Compared as JSON text, so any change to the cached object makes the user a normal one.
		demoUser = me != null && demoMe != null && me.toString().equals(demoMe.toString());
		meLoaded = true;
	}

	/**
	 * Whether the logged-in user came from a demo login (its me.json is the bundled one).
	 */
	public boolean isDemoUser() {
		getMe();
		return demoUser;
	}

	public boolean isEnglish() {
		// Defaults to "zh", so with nothing kept the app is in Chinese.
		return "en".equals(getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LOCALE, "zh"));
	}

	/**
	 * Keeps lang ("zh" or "en") as the app's language and applies it.
	 */
	public void changeLocale(String lang) {
		SharedPreferences.Editor editor = getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_LOCALE, lang);
		// commit writes synchronously, so reloadLocale reads the new value.
		editor.commit();
		reloadLocale();
	}

	/**
	 * Applies the kept language (Chinese unless English was chosen) to the resources.
	 */
	public void reloadLocale() {
		// Any kept value other than "en" selects Chinese.
		Locale locale = new Locale(isEnglish() ? "en" : "zh");
		Locale.setDefault(locale);
		Resources res = getResources();
		Configuration conf = new Configuration(res.getConfiguration());
		conf.locale = locale;
		// Changes this Resources object. Views already inflated keep their text until they are
		// created again.
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	/**
	 * Folder for downloaded media (audio, question images).
	 */
	public File resCacheFolder() {
		File folder = new File(getCacheDir(), "res");
		// The system may clear the cache dir, so the folder is checked and created on every call.
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}
}
