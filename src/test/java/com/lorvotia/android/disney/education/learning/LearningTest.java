package com.lorvotia.android.disney.education.learning;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvotia.android.common.SecurityUtil;
import com.lorvotia.android.disney.education.AppDriver;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.HomeActivity;
import com.lorvotia.android.disney.education.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J4 lesson objectives, J5 vocabulary, J12 the lesson words and homework screens. */
public class LearningTest extends AppDriver {
	@Before
	public void media() {
		// a device knows each clip's length: here one second
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * The term summary, prefixed to every lesson's objectives below.
	 */
	static final String TERM = "本学期孩子们学习打招呼、表达感受，并认识颜色和形状。";

	/** Learning opened from Home. */
	static LearningActivity learning(String user, String password) {
		HomeActivity home = login(user, password);
		home.findViewById(R.id.module_learning).performClick();
		return (LearningActivity) next(home);
	}

	/** The lesson pager after its first jump to the current lesson. */
	static ViewPager lessonPager(GeneralLearningActivity a) {
		ShadowLooper.idleMainLooper(300, MILLISECONDS);
		return a.getViewPager();
	}

	/** The number of the selected cell of the lesson strip, 0 if none. */
	static int selectedCell(GeneralLearningActivity a) {
		ViewGroup cells = (ViewGroup) a.findViewById(R.id.termsContainer);
		// The strip always has 12 cells, one per lesson.
		assertEquals(12, cells.getChildCount());
		int selected = 0;
		for (int i = 0; i < 12; i++)
			if (cells.getChildAt(i).isSelected()) {
				// At most one cell may be selected.
				assertEquals("one selected", 0, selected);
				selected = i + 1;
			}
		return selected;
	}

	static void tapCell(GeneralLearningActivity a, int number) {
		((ViewGroup) a.findViewById(R.id.termsContainer)).getChildAt(number - 1).performClick();
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
	}

	/** "SPA" for song, phonics, activity: capital when enabled, small when dimmed. */
	static String modules(View page) {
		String s = "";
		int[] ids = { R.id.module_song, R.id.module_phonics, R.id.module_activity };
		for (int i = 0; i < 3; i++) {
			View b = page.findViewById(ids[i]);
			// Enabled modules are fully opaque and dimmed ones are at half alpha, compared
			// exactly.
			assertEquals(b.isClickable() ? 1f : 0.5f, b.getAlpha(), 0f);
			s += b.isClickable() ? "SPA".charAt(i) : "spa".charAt(i);
		}
		return s;
	}

	@Test
	public void objectivesFollowTheStripAndNewTermData() {
		LearningActivity learning = learning("lily.chen@school.example", "lily2024");
		assertEquals("第二级 - A学期", text(learning, R.id.nav_top_title_tv));
		final NewObjectivesActivity lessons = startTab(learning, NewObjectivesActivity.class);
		final ViewPager vp = lessonPager(lessons);

		// lily is at F2A-2-8: lesson 8
		assertEquals(7, vp.getCurrentItem());
		assertEquals(8, selectedCell(lessons));
		assertEquals(TERM + "\n会说出黄色和一种黄色的水果。", ((TextView) shownPage(vp).findViewById(R.id.objectives)).getText().toString());
		assertEquals("spa", modules(shownPage(vp)));

		// cells move the pager, the pager moves the cells
		tapCell(lessons, 1);
		assertEquals(0, vp.getCurrentItem());
		// Pager index 2 selects cell 3: cells are numbered from 1 and pager items from 0.
		vp.setCurrentItem(2);
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		assertEquals(3, selectedCell(lessons));
		tapCell(lessons, 2);
		assertEquals(2, selectedCell(lessons));

		// SCH2A.json fetched: L01 all, L02 songs only, L03 activities only, L08 nothing
		waitFor(() -> modules(shownPage(vp)).equals("Spa"));
		assertTrue(new File(lessons.getCacheDir(), "new_courses/SCH2A/SCH2A.json").exists());
		tapCell(lessons, 1);
		assertEquals("SPA", modules(shownPage(vp)));
		tapCell(lessons, 3);
		assertEquals("spA", modules(shownPage(vp)));
		tapCell(lessons, 8);
		assertEquals("spa", modules(shownPage(vp)));

		// the objectives dialog of the page shown
		tapCell(lessons, 2);
		shownPage(vp).findViewById(R.id.objectives).performClick();
		// The dialog repeats the page's text: the summary, a newline, then the lesson's
		// objectives.
		assertEquals(TERM + "\n会问别人好不好，并回答：great、okay、fine。",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		shownPage(vp).findViewById(R.id.module_vocabulary).performClick();
		VocabularyActivity words = (VocabularyActivity) next(lessons);
		ShadowLooper.idleMainLooper();
		assertEquals("great\n非常好\nokay\n好的\nfine\n好\n", texts(words.findViewById(R.id.listView)));
	}

	/** Taps a word: it plays (a server user's mp3 first downloaded to the cache) with the pause icon;
	 *  a second tap stops it. */
	private File tapPlaysAndStops(View cell, String mp3) {
		final ImageView icon = (ImageView) cell.findViewById(R.id.playimg);
		assertEquals(R.drawable.play_btn, drawnFrom(icon));
		cell.performClick();
		waitFor(() -> drawnFrom(icon) == R.drawable.pause_btn);
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertTrue(player.isReallyPlaying());
		File cached = null;
		if (mp3 != null) {
			cached = new File(((DEApplication) cell.getContext().getApplicationContext()).resCacheFolder(),
					SecurityUtil.md5("http://content.example:7081/content/words/" + mp3) + ".mp3");
			assertEquals(DataSource.toDataSource(cached.getPath()), player.getDataSource());
			// Equal to the server file's length, so the whole file was downloaded.
			assertEquals(new File("stubs/server/data/content/words/" + mp3).length(), cached.length());
		}
		cell.performClick();
		assertEquals(R.drawable.play_btn, drawnFrom(icon));
		// The second tap both stops and releases the player.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		return cached;
	}

	@Test
	public void vocabularyPlaysWordsTwoPerRow() {
		login("lily.chen@school.example", "lily2024");
		ActivityController<VocabularyActivity> c = Robolectric.buildActivity(VocabularyActivity.class,
				new Intent().putExtra("lessonIndex", 1)).setup();
		VocabularyActivity words = c.get();
		assertEquals("词汇", text(words, R.id.nav_top_title_tv));
		ListView list = (ListView) words.findViewById(R.id.listView);
		ShadowLooper.idleMainLooper();
		// three words: the second row's right cell stays empty
		assertEquals(2, list.getChildCount());
		// Three words fill two rows, so the right cell of the second row is hidden.
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.word2_btn).findViewById(R.id.wordTitle).getVisibility());
		File cached = tapPlaysAndStops(list.getChildAt(1).findViewById(R.id.word1_btn), "fine.mp3");
		// a cached word plays without a new download
		assertTrue(cached.setLastModified(1000));
		tapPlaysAndStops(list.getChildAt(1).findViewById(R.id.word1_btn), "fine.mp3");
		assertEquals(1000, cached.lastModified());
		// a word still downloading when the screen is left does not play afterwards
		int made = players.size();
		list.getChildAt(0).findViewById(R.id.word1_btn).performClick();
		c.pause();
		// The player made for that tap ends released, without having played.
		waitFor(() -> players.size() > made && players.get(made).getState() == ShadowMediaPlayer.State.END);

		// the demo plays its bundled words
		login("demo", "demo");
		words = start(VocabularyActivity.class);
		list = (ListView) words.findViewById(R.id.listView);
		ShadowLooper.idleMainLooper();
		assertEquals("hi\n嗨\nhello\n你好\n", texts(list.getChildAt(0)));
		assertEquals(4, list.getAdapter().getCount());
		// The demo's words are bundled, so there is no cache file to check.
		tapPlaysAndStops(list.getChildAt(0).findViewById(R.id.word2_btn), null);
		// a word tapped while another is still being prepared: only it plays
		View hello = list.getChildAt(0).findViewById(R.id.word2_btn);
		tapThenWhilePreparing(list.getChildAt(0).findViewById(R.id.word1_btn), () -> {
			hello.performClick();
			waitFor(() -> drawnFrom(hello.findViewById(R.id.playimg)) == R.drawable.pause_btn);
		});
		assertTrue(players.get(players.size() - 1).isReallyPlaying());
	}

