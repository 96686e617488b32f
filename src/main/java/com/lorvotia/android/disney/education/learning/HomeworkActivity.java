/*
 * Homework screen of the learning pager: each lesson page lists the homework titles of that lesson
 * in the current term, and each start sends a "Homework Activities" screen view to analytics.
 */
package com.lorvotia.android.disney.education.learning;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;
import com.lorvotia.android.disney.education.Term;

public class HomeworkActivity extends GeneralLearningActivity {
    /**
     * Holds only the adapter of the most recently built page.
     */
    private HomeworkAdapter adapter;
    private LayoutInflater inflater = null;

    @Override
    public View getViewOfPageIndex(int pageIndex) {
        // Created lazily when the first page is built.
        if (inflater == null) {
            inflater = LayoutInflater.from(this);
        }

        Term t = MetaDataCenter.sharedInstance().getCurrentTerm();
        View v = inflater.inflate(R.layout.homework_view, null);

        ListView lv = (ListView) v.findViewById(R.id.listView);
        // A transparent cache hint keeps the list from drawing an opaque fill while it scrolls.
        lv.setCacheColorHint(Color.TRANSPARENT);

        adapter = new HomeworkAdapter(this);

        // A page index past the term's lessons leaves the list with no adapter, so the page shows
        // empty.
        if (t.lessons.size() > pageIndex) {
            // Each page gets its own adapter with its lesson's list.
            adapter.hs = t.lessons.get(pageIndex).homeworks;
            lv.setAdapter(adapter);
        }

        return v;
    }

    @Override
    protected void onStart() {
        super.onStart();
        DEApplication.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Homework Activities").build());
    }
}
