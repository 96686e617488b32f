package com.lorvotia.android.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvotia.android.disney.education.R;

/**
 * Shared by CommonActivity, CommonFragmentActivity and CommonNavActivity: the loading view
 * (layout progress_hud laid over the activity's content; it takes the touches while shown) and
 * dip conversion.
 */
class ActivityHelper {
	private final Activity activity;
	private View loadingView;

	ActivityHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the loading view with the given text. While one is shown, only its text changes.
	 */
	void addLoadingView(String message) {
		if (loadingView == null) {
			// Inflated once, without a parent, so the layout's own root params are dropped. The
			// MATCH_PARENT params given to addView below make it cover the content.
			loadingView = activity.getLayoutInflater().inflate(R.layout.progress_hud, null);
		}
		// setContentView drops the view from the content frame, so it is added again when needed.
		if (loadingView.getParent() == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			content.addView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		((TextView) loadingView.findViewById(R.id.message)).setText(message);
	}

	/**
	 * Shows the progress (0..1) as "n%" in the loading view, if one is shown.
	 */
	void setLoadingPercentage(float progress) {
		if (loadingView != null && loadingView.getParent() != null) {
			// Clamped before scaling, and the cast truncates: 1.5 shows "100%", -0.2 shows "0%",
			// 0.456 shows "45%".
			int percent = (int) (Math.max(0f, Math.min(1f, progress)) * 100);
			((TextView) loadingView.findViewById(R.id.message)).setText(percent + "%");
		}
	}

	/**
	 * Removes the loading view; does nothing when none is shown.
	 */
	void removeLoadingView() {
		// The view is kept after removal, so the next addLoadingView reuses it.
		if (loadingView != null && loadingView.getParent() != null) {
			((ViewGroup) loadingView.getParent()).removeView(loadingView);
		}
	}

	static int dipToPx(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 15 dip at density 1.5 is 22.5 + 0.5, giving 23
		// px.
		return (int) (dip * density + 0.5f);
	}
}
