/*
 * Robolectric tests of the Media module's Photo tab and of the full-screen gallery it opens, for
 * the demo log-in and for a server log-in. The list shows three photos per row, so a photo's index
 * is row * 3 + cell. openAndSwipe checks that index against the gallery's pager, both before and
 * after a right-to-left swipe. The public static helpers for pulling down, loading more and
 * counting rows work on any screen with an xListView, and the other tests share them.
 */
package com.lorvotia.android.disney.education.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvotia.android.common.photogallery.FullScreenGalleryActivity;
import com.lorvotia.android.disney.education.AppDriver;
import com.lorvotia.android.disney.education.HomeActivity;
import com.lorvotia.android.disney.education.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PhotoTest extends AppDriver {

	@Test
	public void demoWarnsOnceAndShowsBundledPhotos() {
		HomeActivity home = login("demo", "demo");
		openMedia(home);
		shownDialog(home.getString(R.string.warningWIFI)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Clears Robolectric's record of shown dialogs, so the check below sees only what the
		// second opening shows.
		ShadowDialog.reset();
		PhotoActivity photos = startTab(openMedia(home), PhotoActivity.class);
		assertNull(shownDialog(home.getString(R.string.warningWIFI)));
		idle(2000);
		assertEquals(2, rows(photos)); // 5 photos: 3 + 2
		// the short row in a recycled full row leaves its third cell empty
		ListAdapter adapter = ((HeaderViewListAdapter) ((ListView) photos.findViewById(R.id.xListView)).getAdapter()).getWrappedAdapter();
		// Row 0's view is passed in as the recycled view for row 1.
		assertEquals(View.INVISIBLE, adapter.getView(1, adapter.getView(0, null, null), null).findViewById(R.id.cell3).getVisibility());
		openAndSwipe(photos, 0, 2, "Story time", "In the park");
	}

	@Test
	public void serverPagesRefreshesAndOpensGallery() {
		HomeActivity home = login("lily.chen@school.example", "lily2024");
		PhotoActivity photos = startTab(openMedia(home), PhotoActivity.class);
		waitForRows(photos, 10);
		loadMore(photos);
		waitForRows(photos, 15);
		// A third request adds no rows, so the count stays at 15.
		loadMore(photos);
		idle(500);
		assertEquals(15, rows(photos));

		pullDown(photos);
		// The refresh drops the loaded pages and shows the first ten rows again.
		waitForRows(photos, 10);
		openAndSwipe(photos, 1, 1, "Playground 1", "Word cards 1");
	}

	static Activity openMedia(HomeActivity home) {
		home.findViewById(R.id.module_media).performClick();
		return next(home);
	}

	/** Taps the photo in the given row and cell; the gallery opens on it and a swipe shows the next one. */
	private void openAndSwipe(Activity photos, int row, int cell, String title, String nextTitle) {
		idle(100);
		ListView list = (ListView) photos.findViewById(R.id.xListView);
		// Child views count from the first visible item and include headers, so with one header
		// and no scrolling, row 0 is child 1.
		View rowView = list.getChildAt(row + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		// A cell of 0 to 2 picks cell1 to cell3.
		rowView.findViewById(new int[] { R.id.cell1, R.id.cell2, R.id.cell3 }[cell]).performClick();
		FullScreenGalleryActivity gallery = (FullScreenGalleryActivity) next(photos);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewPager);
		assertEquals(row * 3 + cell, pager.getCurrentItem());
		assertEquals(title, texts(page(pager, row * 3 + cell)).trim());
		// The swipe runs from 90% to 10% of the pager's width, in eight steps of 10% over 200 ms.
		int w = pager.getWidth(), y = pager.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		idle(1000);
		assertEquals(row * 3 + cell + 1, pager.getCurrentItem());
		assertEquals(nextTitle, texts(page(pager, row * 3 + cell + 1)).trim());
	}

	/** The pager's view of the given page (pages sit side by side, one pager width each). */
	private static View page(ViewPager pager, int index) {
		// Page i starts at i times the pager's width, so with a width of 480, page 4 sits at left
		// 1920; a page the pager does not hold as a child gives the error below.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == index * pager.getWidth()) return pager.getChildAt(i);
		throw new AssertionError("page " + index + " not laid out");
	}

	public static void pullDown(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.xListView);
		long t = SystemClock.uptimeMillis();
		// A downward drag of 390 px starting at y 10, over 150 ms.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	/** Taps the list's "load more" footer. */
	public static void loadMore(Activity a) {
		a.findViewById(R.id.xlistview_footer_content).performClick();
	}

	public static int rows(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.xListView);
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	public static void waitForRows(final Activity a, final int n) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return rows(a) == n; }
		});
	}
}
