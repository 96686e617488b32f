/*
 * Lists photos in rows of three, refreshed by pulling down and extended by pulling up. Regular
 * users request pages of 30 from medias/get_photo and pass "true" or "false" as the request's user
 * object. The response uses that value to decide whether to replace the list or append to it. Demo
 * users get the whole bundled photo list after a two-second delay. Loading more is enabled only
 * after the first response.
 */
package com.lorvotia.android.disney.education.media;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.lorvotia.android.common.CommonActivity;
import com.lorvotia.android.common.Util;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.R;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoActivity extends CommonActivity implements XListView.IXListViewListener {

	private XListView mListView;
	private PhotoAdapter adapter;
	private Handler mHandler;
	/**
	 * Last page received. A fresh load sets it to 1 and each appended page increments it, so a
	 * load-more asks for curPageNo + 1.
	 */
	private int curPageNo;
	private boolean loadMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(false);
		mListView.setDivider(null);
		adapter = new PhotoAdapter(this);
		adapter.inFlater = LayoutInflater.from(this);
		mListView.setAdapter(adapter);
		mListView.setXListViewListener(this);
		mHandler = new Handler();
		startLoadingData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		DEApplication.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Photo Media").build());
	}

	private void startLoadingData() {
		addLoadingView(getResources().getString(R.string.loading));
		loadData(false);
	}

	private void loadDemoData() {
		removeLoadingView();
		adapter.clearItems();
		JSONObject jo;
		try {
			jo = Util.loadJSONFromCache("photos.json", this);
			JSONArray jarray = jo.getJSONArray("Photo");
			List<JSONObject> list = new ArrayList<JSONObject>();
			final int count = jarray.length();
			for (int i = 0; i < count; i++) {
				JSONObject item = jarray.getJSONObject(i);
				// Demo photos get the paths kids_1.jpg, kids_2.jpg and so on by position.
				// PhotoAdapter uses these paths to load the images from the assets and to find the
				// tapped photo.
				item.put("path", "kids_" + (i+1) + ".jpg");
				list.add(item);
			}
			adapter.addItems(list);
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.just_now));
	}

	private void loadData(final boolean more) {
		DEApplication app = (DEApplication) getApplication();
		if (app.isDemoUser()) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					adapter.clearItems();
					loadDemoData();
				}
			}, 2000);
		} else {
			JSONObject me;
			try {
				me = app.getMe();

				String ps = "class_nid=" + me.getString("class_nid") + "&pageNo="
				+ (more ? curPageNo + 1 : 1) + "&pageSize=" + 30;
				doNetworkInteraction("medias/get_photo", ps, true, false, false,
						more + "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}

	public void onFetechJSONSuc(JSONObject jo, String path, Object uo) {
		removeLoadingView();
		mListView.setPullLoadEnable(true);
		super.onFetechJSONSuc(jo, path, uo);
		// The user object is the string form of the more flag passed in by loadData.
		boolean more = uo.equals("true");
		if (path.equals("medias/get_photo")) {
			if (!more) {
				adapter.clearItems();
				curPageNo = 1;
			} else {
				curPageNo++;
			}
			try {
				JSONArray jarray = jo.getJSONArray("Photo");
				List<JSONObject> list = new ArrayList<JSONObject>();
				final int count = jarray.length();
				for (int i = 0; i < count; i++) {
					JSONObject item = jarray.getJSONObject(i);
					list.add(item);
				}
				
				adapter.addItems(list);
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mListView.stopRefresh();
			mListView.stopLoadMore();
			mListView.setRefreshTime(getString(R.string.just_now));
		}

	}

	@Override
	public void onRefresh() {
		loadData(false);
	}

	@Override
	public void onLoadMore() {
		loadData(true);
	}

}
