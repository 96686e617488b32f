/*
 * Read-only list adapter that shows homework titles, one TextView row per string, with every row
 * disabled so none can be selected or clicked.
 */
package com.lorvotia.android.disney.education.learning;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvotia.android.disney.education.R;

import java.util.List;

class HomeworkAdapter extends BaseAdapter {
	/**
	 * Must be set before the list asks for its count, since getCount reads its size.
	 */
	List<String> hs;
	
	private HomeworkActivity activity;
	private LayoutInflater inflater;
	
	public HomeworkAdapter(HomeworkActivity a) {
		super();
		activity = a;
		
		inflater = LayoutInflater.from(this.activity);
	}

	public int getCount() {
		return hs.size();
	}

	public Object getItem(int position) {
		// Rows expose no item object and every id is 0; only the text is shown.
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

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		TextView tv;
		// A recycled row is reused and only its title text is replaced.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.homework_row, null);
		}
		
		tv = (TextView) convertView.findViewById(R.id.workTitle);
		tv.setText(hs.get(index));
		
		return convertView;
	}

}
