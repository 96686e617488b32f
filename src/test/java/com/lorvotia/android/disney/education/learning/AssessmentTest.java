package com.lorvotia.android.disney.education.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.lorvotia.android.common.SecurityUtil;
import com.lorvotia.android.disney.education.AppDriver;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;
import com.lorvotia.android.disney.education.Term;

import java.io.File;

import org.junit.Test;

/** J10: a unit's questions with my answers (answers.json, scores.json fetched at an earlier login). */
public class AssessmentTest extends AppDriver {
	static final String IMAGES = "http://content.example:7081/content/images/";

	/** Assessments of a user who logged in before, so the answers and scores are in the cache. */
	static AssessmentActivity assessments(String user, String password) {
		final File cache = login(user, password).getCacheDir();
		// The assessments show the cached answers and scores, so both must be there before the tab
		// starts.
		waitFor(() -> new File(cache, "answers.json").exists() && new File(cache, "scores.json").exists());
		// Assessments run as a tab of Learning, as they do in the app.
		return startTab(LearningTest.learning(user, password), AssessmentActivity.class);
	}

	static View page(AssessmentActivity a) {
		return LearningTest.shownPage((ViewPager) a.findViewById(R.id.viewPager));
	}

	/** The page's texts, its mark ("check", "wrong" or "-" when hidden) and whether previous/next are enabled. */
	static String shown(AssessmentActivity a) {
		View page = page(a);
		ImageView mark = (ImageView) page.findViewById(R.id.myQAnswerResult);
		// A visible mark is named by the resource its drawable came from, e.g. "check" for a right
		// answer.
		String m = mark.getVisibility() != View.VISIBLE ? "-"
				: a.getResources().getResourceEntryName(shadowOf(mark.getDrawable()).getCreatedFromResId());
		return texts(page) + m + " " + page.findViewById(R.id.previousBtn).isEnabled() + "/" + page.findViewById(R.id.nextBtn).isEnabled();
	}

	static void tap(AssessmentActivity a, int id) {
		page(a).findViewById(id).performClick();
	}

	@Test
	public void unitQuestionsWithMyAnswers() {
		final AssessmentActivity a = assessments("lily.chen@school.example", "lily2024");
		assertTrue(a.findViewById(R.id.unit1Btn).isSelected());
		assertEquals("单元成绩： 75%\n1.How are you? Look and choose. A. I'm great. B. I'm okay.\n我的答案： A\n正确答案： A\n"
				+ "上一个\n下一个\ncheck false/true", shown(a));
		// the question's image is downloaded to the cache and shown
		final ImageView image = (ImageView) page(a).findViewById(R.id.qImage);
		waitFor(() -> image.getDrawable() != null);
		// The cache names each file by the MD5 of its full URL.
		File cached = new File(((DEApplication) a.getApplication()).resCacheFolder(), SecurityUtil.md5(IMAGES + "happy_face.png"));
		// The same length as the server's file shows it was written whole.
		assertEquals(new File("stubs/server/data/content/images/happy_face.png").length(), cached.length());

		tap(a, R.id.nextBtn);
		assertTrue(shown(a).startsWith("单元成绩： 75%\n2.How are you? Look and choose. A. I'm great. B. I'm okay.\n我的答案： A\n正确答案： B\n"));
		// From the second page on, previous is enabled too.
		assertTrue(shown(a).endsWith("wrong true/true"));
		tap(a, R.id.nextBtn);
		tap(a, R.id.nextBtn);
		// an open question: its score, no mark, no true answer; the last page
		assertEquals("单元成绩： 75%\n4.Say hello to your teacher and tell your name.\n得分： 3\n上一个\n下一个\n- true/false", shown(a));
		tap(a, R.id.previousBtn);
		assertTrue(shown(a).startsWith("单元成绩： 75%\n3."));

		// lily is at lesson 8: unit 2 comes at lesson 12
		a.onChangeUnit(a.findViewById(R.id.unit2Btn));
		assertTrue(a.findViewById(R.id.unit2Btn).isSelected());
		assertFalse(a.findViewById(R.id.unit1Btn).isSelected());
		// A unit the user has not yet reached shows only the notice, with no questions.
		assertEquals(a.getString(R.string.UnitTestForbiden) + "\n", texts(page(a)));
	}

	@Test
	public void secondUnitOfAUserWhoReachedIt() {
		// tom is at F2B-2-12
		AssessmentActivity a = assessments("tom.zhang@school.example", "tom2024");
		// the content host lacks the questions' images: the pages show without them
		for (Term.UnitTest.Question q : MetaDataCenter.sharedInstance().getCurrentTerm().unitTest2.qs)
			q.imagePath = IMAGES + "missing.png";
		a.findViewById(R.id.unit2Btn).performClick();
		waitFor(() -> a.findViewById(R.id.message) == null);
		assertTrue(shown(a).startsWith("单元成绩： 70%\n1.Who is she? A. mum B. dad\n我的答案： A\n正确答案： A\n"));
	}

	@Test
	public void demoSeesAllAnswersRight() {
		AssessmentActivity a = startTab(LearningTest.learning("demo", "demo"), AssessmentActivity.class);
		for (int i = 1; i <= 3; i++) {
			assertTrue(shown(a).startsWith("单元成绩： 100%\n" + i + "."));
			// Previous is disabled on the first page only.
			assertTrue(shown(a).endsWith("check " + (i > 1) + "/true"));
			String mine = texts(page(a).findViewById(R.id.myQAnswer));
			assertEquals(mine.replace("我的答案：", "正确答案："), texts(page(a).findViewById(R.id.trueAnswer)));
			// the image is the bundled one, nothing is downloaded
			assertNotNull(((ImageView) page(a).findViewById(R.id.qImage)).getDrawable());
			tap(a, R.id.nextBtn);
		}
		// An empty cache folder lists as "[]".
		assertEquals("[]", java.util.Arrays.toString(((DEApplication) a.getApplication()).resCacheFolder().list()));

		// the demo's unit 2 is unit 1 to the last page, even with more questions of its own
		Term t = MetaDataCenter.sharedInstance().getCurrentTerm();
		// Unit 2 now has one question more than unit 1, yet its pager still ends at unit 1's last
		// question.
		t.unitTest2.qs.add(t.unitTest2.qs.get(0));
		a.findViewById(R.id.unit2Btn).performClick();
		ViewPager vp = (ViewPager) a.findViewById(R.id.viewPager);
		vp.setCurrentItem(vp.getAdapter().getCount() - 1);
		assertTrue(shown(a).startsWith("单元成绩： 100%\n" + t.unitTest1.qs.size() + "."));
	}
}
