package com.lorvotia.android.common;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's fragment (pager) activities: the loading view with progress.
 */
public class CommonFragmentActivity extends FragmentActivity {
	/**
	 * The helper only stores the activity. The content view is looked up when a loading view is
	 * first added.
	 */
	private final ActivityHelper helper = new ActivityHelper(this);

	public void addLoadingView(String message) {
		helper.addLoadingView(message);
	}

	/**
	 * progress 0..1, shown as "n%".
	 */
	public void setLoadingPercentage(float progress) {
		helper.setLoadingPercentage(progress);
	}

	public void removeLoadingView() {
		helper.removeLoadingView();
	}

	public int dipToPx(int dip) {
		return ActivityHelper.dipToPx(this, dip);
	}
}
