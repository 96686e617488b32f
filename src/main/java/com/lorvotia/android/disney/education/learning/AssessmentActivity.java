/*
 * Shows one unit's assessment questions in a ViewPager, building a new AssessmentAdapter each time
 * a unit button is pressed. Each start selects unit 1 and sends an "Assessments" screen view to
 * the analytics tracker; each stop removes the pager's adapter. Previous and next move the pager
 * one page, checking its bounds. Choosing a term in CoursesActivity under request code 100 sets
 * the current session to "<termId>-1-1" and re-inflates the layout.
 */
package com.lorvotia.android.disney.education.learning;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.lorvotia.android.common.CommonFragmentActivity;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;

public class AssessmentActivity extends CommonFragmentActivity implements ViewPager.OnPageChangeListener {
	/**
	 * 0 or 1; AssessmentFragment reads it to decide whether the unit test can be shown.
	 */
	int curUnitIndex;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	
	public void initView() {
		setContentView(R.layout.activity_assessments);
		ViewPager vp = (ViewPager)findViewById(R.id.viewPager);
		vp.setOnPageChangeListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Each start reselects unit 1 and so sets a new adapter, because onStop removed the
		// previous one.
		onChangeUnit(findViewById(R.id.unit1Btn));
		
		DEApplication.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Assessments").build());
	}

	@Override
	protected void onStop() {
		super.onStop();
		((ViewPager)findViewById(R.id.viewPager)).setAdapter(null);
	}

	public void onChangeUnit(View v) {
		Button btn = (Button)v;
		btn.setSelected(true);
		ViewPager vp = (ViewPager)findViewById(R.id.viewPager);
		// setUnitIndex reads the current term, so each new adapter reflects the current session.
		AssessmentAdapter adapter = new AssessmentAdapter(getSupportFragmentManager());
		Button otherBtn = null;
		if (v.getId() == R.id.unit1Btn) {
			adapter.setUnitIndex(0);
			otherBtn = (Button)findViewById(R.id.unit2Btn);
			curUnitIndex = 0;
		} else {
			adapter.setUnitIndex(1);
			otherBtn = (Button)findViewById(R.id.unit1Btn);
			curUnitIndex = 1;
		}
		// Only the pressed unit button stays selected.
		otherBtn.setSelected(false);
		vp.setAdapter(adapter);
		// Each unit change starts at the first question.
		vp.setCurrentItem(0);
	}
	
	public void onPrevious(View v) {
		ViewPager vp = (ViewPager)findViewById(R.id.viewPager);
		int index = vp.getCurrentItem();
		// Moving back from index 0 does nothing.
		if (index > 0) {
			vp.setCurrentItem(index - 1, true);
			onPageSelected(index - 1);
		}
	}
	
	public void onNext(View v) {
		ViewPager vp = (ViewPager)findViewById(R.id.viewPager);
		int index = vp.getCurrentItem();
		// With ten questions (indices 0..9), Next on index 9 does nothing.
		if (index < vp.getAdapter().getCount() - 1) {
			vp.setCurrentItem(index + 1, true);
			onPageSelected(index + 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 100) {
			if(resultCode == RESULT_OK){
				String termId = data.getStringExtra("termId");
				// e.g. termId "F2A" gives session "F2A-1-1".
				String sid = termId + "-1-1";
				MetaDataCenter.sharedInstance().setCurrentSession(sid);
				// This only re-inflates the layout and sets the page listener; no adapter is set
				// here.
				initView();
			}
		}
	}

	public void onMoreTerm(View v) {
		Intent intent = new Intent(this, CoursesActivity.class);
		// Request code 100 is the one onActivityResult checks.
		startActivityForResult(intent, 100);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int index) {
	}

}
