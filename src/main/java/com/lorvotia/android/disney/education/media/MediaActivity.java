/*
 * Hosts two tabs, photos at index 0 and audio at index 1, under a two-part segment control. The
 * selected half is drawn by a rounded, filled text view. onSwitchSeg sets the tab and the label,
 * then re-adds a one-shot layout listener and requests layout, so the highlight is sized and moved
 * once the segment's size is known. A network warning dialog is shown on the first start and is
 * remembered in preferences.
 */
package com.lorvotia.android.disney.education.media;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorvotia.android.disney.education.R;

public class MediaActivity extends TabActivity {

	/**
	 * 0 for photos and 1 for audio. It selects both the tab and which half of the segment is
	 * highlighted.
	 */
	private int currentSegIndex;
	private TextView currentSegTv;
	private TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media);
		FrameLayout segment = (FrameLayout) findViewById(R.id.segment);
		TextView tv = new TextView(this);
		tv.setTextAppearance(this, android.R.style.TextAppearance_Small);
		tv.setTextColor(getResources().getColor(android.R.color.white));
		tv.setGravity(Gravity.CENTER);
		segment.addView(tv, 0);
		currentSegTv = tv;

		addSegmentRelayoutListener();
		setupIntent();
	}

	private void addSegmentRelayoutListener() {
		final FrameLayout segment = (FrameLayout) findViewById(R.id.segment);
		segment.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					public void onGlobalLayout() {
						// For example, a 200 by 40 segment gives a 100 by 36 highlight with a
						// 2-pixel top margin, a corner radius of 20, and a left margin of 0 for
						// photos or 100 for audio.
						final int width = segment.getWidth();
						final int height = segment.getHeight();

						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius(height / 2);
						shape.setStroke(2, Color.rgb(22, 94, 169));
						shape.setColor(getResources().getColor(
								R.color.app_blue));
						currentSegTv.setBackgroundDrawable(shape);

						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) currentSegTv
								.getLayoutParams();
						params.width = width / 2;
						params.height = height - 4;
						params.topMargin = 2;
						params.leftMargin = currentSegIndex * params.width;
						currentSegTv.setLayoutParams(params);

						// The listener removes itself after one pass, so onSwitchSeg must add it
						// again before each move.
						segment.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}

				});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.warningWIFI)
					.setPositiveButton(R.string.Ok, null).create();
			break;

		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences settings = getSharedPreferences(
				"DisneyEducation", Context.MODE_PRIVATE);
		// The flag is written right after showDialog, so the warning appears only on the first
		// start and not each time the activity returns.
		boolean alerted = settings.getBoolean("alertNetwork", false);
		if (!alerted) {
			showDialog(0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("alertNetwork", true);
			editor.commit();
		}

	}

	private void setupIntent() {
		tabHost = getTabHost();

		Class[] c = new Class[] { PhotoActivity.class, AudioActivity.class };
		for (int i = 0; i < c.length; i++) {
			TabHost.TabSpec tabSpec = tabHost.newTabSpec("");

			Intent intent = new Intent(this, c[i]);
			tabSpec.setIndicator("").setContent(intent);

			tabHost.addTab(tabSpec);
		}

		onSwitchSeg(findViewById(R.id.photoBtn));
	}

	public void onSwitchSeg(View v) {
		// Any view other than photoBtn selects the audio tab.
		if (v.getId() == R.id.photoBtn) {
			currentSegIndex = 0;
			tabHost.setCurrentTab(0);

		} else {
			currentSegIndex = 1;
			tabHost.setCurrentTab(1);
		}
		int[] ids = { R.string.Photos, R.string.Audios };
		currentSegTv.setText(ids[currentSegIndex]);
		addSegmentRelayoutListener();
		FrameLayout segment = (FrameLayout) findViewById(R.id.segment);
		segment.requestLayout();
	}

	public void onNavBack(View v) {
		finish();
	}
}
