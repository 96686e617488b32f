/*
 * Storybook pager page that keeps only its index, stored in its arguments so it survives
 * recreation, and asks the hosting StorybooksActivity for the view of that index; it must be
 * inflated with that activity as its context.
 */
package com.lorvotia.android.disney.education.learning;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

class StoryBookFragment extends Fragment {
	static final StoryBookFragment newInstance(int storybookIndex) {
		StoryBookFragment f = new StoryBookFragment();
		Bundle bdl = new Bundle(1);
		bdl.putInt("storybookIndex", storybookIndex);
		f.setArguments(bdl);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		StorybooksActivity activity = (StorybooksActivity)inflater.getContext();
		
		int index = getArguments().getInt("storybookIndex");

		return activity.getViewOfPageIndex(index);
	}
}
