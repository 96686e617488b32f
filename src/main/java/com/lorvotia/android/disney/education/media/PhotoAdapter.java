/*
 * Backs the photo list with rows of up to three photos, which addItems builds from JSON items and
 * getView draws into the three cells of a row layout. Each filled cell keeps its item as its tag
 * and uses this adapter as its click listener. A click gathers every photo into one JSON array
 * string, finds the index of the tapped one, and opens FullScreenGalleryActivity with both. For
 * demo users, images and gallery data come from bundled assets and the cached photo list; for
 * other users, from each item's thumb URL.
 */
package com.lorvotia.android.disney.education.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.lorvotia.android.common.CommonActivity;
import com.lorvotia.android.common.ImageUtil;
import com.lorvotia.android.common.Util;
import com.lorvotia.android.common.photogallery.FullScreenGalleryActivity;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAdapter extends BaseAdapter implements View.OnClickListener {

	private CommonActivity activity;
	public LayoutInflater inFlater;
	/**
	 * Each element is one row, a list of up to three JSON items.
	 */
	private List groups = new ArrayList();
	private Random random = new Random();

	public PhotoAdapter(Activity activity) {
		super();
		this.activity = (CommonActivity) activity;
	}

	public void clearItems() {
		groups.clear();
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows themselves are not clickable. Taps are handled by each cell's own click listener.
		return false;
	}

	// splits the items into rows of up to three
	public void addItems(List items) {
		int index = 0;
		while (index < items.size()) {
			int len = 3;
			// For example, with 7 items the rows hold 3, 3 and 1; with 4 items, 3 and 1.
			if ((index + len) > (items.size() - 1)) {
				len = items.size() - index;
			}
			// Rows are subList views of the caller's list, so that list must not change size
			// afterward.
			List group = items.subList(index, index + len);
			groups.add(group);
			index += len;
		}
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private void fillCell(View v, JSONObject jo) {
		ImageView iv = (ImageView) v.findViewById(R.id.photo_cell_img);
		TextView tv = (TextView) v.findViewById(R.id.photo_cell_title);
		try {
			DEApplication app = (DEApplication) activity.getApplication();
			if (app.isDemoUser()) {
				String path = jo.getString("path");
				Bitmap bmp = ImageUtil.loadBitmapFromAssetNoThrow(activity, "demo.bundle/" + path);
				iv.setImageBitmap(bmp);
				
			} else {
				// The thumb URL is encoded before UrlImageViewHelper loads it into the image view.
				String url = jo.getString("thumb");
				url = Util.urlEncode(url);
				
				UrlImageViewHelper.setUrlDrawable(iv, url);
			}
			tv.setText(jo.getString("title"));
			v.setTag(jo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A background color is taken from MetaDataCenter's getRandomColor each time the cell is
		// filled.
		int c = MetaDataCenter.sharedInstance().getRandomColor();
		v.setBackgroundColor(c);
		v.setOnClickListener(this);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inFlater.inflate(R.layout.photo_row, null);
		}
		List group = (List) groups.get(position);
		int[] ids = new int[] { R.id.cell1, R.id.cell2, R.id.cell3 };
		// A short last row fills only its first cells; the others are hidden, as on a recycled view
		// they would keep their earlier content.
		for (int i = 0; i < group.size(); i++) {
			View cellView = convertView.findViewById(ids[i]);
			fillCell(cellView, (JSONObject) group.get(i));

		}
		for (int i = 0; i < ids.length; i++)
			convertView.findViewById(ids[i]).setVisibility(i < group.size() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	/**
	 * Rebuilds the whole demo list with the same kids_N.jpg paths that PhotoActivity assigns, and
	 * takes the index whose path matches the tapped item. With no match the index stays 0.
	 */
	private Extra demoData(JSONObject thisO) {
		Extra extra = null;
		try {
			JSONObject jo = Util.loadJSONFromCache("photos.json", activity);
			JSONArray newJoa = new JSONArray();
			JSONArray jarray = jo.getJSONArray("Photo");
			final int count = jarray.length();
			int index = 0;
			for (int i = 0; i < count; i++) {
				JSONObject item = jarray.getJSONObject(i);
				item.put("path", "kids_" + (i+1) + ".jpg");
				newJoa.put(item);
				if (thisO.getString("path").equals(item.getString("path"))) {
					index = i;
				}
			}
			extra = new Extra(newJoa.toString(), index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return extra;
	}
	
	/**
	 * For regular users the rows are flattened back into one list in display order, and the tapped
	 * item is found by its thumb value. If several items share a thumb the last one wins; if none
	 * match, the gallery opens at 0.
	 */
	private Extra loadData(JSONObject thisO) {
		Extra extra = null;
		DEApplication app = (DEApplication) activity.getApplication();

		if (app.isDemoUser()) {
			extra = demoData(thisO);
		} else {
			List<JSONObject> jos = new ArrayList<JSONObject>();
			for (Object g : groups) {
				List<JSONObject> row = (List<JSONObject>) g;
				for (JSONObject jo : row) {
					jos.add(jo);
				}
			}
			try {
				JSONArray newJoa = new JSONArray();
				int i = 0, index = 0;
				for (JSONObject jo : jos) {
					newJoa.put(jo);
					if (jo.getString("thumb").equals(thisO.getString("thumb"))) {
						index = i;
					}
					i++;
				}
				extra = new Extra(newJoa.toString(), index);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return extra;
	}

	public void onClick(View v) {
		Intent intent = new Intent(activity, FullScreenGalleryActivity.class);
		JSONObject jo = (JSONObject) v.getTag();
		Extra extra = loadData(jo);
		// A JSON error leaves extra null, and then no gallery is opened.
		if (extra != null) {
			intent.putExtra("JSONS", extra.jsonString);
			intent.putExtra("index", extra.index);
			activity.startActivity(intent);
		}
	}

	class Extra {
		public Extra(String jsonStr, int index) {
			jsonString = jsonStr;
			this.index = index;
		}
		String jsonString;
		int index;
	}
}
