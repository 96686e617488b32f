package com.lorvotia.android.disney.education.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorvotia.android.disney.education.AppDriver;
import com.lorvotia.android.disney.education.HomeActivity;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** J11: "more terms" lists the courses' terms, an open one becomes the session and Learning reopens on it. */
public class CoursesTest extends AppDriver {
	/**
	 * Four courses whose terms are all locked, the same for every user here.
	 */
	static final String LOCKED = "Scholars 3: Term A* Term B* Term C* Term D*\n"
			+ "Advanced Scholars 1: Term A* Term B* Term C* Term D*\n"
			+ "Advanced Scholars 2: Term A* Term B* Term C* Term D*\n"
			+ "Advanced Scholars 3: Term A* Term B* Term C* Term D*\n"
			+ "Advanced Scholars 4: Term A* Term B* Term C* Term D*\n";
	static final int[] CELLS = { R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4 };

	/** Each row's title and its cells, e.g. "Scholars 2: Term A Term B* ..." with * on locked cells. */
	static String rows(CoursesActivity courses) {
		ListView list = courses.getListView();
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			s += texts(row.findViewById(R.id.courseTitle)).trim() + ":";
			for (int id : CELLS) {
				View cell = row.findViewById(id);
				// Lock and mask always show and hide together.
				assertEquals(cell.findViewById(R.id.lock).getVisibility(), cell.findViewById(R.id.mask).getVisibility());
				s += " " + texts(cell).trim() + (cell.findViewById(R.id.lock).getVisibility() == View.VISIBLE ? "*" : "");
			}
			s += "\n";
		}
		return s;
	}

	static View cell(CoursesActivity courses, int row, int term) {
		ListView list = courses.getListView();
		// Each call builds a fresh row with no recycled view, so a click acts on a row that was
		// never on screen.
		return list.getAdapter().getView(row, null, list).findViewById(CELLS[term]);
	}

	@Test
	public void pickingAnOpenTermReopensLearningOnIt() throws Exception {
		HomeActivity home = login("lily.chen@school.example", "lily2024");
		// lily's F2B course files come from the server at start
		final File courses = new File(home.getCacheDir(), "courses");
		waitFor(() -> {
			// All five kinds of F2B file must be cached before Learning opens on that term.
			for (String f : new String[] { "Plans", "LearningObjectives", "Targets", "HomeworkActivities", "Questions" })
				if (!new File(courses, f + "_F2B.txt").exists()) return false;
			return true;
		});
		home.findViewById(R.id.module_learning).performClick();
		LearningActivity learning = (LearningActivity) next(home);
		learning.findViewById(R.id.nav_top_right_btn).performClick();
		// Peeked, not taken, so next(learning) still builds CoursesActivity from the same intent.
		Intent request = shadowOf(learning).peekNextStartedActivityForResult().intent;
		CoursesActivity choose = (CoursesActivity) next(learning);
		assertEquals("选择学期", text(choose, R.id.nav_top_title_tv));
		assertEquals("Scholars 1: Term A* Term B* Term C* Term D*\n"
				+ "Scholars 2: Term A Term B Term C* Term D*\n" + LOCKED, rows(choose));

		// a locked cell does nothing
		cell(choose, 1, 2).performClick();
		assertFalse(choose.isFinishing());

		cell(choose, 1, 1).performClick();
		assertTrue(choose.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		// Robolectric delivers no result by itself, so it is handed to Learning here as the system
		// would.
		shadowOf(learning).receiveResult(request, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		// Picking a term finishes Learning; Home then starts it again on the new term.
		assertTrue(learning.isFinishing());
		assertEquals("F2B", MetaDataCenter.sharedInstance().getCurrentTerm().id);

		// Home hears "switchTerm" and opens Learning on F2B's first lesson
		ShadowLooper.idleMainLooper();
		learning = (LearningActivity) next(home);
		assertEquals("第二级 - B学期", text(learning, R.id.nav_top_title_tv));
		NewObjectivesActivity lessons = startTab(learning, NewObjectivesActivity.class);
		View page = LearningTest.shownPage(LearningTest.lessonPager(lessons));
		assertEquals(1, LearningTest.selectedCell(lessons));
		assertTrue(texts(page).contains("\n会数到二。\n"));
		// the content host has no SCH2B.json: Song, Phonics and Activity stay dimmed once it answers
		Thread.sleep(500);
		assertEquals("spa", LearningTest.modules(LearningTest.shownPage(lessons.getViewPager())));
		// vocabulary needs no new-term data
		LearningTest.shownPage(lessons.getViewPager()).findViewById(R.id.module_vocabulary).performClick();
		assertTrue(next(lessons) instanceof VocabularyActivity);
		// lily is still at F2A: a later term's units are not open
		AssessmentActivity tests = startTab(learning, AssessmentActivity.class);
		assertEquals(tests.getString(R.string.UnitTestForbiden) + "\n", texts(AssessmentTest.page(tests)));
	}

	@Test
	public void demoHasOnlyItsTermOpen() {
		login("demo", "demo");
		CoursesActivity choose = start(CoursesActivity.class);
		assertEquals("Scholars 1: Term A* Term B* Term C* Term D*\n"
				+ "Scholars 2: Term A Term B* Term C* Term D*\n" + LOCKED, rows(choose));
		// Scholars 2 in the recycled row of the locked Scholars 1: Term A shows open
		ListView list = choose.getListView();
		// Row 0's view goes in as convertView, so the adapter must reset the recycled lock and
		// mask for an open term.
		View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.cell1).findViewById(R.id.lock).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.cell1).findViewById(R.id.mask).getVisibility());
	}
}
