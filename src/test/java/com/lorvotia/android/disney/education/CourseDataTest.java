package com.lorvotia.android.disney.education;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvotia.android.common.Util;
import com.lorvotia.android.disney.education.login.LoginActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class CourseDataTest extends AppDriver {

	private static final File SERVER_COURSES = new File("stubs/server/data/courses");

	/** A class loader of its own (no other test instruments that package), so that MetaDataCenter is
	 *  built only where the app's start builds it, as in a new process. */
	@Test
	@Config(instrumentedPackages = "new.process")
	public void startReadiesCourseDataForTheFirstTap() {
		// Starting the login screen alone is enough: the app's start fills the cache without any
		// login.
		final File courses = new File(start(LoginActivity.class).getCacheDir(), "courses");
		waitFor(new Callable<Boolean>() { // nothing typed: the bundled files, then the server's demo users
			public Boolean call() { return new File(courses, "demo_users.json").exists(); }
		});
		assertTrue(new File(courses, "LearningObjectives_F2A.txt").exists());
		assertTrue(new File(courses, "Questions_F2A.txt").exists());
		// The demo users are read in after their file appears, so the lookup is waited for as
		// well.
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return MetaDataCenter.sharedInstance().demoUserWithName("f2demo") != null; }
		});
		HomeActivity home = login("f2demo", "2222");
		assertEquals("f2demo", DEDemoUser.associatedDemoUser().userName);
		assertTrue(((DEApplication) home.getApplication()).isDemoUser());
		Term term = MetaDataCenter.sharedInstance().getCurrentTerm();
		assertEquals("F2A", term.id);
		assertEquals(1, term.curLessonNo);
	}

	@Test
	public void newerServerFilesAreDownloadedAndOthersKept() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		final File courses = new File(app.getCacheDir(), "courses");
		final SharedPreferences prefs = app.getSharedPreferences("MyPreferences", 0);
		waitFor(new Callable<Boolean>() { // all fetched, the F2B files too, which are not bundled
			// One preference per server file, keyed by file name, holds that file's time; equal
			// counts mean every file was fetched.
			public Boolean call() { return prefs.getAll().size() == SERVER_COURSES.list().length; }
		});
		assertTrue(new File(courses, "Plans_F2B.txt").exists());
		// the next start: one copy older than the server's, one as new as it
		Util.writeStrToFile("old", new File(courses, "Plans_F2A.txt"));
		Util.writeStrToFile("kept", new File(courses, "Targets_F2A.txt"));
		// A time older than the server's makes the next start download the file again; the second
		// time counts as no older, so its copy stays.
		prefs.edit().putString("Plans_F2A.txt", "2000-01-01 00:00:00").putString("Targets_F2A.txt", "2024-02-20 10:00:00").commit();
		// A fresh MetaDataCenter runs the start's check again, as a new process would.
		startProcess();
		waitFor(new Callable<Boolean>() { // the time is kept once the new copy is in place
			public Boolean call() { return !prefs.getString("Plans_F2A.txt", "").startsWith("2000"); }
		});
		assertEquals(Util.readStringFromFile(new File(SERVER_COURSES, "Plans_F2A.txt")), Util.readStringFromFile(new File(courses, "Plans_F2A.txt")));
		assertEquals("kept", Util.readStringFromFile(new File(courses, "Targets_F2A.txt")));
	}
}
