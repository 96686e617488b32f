/*
 * Supplies news rows from an in-memory list of JSON objects. getView inflates or reuses a
 * news_cell and calls fillCell. fillCell tags the cell with its object, paints the border and day
 * badge in a random color from MetaDataCenter, and fills the day, title and abstract. Clicking a
 * cell opens WebActivity with the title and the body wrapped as an HTML page. Dates are parsed as
 * "yyyy-MM-dd HH:mm:ss" and shown on two lines, month over day, in a pattern chosen by the app
 * language.
 */
package com.lorvotia.android.disney.education.news;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvotia.android.common.CommonActivity;
import com.lorvotia.android.common.Util;
import com.lorvotia.android.common.WebActivity;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsAdapter extends BaseAdapter implements View.OnClickListener {

	private List<JSONObject> items = new ArrayList<JSONObject>();
	private Random random = new Random();
	/**
	 * Public and unset by the constructor; the owner must assign it before getView, as
	 * NewsActivity does.
	 */
	public LayoutInflater inFlater;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat dayFormat;
	private CommonActivity activity;
	
	public NewsAdapter(Activity activity) {
		this.activity = (CommonActivity) activity;
		timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DEApplication app = (DEApplication) this.activity.getApplication();
		if(app.isEnglish()) {
			// The newline in the pattern puts the abbreviated month above the day number.
			dayFormat = new SimpleDateFormat("MMM\ndd");
		} else {
			dayFormat = new SimpleDateFormat("MM月\ndd日");
		}
	}

	public void clearItems() {
		items.clear();
	}
	
	@Override
	public boolean isEnabled(int position) {
		// No row counts as enabled, so the list's own item clicks and selection are off; clicks
		// come through the cell listener set in getView.
		return false;
	}

	public void addItems(List<JSONObject> l) {
		items.addAll(l);
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		if (convertView == null) {
			v = inFlater.inflate(R.layout.news_cell, null);
		} else {
			v = convertView;
		}
		
		// Set on every bind because recycled views come back through convertView.
		v.setOnClickListener(this);				
		fillCell(v, items.get(position));

		return v;
	}
	
	private String getFullHtml(JSONObject jo) {
		String html = null;
		try {
			String body = jo.getString("body");
			body = Util.handleHTMLChars(body, true);
			html = "<html><head><style type=\"text/css\">body {font-size: 100%% }</style></head><body>" 
					+ body + "</body>";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return html;					
	}
	
	public void onClick(View v) {
		Intent intent = new Intent(activity, WebActivity.class);
		// The tag is the object that fillCell stored for this row.
		JSONObject jo = (JSONObject) v.getTag();
		try {
			intent.putExtra("title", jo.getString("title"));
			intent.putExtra("body", getFullHtml(jo));
			// If the title is missing, the remaining extras are skipped, but the activity still
			// starts.
			intent.putExtra("removeToolbar", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		activity.startActivity(intent);				
	}

	private String getDayStr(JSONObject jo) {
		try {
			String time = jo.getString("time");
			Date d = timeFormat.parse(time);
			return dayFormat.format(d);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Returns null when time is missing or does not parse, which leaves the day badge empty.
		return null;
	}
	
	private String getAbstract(JSONObject jo) {
		String substr = null;
		try {
			String s = jo.getString("body");
			s = s.trim();
			// The body is cut before the HTML is handled: a 120-character body keeps its first 50
			// characters. Anything from the first '<' onward is then dropped, so "Hello <b>x"
			// becomes "Hello ". Any exception returns whatever substr held at that point, possibly
			// null.
			substr = s.substring(0, Math.min(50, s.length()));
			substr = Util.handleHTMLChars(substr, false);
			substr = substr.replace("&lt;br&gt;", "");
			substr = substr.replace("<br>", "");
			int pos = substr.indexOf('<');
			if(pos >= 0) {
				substr = substr.substring(0, pos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return substr;
	}	
	
	private void fillCell(View v, JSONObject jo) {
		v.setTag(jo);
		// A new color is drawn on every bind, so a row scrolled back into view may change color.
		int c = MetaDataCenter.sharedInstance().getRandomColor();
		// Assumes news_cell's background and badge are GradientDrawables. Cells inflated from the
		// same layout share their drawables' state, so each is mutated before it is coloured.
		GradientDrawable drawable = (GradientDrawable) v.getBackground().mutate();
		drawable.setStroke(activity.dipToPx(2), c);
		TextView day = (TextView) v.findViewById(R.id.news_day);
		GradientDrawable dayDrawable = (GradientDrawable) day.getBackground().mutate();
		dayDrawable.setColor(c);
		try {
			// A missing title skips the detail text as well.
			day.setText(getDayStr(jo));
			TextView title = (TextView) v.findViewById(R.id.news_title);
			title.setText(jo.getString("title"));
			TextView detail = (TextView) v.findViewById(R.id.news_detail);
			detail.setText(getAbstract(jo));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
