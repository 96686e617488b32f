/*
 * Holds one demo account's fields in memory and stores them in a private preferences file of their
 * own. That file is separate from the app settings.
 */
package com.lorvotia.android.disney.education;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A demo account from demo_users.json (MetaDataCenter.loadDemoUsers). The one that logged in is
 * kept in preferences until sign-out.
 */
public class DEDemoUser {
	private static final String PREFS = "DemoUser";

	public String userName;
	public String password;
	public String levelId;
	public String oldTermId;

	/**
	 * The demo account that logged in, or null.
	 */
	public static DEDemoUser associatedDemoUser() {
		SharedPreferences prefs = DEApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The presence of userName alone decides whether a demo account is stored.
		if (prefs.getString("userName", null) == null) {
			return null;
		}
		DEDemoUser u = new DEDemoUser();
		u.userName = prefs.getString("userName", null);
		u.password = prefs.getString("password", null);
		u.levelId = prefs.getString("levelId", null);
		u.oldTermId = prefs.getString("oldTermId", null);
		return u;
	}

	/**
	 * Overwrites all four fields and commits synchronously, so associatedDemoUser sees them
	 * immediately.
	 */
	public void save() {
		SharedPreferences.Editor editor = DEApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putString("userName", userName);
		editor.putString("password", password);
		editor.putString("levelId", levelId);
		editor.putString("oldTermId", oldTermId);
		editor.commit();
	}

	/**
	 * Removes every key, so associatedDemoUser returns null afterwards.
	 */
	public void clear() {
		DEApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
