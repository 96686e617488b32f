/*
 * Pages the current term's storybooks: the count is the length of the term JSON's "storybooks"
 * array, or 0 if that lookup throws, and each position becomes a StoryBookFragment holding only
 * its index.
 */
package com.lorvotia.android.disney.education.learning;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.Term;

import org.json.JSONObject;

class StoryBooksAdapter extends FragmentStatePagerAdapter {

	public StoryBooksAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		Term t = MetaDataCenter.sharedInstance().getCurrentTerm();
		JSONObject newTermJSON = t.newTermJSON;
		
		try {
			return newTermJSON.getJSONArray("storybooks").length();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public Fragment getItem(int position) {
		return StoryBookFragment.newInstance(position);
	}

}