	@Test
	public void lessonWordsAndHomeworkScreens() {
		login("lily.chen@school.example", "lily2024");
		final ObjectivesActivity objectives = start(ObjectivesActivity.class);
		ViewPager vp = lessonPager(objectives);
		assertEquals(8, selectedCell(objectives));
		View page = shownPage(vp);
		// This screen puts a blank line between the term summary and the lesson's objectives.
		assertEquals(TERM + "\n\n会说出黄色和一种黄色的水果。", ((TextView) page.findViewById(R.id.objectives)).getText().toString());
		ListView list = (ListView) page.findViewById(R.id.listView);
		assertEquals("yellow\n黄色\nbanana\n香蕉\n", texts(list));

		tapPlaysAndStops(list.getChildAt(0).findViewById(R.id.word2_btn), "banana.mp3");

		// a word still being prepared when the page is swiped does not play afterwards
		tapThenWhilePreparing(list.getChildAt(0).findViewById(R.id.word2_btn), () -> tapCell(objectives, 2));
		assertEquals(2, selectedCell(objectives));
		assertEquals("great\n非常好\nokay\n好的\nfine\n好\n", texts(shownPage(vp).findViewById(R.id.listView)));

		HomeworkActivity homework = start(HomeworkActivity.class);
		vp = lessonPager(homework);
		assertEquals(8, selectedCell(homework));
		assertEquals("听单词并跟读：黄色、香蕉。\n回家说给家人听。\n", texts(shownPage(vp)));
		tapCell(homework, 1);
		assertEquals("听单词并跟读：嗨、你好。\n回家说给家人听。\n", texts(shownPage(vp)));
	}
}
