/*
 * Robolectric tests of the Media module's Audio tab, for the demo log-in and for a server log-in.
 * Each test reaches the tab through audio(), then reads its waterfall: waterfall_container holds
 * one column per child, and cell(column, index) picks an audio cell whose tag is the item's JSON.
 * tapPlaysAndStops checks a cell's play and pause icons, cacheFile names the file where a played
 * audio is stored, and columns or waitForColumns compare the cell counts as a string such as "10
 * 10 10".
 */
package com.lorvotia.android.disney.education.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorvotia.android.common.SecurityUtil;
import com.lorvotia.android.disney.education.AppDriver;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.HomeActivity;
import com.lorvotia.android.disney.education.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class AudioTest extends AppDriver {

	/** Every audio file plays for a second, as a device would report it. */
	@Before
	public void playableAudio() {
		// MediaInfo(1000, 0) gives every data source a 1000 ms duration and no preparation delay,
		// and the provider answers for any source, including downloaded cache files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void demoShowsBundledTitlesAndPlaysThem() {
		AudioActivity audio = audio(login("demo", "demo"));
		idle(1000);
		// Three columns of ten cells each, 30 cells in all.
		assertEquals("10 10 10", columns(audio));
		tapPlaysAndStops(cell(audio, 0, 0));

		// left while a tapped audio is still being prepared: it does not play afterwards
		tapThenWhilePreparing(cell(audio, 0, 1), () -> ShadowInstrumentation.getInstrumentation().callActivityOnPause(audio));
	}

	@Test
	public void serverPagesDownloadsAndPlays() throws Exception {
		AudioActivity audio = audio(login("lily.chen@school.example", "lily2024"));
		waitForColumns(audio, "10 10 10");
		assertEquals("Hello song 1", texts(cell(audio, 0, 0)).trim());
		ViewGroup waterfall = (ViewGroup) audio.findViewById(R.id.waterfall_scroll);
		// The offset equals the content's full height, so the view sits at its end before the drag
		// starts.
		waterfall.scrollTo(0, waterfall.getChildAt(0).getHeight()); // then a drag up that ends at the bottom
		long t = SystemClock.uptimeMillis();
		// The drag goes from y 300 to y 100 in four moves of 50 px over 100 ms, which is an upward
		// swipe made while at the bottom.
		waterfall.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
		for (int i = 1; i <= 4; i++)
			waterfall.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, 300 - 50 * i, 0));
		waterfall.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100, 0));
		idle(200);
		// Two more items arrive, so 30 cells become 32, and the new ones land in the first two
		// columns.
		waitForColumns(audio, "11 11 10");

		View cell = cell(audio, 1, 0);
		tapPlaysAndStops(cell);
		assertTrue(cacheFile(audio, cell).length() > 0);

		// an audio the server lacks plays nothing, and its player, stopped as a device does (it
		// throws when never prepared), does not stop the next tap
		View missing = cell(audio, 0, 1);
		((JSONObject) missing.getTag()).put("path", "http://content.example:7081/content/missing.mp3");
		// players grows by one for each player the app makes, so the missing audio's player sits
		// at index made.
		int made = players.size();
		missing.performClick();
		waitFor(() -> players.size() > made);
		Thread.sleep(100);
		// ASSERT makes the shadow throw on any call its state does not allow, where the default
		// silently ignores such calls.
		players.get(made).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		// The cell never switched to the pause icon.
		assertEquals(R.drawable.play_btn, icon(missing));
		tapPlaysAndStops(cell);
	}

	@Test
	public void onlyWifiWithoutWifiDownloadsNothing() {
		HomeActivity home = login("lily.chen@school.example", "lily2024");
		home.findViewById(R.id.module_profile).performClick();
		next(home).findViewById(R.id.only_wifi_btn).performClick();
		AudioActivity audio = audio(home); // Robolectric's device is on a mobile network, not Wi-Fi
		waitForColumns(audio, "10 10 10");
		View cell = cell(audio, 0, 0);
		cell.performClick();
		assertEquals(audio.getString(R.string.notWIFI), ShadowToast.getTextOfLatestToast());
		idle(500);
		assertFalse(cacheFile(audio, cell).exists());
		assertEquals(R.drawable.play_btn, icon(cell));
	}

	/** Opens Media and switches to its Audio tab. */
	private static AudioActivity audio(HomeActivity home) {
		Activity media = PhotoTest.openMedia(home);
		media.findViewById(R.id.audioBtn).performClick();
		return startTab(media, AudioActivity.class);
	}

	/** One tap plays with the pause icon, a second one stops. */
	private static void tapPlaysAndStops(final View cell) {
		// The first tap may take time to download and prepare, so its icon is awaited; the second
		// tap must switch the icon back at once.
		cell.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return icon(cell) == R.drawable.pause_btn; }
		});
		cell.performClick();
		assertEquals(R.drawable.play_btn, icon(cell));
	}

	private static int icon(View cell) {
		return drawnFrom(cell.findViewById(R.id.playimg));
	}

	private static File cacheFile(Activity a, View cell) {
		String path = ((JSONObject) cell.getTag()).optString("path");
		// The name is the MD5 of the item's path plus .mp3 inside resCacheFolder, so a given path
		// always maps to the same file.
		return new File(((DEApplication) a.getApplication()).resCacheFolder(), SecurityUtil.md5(path) + ".mp3");
	}

	private static View cell(Activity a, int column, int index) {
		ViewGroup container = (ViewGroup) a.findViewById(R.id.waterfall_container);
		// An index past the column's last cell gives null.
		return ((ViewGroup) container.getChildAt(column)).getChildAt(index);
	}

	/** The number of cells in each column. */
	private static String columns(Activity a) {
		ViewGroup container = (ViewGroup) a.findViewById(R.id.waterfall_container);
		StringBuilder sb = new StringBuilder();
		// A space goes before every count except the first.
		for (int i = 0; i < container.getChildCount(); i++)
			sb.append(i > 0 ? " " : "").append(((ViewGroup) container.getChildAt(i)).getChildCount());
		return sb.toString();
	}

	private static void waitForColumns(final Activity a, final String counts) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return columns(a).equals(counts); }
		});
	}
}
