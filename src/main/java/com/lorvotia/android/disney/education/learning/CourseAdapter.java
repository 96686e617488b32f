/*
 * Lists one row per course from MetaDataCenter, each row holding four term cells, A to D, whose
 * term ID is the course short name plus that letter. shouldLock decides each cell: a locked cell
 * shows a mask and lock icon and has no click listener. Clicking an unlocked cell returns its term
 * ID to CoursesActivity as the "termId" extra with RESULT_OK and finishes it. isEnabled returns
 * false, so rows themselves do not act; only cell listeners do.
 */
package com.lorvotia.android.disney.education.learning;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.DEDemoUser;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;

import org.json.JSONException;
import org.json.JSONObject;

class CourseAdapter extends BaseAdapter implements View.OnClickListener {
	private LayoutInflater inflater;
	private CoursesActivity activity;
	
	public CourseAdapter(CoursesActivity a) {
		activity = a;
		inflater = LayoutInflater.from(activity);
	}
	@Override
	public int getCount() {
		return MetaDataCenter.sharedInstance().getCourses().length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Demo users with an associated demo user unlock terms sharing its old term's first two
	 * characters; other demo users unlock only "F2A"; everyone else unlocks terms found in the
	 * "validTerms" string. A JSON error leaves the term locked.
	 */
	private boolean shouldLock(String term) {
		boolean lock = true;
		DEApplication app = (DEApplication)activity.getApplication();
		if (app.isDemoUser()) {
			DEDemoUser demoUser = DEDemoUser.associatedDemoUser();
			if (demoUser != null) {
				// e.g. oldTermId "F2C" unlocks "F2A" and "F2D" but not "F3A".
				if (demoUser.oldTermId.substring(0, 2).equals(term.substring(0, 2))) 
					lock = false;
			} else if (term.equals("F2A"))
				lock = false;
			return lock;
		} else {
			try {
				JSONObject me = app.getMe();
				// This matches a substring of the raw string: "F2A,F2B" unlocks "F2A" and "F2B".
				if (me.getString("validTerms").contains(term))
					lock = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return lock;
		}
	}
	
	private void fillCell(View cellView, int courseIndex, int termIndex) {
		// The course index picks both the cell background and the logo.
		cellView.setBackgroundResource(MetaDataCenter.sharedInstance().getTermBgDrawableIdByIndex(courseIndex));
		ImageView iv = (ImageView)cellView.findViewById(R.id.termLogo);
		iv.setImageResource(MetaDataCenter.sharedInstance().getTermLogoDrawableIdByIndex(courseIndex));
		TextView tv = (TextView)cellView.findViewById(R.id.termTitle);
		// Cells 0..3 are Terms A to D.
		String s = "Term " + (char)('A' + termIndex);
		tv.setText(s);
		
		// e.g. short name "F2" with termIndex 1 gives "F2B"; onClick reads this tag.
		String termId = MetaDataCenter.sharedInstance().getCourseShortNames()[courseIndex] + (char)('A' + termIndex); 
		cellView.setTag(termId);
		
		//set mask/lock
		cellView.setOnClickListener(null);
		// The listener was cleared first so that a recycled, previously unlocked cell is not
		// clickable while locked.
		View maskView = cellView.findViewById(R.id.mask);
		View lockView = cellView.findViewById(R.id.lock);
		// Both ways are set, as a recycled row may come from a locked course.
		if (shouldLock(termId)) {
			maskView.setVisibility(View.VISIBLE);
			lockView.setVisibility(View.VISIBLE);
		} else {
			maskView.setVisibility(View.INVISIBLE);
			lockView.setVisibility(View.INVISIBLE);
			cellView.setOnClickListener(this);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, so every view in it is rewritten below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.course_row, null);
		}
		View topBar = convertView.findViewById(R.id.course_top_bar);
		topBar.setBackgroundResource(MetaDataCenter.sharedInstance().getTopbarDrawableIdByIndex(position));
		TextView titleView = (TextView)convertView.findViewById(R.id.courseTitle);
		titleView.setText(MetaDataCenter.sharedInstance().getCourses()[position]);
		// Cells in this order receive term indexes 0 to 3.
		int[] ids = {R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4};
		int index = 0;
		for (int id : ids) {
			View cellView = convertView.findViewById(id);
			fillCell(cellView, position, index++);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("termId", (String)v.getTag());
		// AssessmentActivity opens this screen under request code 100 and reads "termId" from this
		// result.
		activity.setResult(Activity.RESULT_OK, returnIntent);
		activity.finish();
	}
}
