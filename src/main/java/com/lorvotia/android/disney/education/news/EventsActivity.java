/*
 * Hosts the news and promotions screens as two tabs under a segmented control. A TextView added to
 * the segment frame is the sliding highlight: it is half the segment wide and offset by the
 * selected index. Its size and position need the segment's measured size, so each change registers
 * a one-shot global layout listener and then requests layout. setupIntent builds both tabs and
 * selects news through onSwitchSeg. onStart reports a screen view to Google Analytics.
 */
package com.lorvotia.android.disney.education.news;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.R;

public class EventsActivity extends TabActivity {
	private TabHost tabHost;
	/**
	 * Holds 0 for news or 1 for promotions; it is both the tab index and the multiplier for the
	 * highlight's left margin.
	 */
	private int currentSegIndex;
	private TextView currentSegTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_events);
		
		final FrameLayout segment = (FrameLayout) findViewById(R.id.segment);

		TextView tv = new TextView(this);
		tv.setTextAppearance(this, android.R.style.TextAppearance_Small);
		tv.setTextColor(getResources().getColor(android.R.color.white));
		tv.setGravity(Gravity.CENTER);
		// Added at index 0 so the frame draws it before, and so beneath, its other children.
		segment.addView(tv, 0);
		currentSegTv = tv;

		// Must run before setupIntent: onSwitchSeg reads tabHost and currentSegTv.
		addSegmentRelayoutListener();
		setupIntent();
	}
	
    @SuppressWarnings("deprecation")
    private void addSegmentRelayoutListener() {
        // first get the size to set the layout params
        final FrameLayout segment = (FrameLayout) findViewById(R.id.segment);
        ViewTreeObserver vto = segment.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            @Override 
            public void onGlobalLayout() { 
            	// Before the first layout pass these sizes are 0, which is why this waits for a
            	// layout callback.
            	int width = segment.getWidth();
            	int height = segment.getHeight();
            	
            	GradientDrawable shape =  new GradientDrawable();
            	// Half the height gives rounded pill ends: a 60 px segment gets a radius of 30.
            	shape.setCornerRadius(height / 2);  
            	shape.setStroke(2, Color.rgb(22, 94, 169));
            	shape.setColor(getResources().getColor(R.color.app_blue));
            	currentSegTv.setBackgroundDrawable(shape);
            	
            	FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) currentSegTv.getLayoutParams();
            	// For a 400 x 60 segment the highlight becomes 200 x 56, 2 px from the top, with a
            	// left margin of 0 for news or 200 for promotions.
            	lp.width = width / 2;
            	lp.height = height - 4;
            	lp.topMargin = 2;
            	lp.leftMargin = currentSegIndex * lp.width;
            	currentSegTv.setLayoutParams(lp);

                // Each registration fires once and then removes itself, so repeated switches do
                // not pile up listeners.
                segment.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
            } 
       });     	
    }
    
	private void setupIntent() {
	    tabHost = this.getTabHost();  
	    Class<?> intents[] = {NewsActivity.class, PromotionActivity.class};
	    for(int i = 0; i < intents.length; i++) {
	    	// Tags and indicators are blank; tabs are switched only by index from onSwitchSeg.
	    	TabHost.TabSpec tabSpec = tabHost.newTabSpec("");
	    	Intent intent = new Intent(this, intents[i]);
	        tabSpec.setIndicator("").setContent(intent);
	        tabHost.addTab(tabSpec);
	    }

	    tabHost.setCurrentTab(0);
	    
	    View newsBtn = findViewById(R.id.newsBtn);
	    onSwitchSeg(newsBtn);
	}	
	
	@Override
	protected void onStart() {
	   super.onStart();
	   DEApplication.getGaTracker().send(MapBuilder.createAppView()
					.set(Fields.SCREEN_NAME, "News and Promotions")
	                .build()
	   );
	}	
	
	/**
	 * Any view other than the news button selects promotions.
	 */
	public void onSwitchSeg(View v) {
		if(v.getId() == R.id.newsBtn) {
			currentSegIndex = 0;
			tabHost.setCurrentTab(0);
		} else {
			currentSegIndex = 1;
			tabHost.setCurrentTab(1);
		}
		int texts[] = {R.string.News, R.string.Promotions};
		currentSegTv.setText(texts[currentSegIndex]);
		this.addSegmentRelayoutListener();
		FrameLayout segment = (FrameLayout) findViewById(R.id.segment);
		// Forces a layout pass so the listener just registered runs and moves the highlight.
		segment.requestLayout();
	}
	
	public void onNavBack(View v) {
		finish();
	}
}
