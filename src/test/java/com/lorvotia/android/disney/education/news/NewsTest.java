/*
 * Robolectric tests of the Events module's News and Promotion tabs, for the demo log-in with
 * bundled items and for a server log-in that pages them by ten. Both tabs are lists with load-more
 * footers, so the row helpers come from PhotoTest. opensItsPage taps a row and expects a
 * WebActivity titled with the item, loading HTML that contains the given fragment.
 */
package com.lorvotia.android.disney.education.news;

import static com.lorvotia.android.disney.education.media.PhotoTest.loadMore;
import static com.lorvotia.android.disney.education.media.PhotoTest.rows;
import static com.lorvotia.android.disney.education.media.PhotoTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.lorvotia.android.common.WebActivity;
import com.lorvotia.android.disney.education.AppDriver;
import com.lorvotia.android.disney.education.HomeActivity;
import com.lorvotia.android.disney.education.R;

import org.junit.Test;

public class NewsTest extends AppDriver {

	@Test
	public void demoShowsBundledNewsAndPromotions() {
		Activity events = openEvents(login("demo", "demo"));
		NewsActivity news = startTab(events, NewsActivity.class);
		assertEquals(12, rows(news));
		// The row shows the month, the day, the title and a preview of the body cut after 50
		// characters.
		assertEquals("02月\n17日\nWelcome to the new term\nNew classes start on Monday. Please bring your boo\n",
				texts(cell(news, 0)));

		events.findViewById(R.id.promotionBtn).performClick();
		PromotionActivity promotions = startTab(events, PromotionActivity.class);
		assertEquals(3, rows(promotions));
		opensItsPage(promotions, 2, "Early sign-up", "Sign up for next term before June.<br>");
	}

	@Test
	public void serverPagesNewsAndPromotionsByTen() {
		Activity events = openEvents(login("lily.chen@school.example", "lily2024"));
		NewsActivity news = startTab(events, NewsActivity.class);
		waitForRows(news, 10);
		assertEquals("12月\n28日\nWelcome back\nClasses start again on Monday.\nTime: 9:00 &ndas\n", texts(cell(news, 0)));
		loadMore(news);
		waitForRows(news, 20);
		loadMore(news);
		// Pages come ten at a time: 10, then 20, then the last 3 for 23; one more load-more leaves
		// the count at 23.
		waitForRows(news, 23);
		loadMore(news);
		idle(1500);
		assertEquals(23, rows(news));
		opensItsPage(news, 0, "Welcome back", "Classes start again on Monday.<br>Time: 9:00 - 11:00. <b>Everyone is welcome.</b>");

		PromotionActivity promotions = startTab(events, PromotionActivity.class);
		waitForRows(promotions, 10);
		loadMore(promotions);
		// For promotions the pages give 10, then the last 2 for 12.
		waitForRows(promotions, 12);
		opensItsPage(promotions, 1, "Book sale", "Picture books at half price.<br>");
	}

	private static Activity openEvents(HomeActivity home) {
		home.findViewById(R.id.module_news).performClick();
		return next(home);
	}

	/** The list's view of the item at the given position (one of the first rows, shown without scrolling). */
	private static View cell(Activity a, int position) {
		idle(100);
		ListView list = (ListView) a.findViewById(R.id.xListView);
		// Converts the adapter position to a child index by adding the headers and subtracting the
		// first visible position.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** A tap opens WebActivity titled with the item, showing its HTML. */
	private static void opensItsPage(Activity list, int position, String title, String html) {
		cell(list, position).performClick();
		WebActivity web = (WebActivity) next(list);
		assertEquals(title, text(web, R.id.nav_top_title_tv));
		String shown = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		// The shown HTML serves as the failure message.
		assertTrue(shown, shown.contains(html));
	}
}
