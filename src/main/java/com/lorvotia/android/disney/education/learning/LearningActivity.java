/*
 * Hosts three learning sections (objectives, storybooks, assessments) as tabs of a TabHost,
 * switched by a custom segmented control in place of tab indicators. A TextView drawn first in the
 * segment frame acts as the highlight: onSwitchSeg picks the index, switches the tab and registers
 * a one-shot layout listener that sizes the highlight and moves it to that third of the bar. It
 * also opens CoursesActivity to choose another term; on a choice it sets the session, closes
 * itself and broadcasts "switchTerm".
 */
package com.lorvotia.android.disney.education.learning;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;
import com.lorvotia.android.disney.education.Term;

public class LearningActivity extends TabActivity {
	private TextView currentSegTv;
	/**
	 * Zero-based segment index, 0 to 2, used for both the tab and the highlight's offset.
	 */
	private int currentSegIndex;
	
	private TabHost tabHost;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_learning);
		
		FrameLayout segment = (FrameLayout) findViewById(R.id.segment);
		TextView tv = new TextView(this);
		tv.setTextAppearance(this, android.R.style.TextAppearance_Small);
		tv.setTextColor(getResources().getColor(android.R.color.white));
		tv.setGravity(Gravity.CENTER);
		
		// Index 0 makes the highlight the first child drawn, beneath any other children of the
		// frame.
		segment.addView(tv, 0);
		currentSegTv = tv;		

		// ensure the layout is ready, then draw the segment layer!
		addSegmentLayoutListener();

		// set up tab activities
		tabHost = getTabHost();

		// Runs after tabHost is set, since it clears and fills the tabs.
		setupIntent();
		
	}

	private void addSegmentLayoutListener() {
		final FrameLayout segment = (FrameLayout) findViewById(R.id.segment);
		ViewTreeObserver vto = segment.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Runs after layout so the segment has its real size.
				int width = segment.getWidth();
				int height = segment.getHeight();
				
				GradientDrawable shape =  new GradientDrawable();
				// A radius of half the height gives fully rounded ends.
				shape.setCornerRadius(height / 2);
				shape.setStroke(2, Color.rgb(22, 94, 169));
				shape.setColor(getResources().getColor(R.color.app_blue));
				currentSegTv.setBackgroundDrawable(shape);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) currentSegTv.getLayoutParams();
				// The highlight covers one third and sits 2 px inside top and bottom; e.g. a 300
				// by 40 segment at index 2 gives a 100 by 36 pill at left 200, top 2.
				params.width = width / 3;
				params.height = height - 4;
				params.topMargin = 2;
				params.leftMargin = currentSegIndex * params.width;
				currentSegTv.setLayoutParams(params);
	            
				// One-shot, because onSwitchSeg registers a new listener for each switch.
				segment.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
	}

	@Override
    protected void onResume() {
        super.onResume();

        TextView tv = (TextView) findViewById(R.id.nav_top_title_tv);
		Term t = MetaDataCenter.sharedInstance().getCurrentTerm();

        // Set on every resume so the title follows term changes.
        tv.setText(t.title);
    }

	public void onMoreTerm(View v) {
		Intent intent = new Intent(this, CoursesActivity.class);
        // onActivityResult matches request code 100.
        startActivityForResult(intent, 100);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("XXX", "onActivityResult=" + requestCode);
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			// receive the selected term id
			String termId = data.getStringExtra(CoursesActivity.EXTRA_RETURN_TERM_ID);
			// The session id is the term id plus "-1-1", e.g. term "5" gives "5-1-1".
			String sid = termId + "-1-1";
			MetaDataCenter.sharedInstance().setCurrentSession(sid);

            // This screen closes first, then the broadcast tells receivers the term changed.
            finish();

            Intent intent = new Intent();
            intent.setAction("switchTerm");
            sendBroadcast(intent);
		}
	}

	public void setupIntent() {
		tabHost.clearAllTabs();
		
		Class[] activities = {
				NewObjectivesActivity.class, 
				StorybooksActivity.class,
				AssessmentActivity.class
		};
		
		for (int i = 0; i < activities.length; i++) {
			// Tabs get empty tags and indicators, because the segmented control does the visible
			// switching.
			TabHost.TabSpec  tabSpec = tabHost.newTabSpec("");
			Intent intent = new Intent(this, activities[i] );
			tabSpec.setIndicator( "" ).setContent(intent);
			tabHost.addTab(tabSpec);
		}
		
		// 确定当前在哪个子项目中
		onSwitchSeg(findViewById(R.id.objectivesBtn));
	}
	
	public void onSwitchSeg(View v) {
		int[] ids = {R.id.objectivesBtn, R.id.homeworkBtn, R.id.accessmentsBtn};
		for (int i = 0; i < ids.length; i ++) {
			// An id that matches none of the buttons keeps the previous index.
			if (v.getId() == ids[i]) {
				currentSegIndex = i;
				break;
			}
		}
		int[] titles = {R.string.Homework, R.string.StoryBooks, R.string.Assessments};
		currentSegTv.setText(titles[currentSegIndex]);
		// The index selects tabs in the order setupIntent added them.
		tabHost.setCurrentTab(currentSegIndex);
		
	
		//recalcuate the current symbal
		addSegmentLayoutListener();
		FrameLayout segment = (FrameLayout) findViewById(R.id.segment);
		// Forces a layout pass so the newly registered listener moves the highlight.
		segment.requestLayout();
	}
	
	public void onNavBack(View v) {
		finish();
	}
}
