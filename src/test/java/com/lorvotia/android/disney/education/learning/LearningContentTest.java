/*
 * Drives the Learning content screens through the app's real flow and checks what they show and
 * play. Every test but one first logs in as the demo user with lessons(), which waits for the
 * first lesson page's song button to become clickable. tapModule() presses a module button on the
 * shown page, and opened() waits for the resulting activity. Helpers inspect playback: playing()
 * reports the file of the most recent player, and sungRow() finds the highlighted lyric row. The
 * @Before hook gives every media clip a fixed length, so that timed idles line up with clip ends.
 */
package com.lorvotia.android.disney.education.learning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvotia.android.common.ItemsPageView;
import com.lorvotia.android.disney.education.AppDriver;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;
import com.lorvotia.android.disney.education.karaoke.KaraokeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Songs, phonics, activities and storybooks (J6-J9): zips from the content host opened on screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LearningContentTest extends AppDriver {
	/**
	 * Runs before each test, because the clip-end timings below, such as idle(6500) against a 6000
	 * ms clip, depend on this length.
	 */
	@Before
	public void media() {
		// a device knows each clip's length: here every mp3 lasts six seconds
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(6000, 0));
	}

	/** Demo login, then Learning's first tab with the new-term data loaded (lesson 1 shown). */
	private static NewObjectivesActivity lessons() {
		// Fixed demo credentials, so the lesson data and song zips come from the demo term SCH2A.
		login("demo", "demo");
		NewObjectivesActivity lessons = start(NewObjectivesActivity.class);
		// The page may exist before its data arrives, so the wait also requires the song button to
		// be clickable, which only happens once the new-term data is applied.
		waitFor(() -> shownPage(lessons.getViewPager()) != null
				&& shownPage(lessons.getViewPager()).findViewById(R.id.module_song).isClickable());
		return lessons;
	}

	/**
	 * Asserts the button is enabled before clicking, so that a disabled module fails here rather
	 * than as a missing activity later.
	 */
	private static void tapModule(NewObjectivesActivity lessons, int id) {
		View button = shownPage(lessons.getViewPager()).findViewById(id);
		assertTrue("enabled", button.isClickable());
		button.performClick();
	}

	/** The activity the screen opens once its background work ends. */
	private static Activity opened(Activity from) {
		// The target activity is started only after its zip is fetched and unpacked in the
		// background, so this polls instead of checking once.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from);
	}

	/** The file name the last player plays, or null when it is not playing. */
	private String playing() throws Exception {
		// Only the newest player matters, because earlier ones are expected to be stopped and
		// released when a new clip starts.
		ShadowMediaPlayer last = players.get(players.size() - 1);
		// Robolectric's DataSource keeps the path in a private field, so it is read by reflection;
		// only the file name is returned to keep assertions independent of the cache path.
		Field path = DataSource.class.getDeclaredField("dataSource");
		path.setAccessible(true);
		return last.isReallyPlaying() ? new File((String) path.get(last.getDataSource())).getName() : null;
	}

	/**
	 * Scans only the laid-out children, so the child index is shifted by getFirstVisiblePosition()
	 * to give an adapter position; -1 means no row has the matching colour yet.
	 */
	private static int sungRow(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.lyricsTV)).getCurrentTextColor() == 0xFFE65100)
				return list.getFirstVisiblePosition() + i;
		return -1;
	}

	/**
	 * Sends just a down at (x0,y0) and an up at (x1,y1) 100 ms later with no move events, so a
	 * seek bar jumps straight from one end to the other.
	 */
	private static void touch(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
		// Lets work posted by the touch handlers, such as page changes or activity starts, run
		// before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void songPlaysWithLyricsAndIsCached() throws Exception {
		NewObjectivesActivity lessons = lessons();
		tapModule(lessons, R.id.module_song);
		KaraokeActivity song = (KaraokeActivity) opened(lessons);
		assertEquals("你好歌", text(song, R.id.nav_top_title_tv));
		ListView list = (ListView) song.findViewById(R.id.lyrics_list);
		ShadowLooper.idleMainLooper();
		assertEquals("Hello, hello\nHow are you\nI am fine, thank you\n", texts(list));
		assertEquals("hello_song.mp3", playing());
		// Right after start no line is highlighted; after 600 ms the first line is, and 2000 ms
		// later the second.
		assertEquals(-1, sungRow(list));
		idle(600);
		assertEquals(0, sungRow(list));
		idle(2000);
		assertEquals(1, sungRow(list));

		// the versioned zip is kept: a second open does not download it again
		File zip = new File(song.getCacheDir(), "new_courses/SCH2A/songs/V1_hello_song.zip");
		// Stamps the cached zip with an old time, so that a re-download would change lastModified
		// and fail the check on the next open.
		assertTrue(zip.setLastModified(1000));
		tapModule(lessons, R.id.module_song);
		assertTrue(opened(lessons) instanceof KaraokeActivity);
		assertEquals(1000, zip.lastModified());

		// lesson 2 has two songs: the chooser comes first (lesson 3 gets them too, the other way round)
		JSONArray lessonsData = MetaDataCenter.sharedInstance().getCurrentTerm().newTermJSON.getJSONArray("lessons");
		JSONArray songs = lessonsData.getJSONObject(1).getJSONArray("songs");
		// Gives lesson 3 the same two songs as lesson 2 in reverse order, so the two choosers can
		// be told apart by their item order.
		lessonsData.getJSONObject(2).put("songs", new JSONArray().put(songs.get(1)).put(songs.get(0)));
		((ViewGroup) lessons.findViewById(R.id.termsContainer)).getChildAt(1).performClick();
		// Cell index 1 is lesson 2; the idle lets the pager settle on that page before the module
		// is tapped.
		idle(1000);
		tapModule(lessons, R.id.module_song);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item order follows lesson 2's songs array, so clicking item 1 opens its second song.
		assertArrayEquals(new String[] { "颜色歌", "再见歌" }, shadowOf(chooser).getItems());
		shadowOf(chooser).clickOnItem(1);
		song = (KaraokeActivity) opened(lessons);
		assertEquals("再见歌", text(song, R.id.nav_top_title_tv));
		ShadowLooper.idleMainLooper();
		assertEquals("Goodbye, goodbye\nSee you soon\n", texts(song.findViewById(R.id.lyrics_list)));
		// the chooser shows the songs of the page it is opened on
		((ViewGroup) lessons.findViewById(R.id.termsContainer)).getChildAt(2).performClick();
		idle(1000);
		tapModule(lessons, R.id.module_song);
		// The same two titles come out reversed here, which proves the list is taken from the page
		// shown and not from a remembered lesson.
		assertArrayEquals(new String[] { "再见歌", "颜色歌" }, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems());
	}

	@Test
	public void phonicsRowsInNumericOrderPlayOneClipAtATime() throws Exception {
		NewObjectivesActivity lessons = lessons();
		tapModule(lessons, R.id.module_phonics);
		PhonicsActivity phonics = (PhonicsActivity) opened(lessons);
		ShadowLooper.idleMainLooper();
		ListView list = phonics.getListView();
		assertEquals(3, list.getChildCount());
		// Rows are expected in numeric order s_1, s_9, s_10; plain string order would place s_10
		// before s_9.
		String[][] rows = { { "s_1.mp3", "s_1_b.mp3" }, { "s_9.mp3" }, { "s_10.mp3" } };
		for (int i = 0; i < rows.length; i++) {
			LinearLayout buttons = (LinearLayout) list.getChildAt(i).findViewById(R.id.btnsPanel);
			List<String> names = new ArrayList<String>();
			for (int j = 0; j < buttons.getChildCount(); j++) names.add((String) buttons.getChildAt(j).getTag());
			// Button order inside a row is not part of the check, so the tags are sorted before
			// they are compared.
			Collections.sort(names);
			assertEquals(Arrays.asList(rows[i]), names);
		}

		LinearLayout buttons = (LinearLayout) list.getChildAt(0).findViewById(R.id.btnsPanel);
		View first = buttons.getChildAt(0), second = buttons.getChildAt(1);
		first.performClick();
		// The icon steps audio_1, audio_2, audio_3 every 300 ms while the clip plays.
		waitFor(() -> drawnFrom(first) == R.drawable.audio_1);
		assertEquals(first.getTag(), playing());
		idle(300);
		assertEquals(R.drawable.audio_2, drawnFrom(first));
		idle(300);
		assertEquals(R.drawable.audio_3, drawnFrom(first));

		second.performClick();
		waitFor(() -> drawnFrom(second) == R.drawable.audio_1);
		assertEquals(second.getTag(), playing());
		// Starting the second clip must end the first player, so two clips never sound at once.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // stopped and released
		idle(600);
		// After 600 ms the first button's icon rests on audio_3 instead of animating further.
		assertEquals(R.drawable.audio_3, drawnFrom(first));

		// the first tapped while a tap on the second is still being prepared: only the first plays
		tapThenWhilePreparing(second, () -> {
			first.performClick();
			waitFor(() -> first.getTag().equals(playing()));
		});
		assertEquals(first.getTag(), playing());
	}

	@Test
	public void activityPagesPlayAndShowTipsAndMuteOnLeaving() throws Exception {
		NewObjectivesActivity lessons = lessons();
		tapModule(lessons, R.id.module_activity);
		waitFor(() -> shadowOf(lessons).peekNextStartedActivity() != null);
		// Built through a controller instead of start() so the test can call pause() on the same
		// instance later.
		ActivityController<ActivitiesActivity> c = Robolectric.buildActivity(ActivitiesActivity.class,
				shadowOf(lessons).getNextStartedActivity()).setup();
		ActivitiesActivity acts = c.get();
		ViewPager vp = (ViewPager) acts.findViewById(R.id.viewPager);
		// The title adds the shown page and the page count, here 1 of 2.
		assertEquals(acts.getString(R.string.Activity) + " (1/2)", text(acts, R.id.nav_top_title_tv));
		ItemsPageView page = (ItemsPageView) ((ViewGroup) shownPage(vp)).getChildAt(0);
		assertEquals("page1.png", page.bgFileName);
		View audio = page.getChildAt(0), tip = page.getChildAt(1);
		assertEquals(R.drawable.audio_3, drawnFrom(audio));
		assertEquals(R.drawable.tip_icon, drawnFrom(tip));

		audio.performClick();
		assertEquals("hello.mp3", playing());
		assertEquals(R.drawable.audio_1, drawnFrom(audio));
		// 6500 ms is past the 6000 ms clip, so hello.mp3 has finished and the page has moved on to
		// hi.mp3.
		idle(6500);
		assertEquals("hi.mp3", playing());
		tip.performClick();
		assertTrue(page.findViewById(R.id.tip).isShown());
		assertEquals("Point to the red ball and say: red.", text(acts, R.id.tip));

		// Passing false skips the smooth scroll, so one looper idle is enough to complete the page
		// change.
		vp.setCurrentItem(1, false);
		ShadowLooper.idleMainLooper();
		assertEquals(acts.getString(R.string.Activity) + " (2/2)", text(acts, R.id.nav_top_title_tv));
		// Leaving a page stops its audio, returns its icon to audio_3 and hides an open tip.
		assertNull(playing());
		assertEquals(R.drawable.audio_3, drawnFrom(audio));
		assertFalse(page.findViewById(R.id.tip).isShown());

		ItemsPageView page2 = (ItemsPageView) ((ViewGroup) shownPage(vp)).getChildAt(0);
		page2.getChildAt(0).performClick();
		assertEquals("hi.mp3", playing());
		// Pausing the activity also silences the clip started on the second page.
		c.pause();
		ShadowLooper.idleMainLooper();
		assertNull(playing());

		// a folder without its meta.json opens with no pages
		File empty = new File(acts.getCacheDir(), "temp/empty");
		empty.mkdirs();
		// The folder exists but is empty, which checks that a missing meta.json gives an adapter
		// with zero pages instead of a crash.
		acts = start(ActivitiesActivity.class, new Intent().putExtra("dataFolderPath", empty.getAbsolutePath()));
		assertEquals(0, ((ViewPager) acts.findViewById(R.id.viewPager)).getAdapter().getCount());
	}

	@Test
	public void storybookOpensWithPagesSeekBarAndFullScreenAudio() throws Exception {
		// Only the return value is ignored; the call is needed for its side effect of loading the
		// term data.
		lessons(); // the storybooks come with the term's new data, which the first tab loads
		StorybooksActivity books = start(StorybooksActivity.class);
		ViewPager vp = (ViewPager) books.findViewById(R.id.viewPager);
		assertEquals(2, vp.getAdapter().getCount());
		ImageView cover = (ImageView) shownPage(vp).findViewById(R.id.storybook_cover);
		waitFor(() -> cover.getDrawable() != null);
		Bitmap thumb = ((BitmapDrawable) cover.getDrawable()).getBitmap();
		assertEquals(60, thumb.getWidth()); // 120x160 read at half size
		// Pixel (0,0) is clear and (30,40), the centre of the 60x80 thumbnail, is opaque.
		assertEquals(0, Color.alpha(thumb.getPixel(0, 0))); // rounded corner
		assertEquals(255, Color.alpha(thumb.getPixel(30, 40)));

		cover.performClick();
		StoryBookActivity book = (StoryBookActivity) opened(books);
		assertEquals("红气球", text(book, R.id.nav_top_title_tv));
		assertEquals("1 / 2", text(book, R.id.pagerIndex));
		View curl = book.findViewById(R.id.curl);
		SeekBar seek = (SeekBar) book.findViewById(R.id.seekBar);
		// Dragging from the far left to the far right of the bar selects the last page, and the
		// page index and curl view follow it.
		touch(seek, 1, 5, seek.getWidth() - 1, 5);
		assertEquals("2 / 2", text(book, R.id.pagerIndex));
		assertEquals(1, ((fi.harism.curl.CurlView) curl).getCurrentIndex());
		touch(seek, seek.getWidth() - 1, 5, 1, 5);
		assertEquals("1 / 2", text(book, R.id.pagerIndex));
		assertEquals(0, ((fi.harism.curl.CurlView) curl).getCurrentIndex());

		// the page's second audio button sits at the image centre
		float x = curl.getWidth() / 2f, y = curl.getHeight() / 2f;
		touch(curl, x, y, x, y);
		// The tap starts an activity before the clip plays, so the test waits for it and then
		// idles before checking playback.
		opened(book);
		ShadowLooper.idleMainLooper();
		assertEquals("p1_b.mp3", playing());
		// off the buttons: the page opens full screen and plays nothing
		int made = players.size();
		touch(curl, 2, 2, 2, 2);
		FullScreenStoryBookPageActivity full = (FullScreenStoryBookPageActivity) opened(book);
		ShadowLooper.idleMainLooper();
		assertEquals(made, players.size());
		assertEquals("p1.png", ((ItemsPageView) full.findViewById(R.id.itemspageview)).bgFileName);

		// a book whose meta.json lists no pages opens and leaves without a page
		File empty = new File(book.getCacheDir(), "temp/emptybook");
		empty.mkdirs();
		FileOutputStream meta = new FileOutputStream(new File(empty, "meta.json"));
		meta.write("[]".getBytes());
		meta.close();
		// Nothing is asserted: the test passes if setup and pause both finish without throwing on
		// a book with zero pages.
		Robolectric.buildActivity(StoryBookActivity.class, new Intent().putExtra("path", empty.getPath())).setup().pause();
	}

	@Test
	public void storybooksOfATermWithoutContentShowNoPages() {
		// tom's term F2B has no content listing on the content host
		LearningActivity learning = LearningTest.learning("tom.zhang@school.example", "tom2024");
		StorybooksActivity books = startTab(learning, StorybooksActivity.class);
		ShadowLooper.idleMainLooper();
		assertEquals(0, ((ViewPager) books.findViewById(R.id.viewPager)).getAdapter().getCount());
		// the app goes on: the lessons tab shows tom's lesson 12
		assertEquals(11, LearningTest.lessonPager(startTab(learning, NewObjectivesActivity.class)).getCurrentItem());
	}

	@Test
	public void failedDownloadOrBadZipToastsAndOpensNothing() throws Exception {
		NewObjectivesActivity lessons = lessons();
		// the server lacks the zip the lesson names
		MetaDataCenter.sharedInstance().getCurrentTerm().newTermJSON.getJSONArray("lessons").getJSONObject(0)
				.getJSONArray("songs").getJSONObject(0).put("zip", "missing.zip");
		tapModule(lessons, R.id.module_song);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(lessons.getString(R.string.networkError), ShadowToast.getTextOfLatestToast());
		// The loading view must be removed on failure as well as on success.
		assertNull("loading view gone", lessons.findViewById(R.id.message));
		assertNull(shadowOf(lessons).getNextStartedActivity());
		// A failed download must leave no file at the cache path, or a later open would treat it
		// as cached.
		assertFalse(new File(lessons.getCacheDir(), "new_courses/SCH2A/songs/V1_missing.zip").exists());

		// a cached zip that is not a zip
		ShadowToast.reset();
		// Placing a file at the phonics cache path makes the app skip the download and go straight
		// to unzipping it.
		File bad = new File(lessons.getCacheDir(), "new_courses/SCH2A/phonics/V1_L01.zip");
		bad.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(bad);
		out.write("not a zip".getBytes());
		out.close();
		tapModule(lessons, R.id.module_phonics);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(lessons.getString(R.string.networkError), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(lessons).getNextStartedActivity());

		// a cached zip whose entry is damaged fails to unzip each time, not only the first
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bad));
		zip.putNextEntry(new ZipEntry("s_8.mp3"));
		zip.write("a short clip".getBytes());
		zip.close();
		RandomAccessFile damaged = new RandomAccessFile(bad, "rw");
		damaged.seek(30 + "s_8.mp3".length()); // the entry's deflated data: a block of no known type
		damaged.write(7);
		damaged.close();
		// Two rounds show that a failed unzip is not recorded as success, so the second open fails
		// the same way.
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			tapModule(lessons, R.id.module_phonics);
			waitFor(() -> ShadowToast.getLatestToast() != null);
			assertEquals(lessons.getString(R.string.networkError), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(lessons).getNextStartedActivity());
		}
	}
}
