package com.lorvotia.android.disney.education.learning;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.Term;

/**
 * Pages are the questions of the current term's unit test 1 or 2.
 */
class AssessmentAdapter extends FragmentStatePagerAdapter {
	private int unitIndex; //单元测试序号：0 为 unitTest1，否则为 unitTest2
	private Term.UnitTest ut;
	
    public AssessmentAdapter(FragmentManager fm) {
        super(fm);
    }
    
    public void setUnitIndex(int index) {
    	unitIndex = index;
    	Term t = MetaDataCenter.sharedInstance().getCurrentTerm();
    	// A new term is read on every call, so calling this again refreshes the questions shown.
    	// Demo users are shown unit test 1 whichever unit was chosen (see AssessmentFragment).
    	ut = index == 0 || ((DEApplication) DEApplication.getContext()).isDemoUser() ? t.unitTest1 : t.unitTest2;
    	notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ut.qs.size();
    }

    @Override
    public Fragment getItem(int position) {
        return AssessmentFragment.newInstance(unitIndex, position);
    }
    
    @Override
    public int getItemPosition(Object object) { 
        // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so no
        // question from the old unit stays on screen.
        return POSITION_NONE;
    }
}
