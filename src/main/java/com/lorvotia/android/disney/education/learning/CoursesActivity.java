/*
 * Shows a list of terms through a CourseAdapter under a "ChooseTerm" title, and sends a screen
 * view to the analytics tracker each time it starts. LearningActivity opens it for a result and
 * reads the chosen term id under EXTRA_RETURN_TERM_ID.
 */
package com.lorvotia.android.disney.education.learning;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.R;

public class CoursesActivity extends ListActivity {
    /**
     * Intent extra key under which LearningActivity.onActivityResult reads the selected term id.
     */
    public static final String EXTRA_RETURN_TERM_ID = "termId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_courses);

        // set title
        TextView tv = (TextView) findViewById(R.id.nav_top_title_tv);
        tv.setText(getResources().getString(R.string.ChooseTerm));

        // set adapter
        setListAdapter(new CourseAdapter(this));
    }

    /**
     * Click handler bound by name from the layout; finishing here sets no result, so the caller's
     * RESULT_OK branch is not taken.
     */
    public void onNavBack(View v) {
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every start, so each return to this screen counts as a new view.
        DEApplication.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Term Selection").build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("123", "********   object of " + this.getClass().getName() + " was killed");
    }
}
