/*
 * Pager page for one lesson: it keeps its lesson index in its arguments and asks the hosting
 * GeneralLearningActivity to build the page's view.
 */
package com.lorvotia.android.disney.education.learning;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

class LearningFragment extends Fragment {
	public static final LearningFragment newInstance(int lessonIndex) {
		LearningFragment f = new LearningFragment();
        Bundle bdl = new Bundle(1);
        // Kept in the arguments so the index is restored when the fragment is recreated.
        bdl.putInt("lessonIndex", lessonIndex);
        f.setArguments(bdl);
        
        return f;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// The cast requires the inflater's context to be the hosting GeneralLearningActivity.
		GeneralLearningActivity activity = (GeneralLearningActivity) inflater.getContext();
		
		int index = getArguments().getInt("lessonIndex");
		return activity.getViewOfPageIndex(index);
	}
}
