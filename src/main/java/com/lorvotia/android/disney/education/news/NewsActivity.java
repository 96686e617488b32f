/*
 * Shows a pull-to-refresh, paged news list backed by NewsAdapter. Demo users get items from the
 * cached news.json, and their refresh or load-more only closes the indicators after two seconds.
 * Other users fetch pages of ten through doNetworkInteraction. The string "true" or "false" is
 * passed along so onFetechJSONSuc knows whether to append a page or replace the list. totalCount
 * and curPageNo carry the paging state between calls. PromotionActivity overrides getPath,
 * loadDemoData and the response handler to reuse this flow.
 */
package com.lorvotia.android.disney.education.news;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;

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

public class NewsActivity extends CommonActivity implements XListView.IXListViewListener {

	protected XListView mListView;
	protected NewsAdapter adapter;
	protected Handler mHandler;
	/**
	 * Read from TotalRecord on each response; 0 until the first one arrives.
	 */
	protected int totalCount;
	/**
	 * The page number last loaded; it changes only in onFetechJSONSuc, so a failed request leaves
	 * it where it was.
	 */
	protected int curPageNo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		
		mListView = (XListView) findViewById(R.id.xListView);
		// Kept off until loaded data shows more than ten items.
		mListView.setPullLoadEnable(false);
		mListView.setDivider(null);
		adapter = new NewsAdapter(this);
		// getView uses this inflater, so it must be set before the list asks for rows.
		adapter.inFlater = LayoutInflater.from(this);
		mListView.setAdapter(adapter);
		mListView.setXListViewListener(this);
        mHandler = new Handler();
		
		DEApplication app = (DEApplication) getApplication();
		if(app.isDemoUser()) {
			loadDemoData();
		} else {
			// The loading view is removed when a response arrives in onFetechJSONSuc.
			addLoadingView(getString(R.string.loading));
			loadData(false);
		}		
	}

	protected void loadDemoData() {
		try {
			adapter.clearItems();

			JSONObject jo = Util.loadJSONFromCache("news.json", this);
			JSONArray joa = jo.getJSONArray("News");
			
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < joa.length(); i++) {
				list.add((JSONObject) joa.get(i));
			}
			adapter.addItems(list);
			adapter.notifyDataSetChanged();
			mListView.stopRefresh();
			mListView.stopLoadMore();
			mListView.setRefreshTime(getString(R.string.just_now));

			// Ten matches the network page size.
			mListView.setPullLoadEnable(list.size() > 10 ? true : false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public void onRefresh() {
		DEApplication app = (DEApplication) getApplication();
		if(app.isDemoUser()) {
			// Demo data is not reloaded; only the header is closed after 2000 ms.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.stopRefresh();
					mListView.stopLoadMore();
					mListView.setRefreshTime(getString(R.string.just_now));
				}
	        }, 2000);
		} else {
			loadData(false);
		}
	}

	public void onLoadMore() {
		DEApplication app = (DEApplication) getApplication();
		if(app.isDemoUser()) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.stopRefresh();
					mListView.stopLoadMore();
					mListView.setRefreshTime(getString(R.string.just_now));
				}
	        }, 2000);
		} else {
			// Loads the next page when the total is unknown (0) or not yet reached. With a total
			// of 25 and 20 shown it loads; with 20 of 20 it only closes the footer after one
			// second.
			if(totalCount == 0 || totalCount > adapter.getCount()) {
				loadData(true);
			} else {
		        mHandler.postDelayed(new Runnable() {
		            @Override  
		            public void run() {
		        		mListView.stopRefresh();
		        		mListView.stopLoadMore();
		        		mListView.setRefreshTime(getString(R.string.just_now));
		            }
		        }, 1000);				
			}
		}
	}	
	
	private void loadData(boolean more) {
		DEApplication app = (DEApplication) getApplication();
		try {
			// A refresh always asks for page 1; loading more with curPageNo at 2 asks for page 3.
			// The trailing "" + more becomes the "true" or "false" string returned as uo.
			String params = "center_nid=" + app.getMe().getString("center_nid") + 
				"&pageNo=" + (more ? (curPageNo + 1) : 1) + 
				"&pageSize=" + 10;
			doNetworkInteraction(getPath(), params, true, false, false, "" + more);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getPath() {
		return "news/get_news";
	}

	public void onFetechJSONSuc(JSONObject jo, String path, Object uo) {
		removeLoadingView();
		super.onFetechJSONSuc(jo, path, uo);
		// Matches the string built in loadData, so uo must not be null.
		boolean more = uo.equals("true");
		if(path.equals(getPath())) {
			try {
				totalCount = jo.getInt("TotalRecord");
				// Depends on the total alone, not on how many items remain unloaded.
				mListView.setPullLoadEnable(totalCount > 10 ? true : false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A refresh replaces the list and resets paging; a successful extra page advances
			// curPageNo by one.
			if(!more) { // then need to clear list and reset cursor
				adapter.clearItems();
				curPageNo = 1;
			} else {
				curPageNo++;
			}
			try {
				JSONArray jarray = jo.getJSONArray("News");					
				List<JSONObject> list = new ArrayList<JSONObject>();
				int count = jarray.length();
				for(int i = 0; i < count; i++) {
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
}
