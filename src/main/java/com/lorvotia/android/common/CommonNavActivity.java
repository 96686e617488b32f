package com.lorvotia.android.common;

import android.app.Activity;
import android.view.View;

/**
 * Base of activities under a top bar with a back button (android:onClick="onNavBack").
 */
public class CommonNavActivity extends Activity {
	private final ActivityHelper helper = new ActivityHelper(this);

	/**
	 * Bound from layouts by android:onClick, so it must stay public and take a single View.
	 */
	public void onNavBack(View v) {
		finish();
	}

	public void addLoadingView(String message) {
		helper.addLoadingView(message);
	}

	public void removeLoadingView() {
		helper.removeLoadingView();
	}
}
