/*
 * Shows a list of phonics cards read from the folder named by the "dataFolderPath" intent extra,
 * with PhonicsAdapter building each row and playing its clips. The activity owns the adapter,
 * stops its audio whenever it pauses, and reports a screen view to analytics each time it starts.
 */
package com.lorvotia.android.disney.education.learning;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.R;

import java.io.File;

public class PhonicsActivity extends ListActivity {

		private PhonicsAdapter adapter;
		
		/**
		 * Converts density-independent pixels to pixels, rounded to nearest: at density 1.33, 30
		 * dip is 39.9, plus 0.5 gives 40.4, truncated to 40.
		 */
		public int dipToPx(int dip) {
			DisplayMetrics metrics = this.getResources().getDisplayMetrics();
			float px = dip * metrics.density;
			return (int) (px + 0.5f);
		}
		
		public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.activity_phonics);
			TextView tv = (TextView)findViewById(R.id.nav_top_title_tv);
			tv.setText(getResources().getString(R.string.Phonics));
			
			String folderPath = this.getIntent().getStringExtra("dataFolderPath");
			
			File folder = new File(folderPath);
			adapter = new PhonicsAdapter(this, folder);
			setListAdapter(adapter);
		}
		
		public void onNavBack(View v) {
			finish();
		}
		
		@Override
		protected void onStart() {
			super.onStart();
			DEApplication.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Term Selection").build());
		}
		
		@Override
		protected void onPause() {
			super.onPause();
			adapter.stopMp3();
		}
}
