package com.lorvotia.android.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorvotia.android.disney.education.R;

/**
 * Shows an HTML page given as a string. Extras: "title" (top bar), "body" (the HTML page),
 * "removeToolbar" (true hides the back/forward toolbar under the page).
 */
public class WebActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		((TextView) findViewById(R.id.nav_top_title_tv)).setText(getIntent().getStringExtra("title"));
		if (getIntent().getBooleanExtra("removeToolbar", false)) {
			findViewById(R.id.toolbar).setVisibility(View.GONE);
		}
		webView = (WebView) findViewById(R.id.webView);
		String body = getIntent().getStringExtra("body");
		// A missing body loads an empty page instead of passing null. With a null base URL,
		// relative links in the page resolve against about:blank.
		webView.loadDataWithBaseURL(null, body == null ? "" : body, "text/html", "utf-8", null);
	}

	public void onNavBack(View v) {
		finish();
	}

	public void onWebBack(View v) {
		// Back and forward move only through links followed inside the WebView; onNavBack leaves
		// the activity.
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}

	public void onWebForward(View v) {
		if (webView.canGoForward()) {
			webView.goForward();
		}
	}
}
