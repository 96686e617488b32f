package com.lorvotia.android.disney.education.learning;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.Term;

/**
 * One page per lesson of the current term, at most 12 (the strip's cells); the host
 * GeneralLearningActivity builds each page's view.
 */
class LearningAdapter extends FragmentStatePagerAdapter {

	public LearningAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		Term t = MetaDataCenter.sharedInstance().getCurrentTerm();
		// Lessons past the twelfth get no page, since the strip has only 12 cells; a term with no
		// lessons gives no pages.
		return Math.min(t.lessons.size(), 12);
	}

	@Override
	public Fragment getItem(int position) {
		return LearningFragment.newInstance(position);
	}
}
