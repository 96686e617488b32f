/*
 * Reuses NewsActivity's list, paging and refresh logic for promotions. Demo data comes from
 * promotions.json, and network data comes from the news/get_promotion path. In both cases the
 * first element of the Promotion array is an object whose values Util.sortedJOValues turns into
 * the row list.
 */
package com.lorvotia.android.disney.education.news;

import com.lorvotia.android.common.Util;
import com.lorvotia.android.disney.education.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionActivity extends NewsActivity {

	@Override
	protected void loadDemoData() {
		try {
			adapter.clearItems();

			JSONObject jo = Util.loadJSONFromCache("promotions.json", this);
			JSONArray joa = jo.getJSONArray("Promotion");
			jo = (JSONObject) joa.get(0);
			// Rows are this object's values, not array elements, so their order comes from
			// sortedJOValues.
			List<JSONObject> list = Util.sortedJOValues(jo);
			
			adapter.addItems(list);
			adapter.notifyDataSetChanged();
			mListView.stopRefresh();
			mListView.stopLoadMore();
			mListView.setRefreshTime(getString(R.string.just_now));
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public String getPath() {
		return "news/get_promotion";
	}
	
	@Override
	public void onFetechJSONSuc(JSONObject jo, String path, Object uo) {
		removeLoadingView();
		boolean more = uo.equals("true");
		if(path.equals(getPath())) {
			try {
				totalCount = jo.getInt("TotalRecord");
				mListView.setPullLoadEnable(totalCount > 10 ? true : false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!more) { // then need to clear list and reset cursor
				adapter.clearItems();
				curPageNo = 1;
			} else {
				curPageNo++;
			}
			try {
				// Each response's first Promotion object is appended on load-more, or replaces the
				// list on refresh.
				JSONObject jobject = (JSONObject) jo.getJSONArray("Promotion").get(0);
				List<JSONObject> list = Util.sortedJOValues(jobject);				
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
