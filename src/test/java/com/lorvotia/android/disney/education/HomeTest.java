/*
 * Drives HomeActivity after a login through AppDriver. Each test logs in as the bundled demo user
 * or as a user the stub server knows, then taps views, sends broadcasts or presses back. It then
 * checks what the screen shows, which dialog is up and which activity or URL the home asked to
 * start. Started activities are only requested, not built, so each check reads the intent
 * Robolectric recorded.
 */
package com.lorvotia.android.disney.education;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;

import com.lorvotia.android.disney.education.learning.LearningActivity;
import com.lorvotia.android.disney.education.media.MediaActivity;
import com.lorvotia.android.disney.education.news.EventsActivity;
import com.lorvotia.android.disney.education.profile.ProfileActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class HomeTest extends AppDriver {

	/**
	 * Taps a module and returns the class of the activity the tap asked for;
	 * getNextStartedActivity takes that intent off Robolectric's queue, so consecutive calls each
	 * see their own tap's intent.
	 */
	private static String startedClass(HomeActivity home, int moduleId) {
		home.findViewById(moduleId).performClick();
		return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void demoHomeShowsChildTeachersAndOpensModules() {
		HomeActivity home = login("demo", "demo");
		assertEquals("Lily Demo", text(home, R.id.name_label));
		assertNotNull(((ImageView) home.findViewById(R.id.head_icon)).getDrawable());
		assertEquals("Anna Miller", text(home, R.id.foreign_teacher_name_label));
		assertEquals("Mei Wang", text(home, R.id.china_teacher_name_label));

		home.findViewById(R.id.foreignTeacher).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String shown = texts(dialog.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Anna Miller") && shown.contains(home.getString(R.string.Foreign_trainer)));
		dialog.findViewById(R.id.closeBtn).performClick();
		assertFalse(dialog.isShowing());

		home.findViewById(R.id.chinaTeacher).performClick();
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Mei Wang"));

		assertEquals(LearningActivity.class.getName(), startedClass(home, R.id.module_learning));
		assertEquals(MediaActivity.class.getName(), startedClass(home, R.id.module_media));
		assertEquals(EventsActivity.class.getName(), startedClass(home, R.id.module_news));
		assertEquals(ProfileActivity.class.getName(), startedClass(home, R.id.module_profile));
		home.findViewById(R.id.module_offical_website).performClick();
		// The website module's intent carries the page as its data URL, which is what is checked.
		assertEquals("http://www.school.example/", shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void parentManualFollowsLanguage() {
		HomeActivity home = login("demo", "demo");
		home.showGuide(null);
		// With no locale change the default guide is the Chinese manual; changeLocale to en
		// switches the next request to the English one.
		assertTrue(shadowOf(home).getNextStartedActivity().getDataString().endsWith("Parent_manual_CN.pdf"));
		((DEApplication) home.getApplication()).changeLocale("en");
		home.showGuide(null);
		assertTrue(shadowOf(home).getNextStartedActivity().getDataString().endsWith("Parent_manual_EN.pdf"));
	}

	@Test
	public void backTwiceWithinFiveSecondsExits() {
		HomeActivity home = login("demo", "demo");
		home.onBackPressed();
		assertFalse(home.isFinishing());
		// Six seconds on the main looper is past the five-second window, so this press counts as a
		// new first press and the one right after it is the second.
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		home.onBackPressed();
		assertFalse("the first press expired", home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void broadcastsCloseHomeOrReopenLearning() {
		HomeActivity home = login("demo", "demo");
		home.sendBroadcast(new Intent("switchTerm"));
		// Robolectric delivers broadcasts through the main looper, so it is idled before the
		// result is read.
		ShadowLooper.idleMainLooper();
		assertEquals(LearningActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.sendBroadcast(new Intent("logout"));
		ShadowLooper.idleMainLooper();
		assertTrue(home.isFinishing());
	}

	@Test
	public void serverUserGetsTeachersAnswersScoresAndUpdate() {
		// A user the stub server knows: its name comes from login, while the teachers, answers and
		// scores arrive later from background requests that post back to the main looper.
		final HomeActivity home = login("lily.chen@school.example", "lily2024");
		assertEquals("Lily Chen", text(home, R.id.name_label));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new File(home.getCacheDir(), "answers.json").exists() && new File(home.getCacheDir(), "scores.json").exists()
						&& text(home, R.id.foreign_teacher_name_label).equals("Peter Brown");
			}
		});
		assertEquals("Hua Li", text(home, R.id.china_teacher_name_label));
		assertTrue(new File(home.getCacheDir(), "teachers.json").exists());
		// The update offer is an AlertDialog shown once the server's newest version is known.
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return ShadowDialog.getLatestDialog() instanceof AlertDialog; }
		});
		String update = String.format(home.getString(R.string.findNewVersion), "9.9");
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(update));
	}

	@Test
	public void versionsCompareAsNumbers() throws Exception {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// The installed version is set to 10.0 before login; compared as text, the server's 9.9
		// would sort after it and offer an update.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "10.0";
		final HomeActivity home = login("demo", "demo");
		// Gives the version request two seconds, idling the main looper meanwhile, since the check
		// is for a dialog that must not appear.
		final long until = System.currentTimeMillis() + 2000;
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return System.currentTimeMillis() > until; }
		});
		assertNull("the server's 9.9 is older than 10.0", ShadowDialog.getLatestDialog());
		// Feeds a response straight to the home's JSON callback: 10.1 is newer than 10.0, so the
		// dialog now shows.
		home.onFetechJSONSuc(new JSONObject("{\"lastestVersion\":{\"versionNum\":\"10.1\",\"url\":\"u\"}}"), "auth/get_logo", null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
