/*
 * Robolectric tests of the Profile screen. With the demo log-in they check the labels and that the
 * password form is disabled. They also check that the only-Wi-Fi choice survives reopening, and
 * that a confirmed sign-out deletes the cached JSON files and returns to LoginActivity. With a
 * server log-in they drive the password form through an empty confirmation, a mismatch, a wrong
 * old password and a valid change, then log in with the new password; the finally block puts the
 * old password back through users/reset_pass.
 */
package com.lorvotia.android.disney.education.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotia.android.common.CommonActivity;
import com.lorvotia.android.common.SecurityUtil;
import com.lorvotia.android.common.Util;
import com.lorvotia.android.disney.education.AppDriver;
import com.lorvotia.android.disney.education.HomeActivity;
import com.lorvotia.android.disney.education.R;
import com.lorvotia.android.disney.education.login.LoginActivity;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppDriver {

	@Test
	public void demoShowsUserKeepsSwitchAndSignsOut() {
		HomeActivity home = login("demo", "demo");
		final File logo = new File(home.getCacheDir(), "foundation.jpg"); // fetched at log-in (auth/get_logo)
		// File.length() is 0 for a missing file, so this waits for a logo that is not empty.
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return logo.length() > 0; }
		});
		ProfileActivity profile = open(home);
		assertEquals("Lily Demo", text(profile, R.id.name_label));
		assertEquals(profile.getString(R.string.Since) + " 2013-09-01", text(profile, R.id.since_label));
		assertEquals(profile.getString(R.string.englishName) + " Lily Demo", text(profile, R.id.englishNameLabel));
		assertEquals(profile.getString(R.string.chinaName) + " 莉莉", text(profile, R.id.chinaNameLabel));
		assertEquals(profile.getString(R.string.email) + " demo@school.example", text(profile, R.id.emailLabel));
		// Unlike the other labels, no space separates the version string from its value.
		assertEquals(profile.getString(R.string.Version) + "1.0", text(profile, R.id.verionLabel));
		assertNotNull(((ImageView) profile.findViewById(R.id.course_icon)).getDrawable());
		for (int id : new int[] { R.id.et_oldpwd, R.id.et_newpwd1, R.id.et_newpwd2, R.id.commitBtn, R.id.resetBtn })
			assertFalse(profile.findViewById(id).isEnabled());

		profile.findViewById(R.id.only_wifi_btn).performClick();
		// Reopening builds a new ProfileActivity, so its checked box shows that the choice was
		// kept and not only drawn.
		assertTrue(((CheckBox) open(home).findViewById(R.id.only_wifi_btn)).isChecked());

		withText(profile, R.string.SignOut).performClick();
		shownDialog(profile.getString(R.string.confirmSignout)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		// The file name serves as the failure message.
		for (String f : Arrays.asList("me.json", "teachers.json", "news.json", "promotions.json", "audios.json", "photos.json"))
			assertFalse(f, new File(home.getCacheDir(), f).exists());
		assertTrue(home.isFinishing() && profile.isFinishing());
		assertTrue(next(profile) instanceof LoginActivity);
	}

	@Test
	public void serverUserChangesPassword() {
		try {
			HomeActivity home = login("tom.zhang@school.example", "tom2024");
			final ProfileActivity profile = open(home);
			assertEquals("Tom Zhang", text(profile, R.id.name_label));

			commit(profile, "tom2024", "new2024", "");
			idle(500);
			// commit() reset the toasts, so null means an empty second new password produced no
			// toast at all.
			assertNull(ShadowToast.getLatestToast());
			commit(profile, "tom2024", "new2024", "new2025");
			// A mismatch is reported at once, without waiting.
			assertEquals(profile.getString(R.string.pwdNotMath), ShadowToast.getTextOfLatestToast());
			commit(profile, "wrong", "new2024", "new2024");
			// A wrong old password ends with a networkError toast and no success dialog.
			waitFor(new Callable<Boolean>() {
				public Boolean call() { return profile.getString(R.string.networkError).equals(ShadowToast.getTextOfLatestToast()); }
			});
			assertNull(shownDialog(profile.getString(R.string.changePwdOk)));

			commit(profile, "tom2024", "new2024", "new2024");
			waitFor(new Callable<Boolean>() {
				public Boolean call() { return shownDialog(profile.getString(R.string.changePwdOk)) != null; }
			});
			shownDialog(profile.getString(R.string.changePwdOk)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle(100);
			assertTrue(home.isFinishing());
			assertTrue(next(profile) instanceof LoginActivity);

			// The old password must now be refused, and the login screen must stay open.
			final LoginActivity refused = typeLogin("tom.zhang@school.example", "tom2024");
			waitFor(new Callable<Boolean>() {
				public Boolean call() { return refused.getString(R.string.networkError).equals(ShadowToast.getTextOfLatestToast()); }
			});
			assertFalse(refused.isFinishing());
			login("tom.zhang@school.example", "new2024");
		} finally {
			// the server keeps the change in memory: put the old password back
			try {
				// The passwords go as MD5, with the changed password as old_pass and the first one
				// as new_pass, which reverses the change. Any exception is ignored, so a failed
				// reset cannot replace the test's own failure.
				Util.fetchRemoteJSONByPost(CommonActivity.buildFullUrl("users/reset_pass", null, false, false),
						Arrays.asList(new BasicNameValuePair("learnerId", "100102"),
								new BasicNameValuePair("old_pass", SecurityUtil.md5("new2024")),
								new BasicNameValuePair("new_pass", SecurityUtil.md5("tom2024"))), null, null, null);
			} catch (Exception e) {
				// unchanged
			}
		}
	}

	private static ProfileActivity open(HomeActivity home) {
		home.findViewById(R.id.module_profile).performClick();
		return (ProfileActivity) next(home);
	}

	private static void commit(Activity profile, String old, String new1, String new2) {
		// Clears earlier toasts so that getLatestToast reflects only this commit.
		ShadowToast.reset();
		((EditText) profile.findViewById(R.id.et_oldpwd)).setText(old);
		((EditText) profile.findViewById(R.id.et_newpwd1)).setText(new1);
		((EditText) profile.findViewById(R.id.et_newpwd2)).setText(new2);
		profile.findViewById(R.id.commitBtn).performClick();
	}

	/**
	 * Fails the test when no view shows the string.
	 */
	private static View withText(Activity a, int stringId) {
		View v = withText(a.getWindow().getDecorView(), a.getString(stringId));
		assertNotNull(v);
		return v;
	}

	private static View withText(View v, String text) {
		// contentEquals compares the text as a CharSequence. Children are searched depth-first in
		// order, the first match wins, and the result is null when nothing matches.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}
}
