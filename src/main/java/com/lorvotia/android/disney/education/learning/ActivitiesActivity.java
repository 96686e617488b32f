/*
 * Builds a swipeable set of activity pages from the folder named by the launching intent's
 * "dataFolderPath" extra. It reads that folder's meta.json into a static list of ActivityPageItem
 * entries, which both the pager adapter and each page fragment read. Each page holds a background
 * file name plus points that are either clickable, carrying mp3 names, or tips, carrying text, and
 * each fragment hands these to an ItemsPageView. The adapter records each fragment it creates by
 * position, so that selecting a page can call restoreUnTouch on every other recorded page. Pausing
 * sends a "mute" broadcast.
 */
package com.lorvotia.android.disney.education.learning;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvotia.android.common.ItemsPageView;
import com.lorvotia.android.common.Util;
import com.lorvotia.android.disney.education.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitiesActivity extends FragmentActivity implements ViewPager.OnPageChangeListener{
	private ActivityPageFragmentAdapter adapter;
	private ItemsPageView pageView;
	private File dataFolder;
	/**
	 * Static so the static fragment class can reach it through pages.get(fragVal); initViews
	 * replaces it with a new list on each call, so the most recently built data is what every
	 * fragment sees.
	 */
	private static List<ActivityPageItem> pages;
	private LayoutInflater inflater;
	
	public void onNavBack(View v) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each pause sends a broadcast that carries only the "mute" action and no extras.
		Intent intent = new Intent();
		intent.setAction("mute");
		sendBroadcast(intent); // 发送 action 为 mute 的广播
	}

	public void initViews() {
		// The launching intent must carry this extra; new File(null) throws a
		// NullPointerException.
		String dataFolderPath = getIntent().getStringExtra("dataFolderPath");
		dataFolder = new File(dataFolderPath);
		// The null check below covers a missing or unreadable meta.json, which leaves the list
		// empty.
		JSONArray joa = Util.loadJSONArrayFromFile(new File(dataFolderPath, "meta.json"));
		// Without a readable meta.json the screen has no pages, not an earlier folder's.
		pages = new ArrayList<ActivityPageItem>();
		if (joa != null) {
			for (int i = 0, pagesCount = joa.length(); i < pagesCount; i++) {
				// Every page needs a "background" string; a page without one throws to the outer
				// catch, which stops the loop, so if the third of five entries lacks it only the
				// first two pages are shown.
				try {
					JSONObject page = joa.getJSONObject(i);
					ActivityPageItem item = new ActivityPageItem();
					item.bgFileName = page.getString("background");
					item.pageItems = new ArrayList<ItemsPageView.PageItem>();
					item.dataFolderPath = dataFolder;
					
					// "clickables" is optional: a missing array or a malformed entry is swallowed
					// here, keeping the entries added before it; e.g. point "120.5,340" becomes
					// PointF(120.5, 340) and mp3 "a.mp3,b.mp3" becomes a two-name array.
					try {
						JSONArray clickables = page.getJSONArray("clickables");
						for (int j = 0; j < clickables.length(); j++) {
							JSONObject ci = clickables.getJSONObject(j);
							String point = ci.getString("point");
							String[] cs = point.split(",");
							ItemsPageView.PageItem pi = new ItemsPageView.PageItem();
							// A point without a comma leaves cs with one element, so cs[1] throws
							// and ends this list at that entry.
							pi.location = new PointF(Float.parseFloat(cs[0]), Float.parseFloat(cs[1]));
							pi.mp3Files = ci.getString("mp3").split(",");
							item.pageItems.add(pi);
						}
					} catch (Exception e2) {
					}
					
					// Tips go into the same pageItems list after the clickables, with tip text set
					// and mp3Files left unset.
					try {
						JSONArray clickables = page.getJSONArray("tips");
						for (int j = 0; j < clickables.length(); j++) {
							JSONObject ci = clickables.getJSONObject(j);
							String point = ci.getString("point");
							String[] cs = point.split(",");
							ItemsPageView.PageItem pi = new ItemsPageView.PageItem();
							pi.location = new PointF(Float.parseFloat(cs[0]), Float.parseFloat(cs[1]));
							pi.tip = ci.getString("text");
							item.pageItems.add(pi);
						}
					} catch (Exception e2) {
					}
					
					pages.add(item);
				} catch (Exception e) {
					break;
				}
			}
		}
		
		// The layout and adapter are set only after pages is filled, because getCount reads
		// pages.size().
		setContentView(R.layout.activity_activities);
		ViewPager vp = (ViewPager)findViewById(R.id.viewPager);
		vp.setOnPageChangeListener(this);
		ActivityPageFragmentAdapter adapter = new ActivityPageFragmentAdapter(getSupportFragmentManager());
		vp.setAdapter(adapter);
		// Must be assigned before the onPageSelected call below, which reads
		// adapter.mPageReferenceMap.
		this.adapter = adapter;
		// Called directly so the title shows the first page, e.g. "(1/4)".
		onPageSelected(0);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	// Since this is an object collection, use a FragmentStatePagerAdapter,
	// and NOT a FragmentPagerAdapter.
	class ActivityPageFragmentAdapter extends FragmentStatePagerAdapter {
		/**
		 * Position to fragment, for fragments built by getItem; onPageSelected walks it to reset
		 * the pages that are not shown.
		 */
		private Map<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();
		
	    public ActivityPageFragmentAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public Fragment getItem(int i) {
	    	Fragment fragment = ActivityPageFragment.init(i);
	    	mPageReferenceMap.put(i, fragment);
	        return fragment;
	    }

	    @Override
	    public int getCount() {
	        return pages.size();
	    }
	    
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	    	// The page being destroyed; pages restored after a rotation are not in the map.
	    	ActivityPageFragment frame = (ActivityPageFragment)object;
	    	ItemsPageView pageView = frame.pageView;
	    	// The page is reset before it is dropped from the map and destroyed.
	    	pageView.restoreUnTouch();
	        mPageReferenceMap.remove(position);
	        super.destroyItem(container, position, object);
	        Log.e("XXX", "destroyItem");
	    }
	}

	// Instances of this class are fragments representing a single
	// object in our collection.
	public static class ActivityPageFragment extends Fragment {
		/**
		 * Index into pages, taken from the "val" argument.
		 */
		int fragVal;
		ItemsPageView pageView;
		
		static ActivityPageFragment init(int val) {
			ActivityPageFragment fragment = new ActivityPageFragment();

			// Supply val input as an argument.
			Bundle args = new Bundle();
			args.putInt("val", val);
			
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Fragments built through init always carry "val"; without arguments the index falls
			// back to 1.
			fragVal = getArguments() != null ? getArguments().getInt("val") : 1;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			ItemsPageView rootView = (ItemsPageView) inflater.inflate(R.layout.view_activity_page, container, false);
			ActivityPageItem page = pages.get(fragVal);
			rootView.bgFileName = page.bgFileName;
			// The cast holds because initViews always builds pageItems as an ArrayList.
			rootView.items = (ArrayList<ItemsPageView.PageItem>) page.pageItems;
			rootView.dataFolder = page.dataFolderPath;
			// Kept so the adapter and activity can call restoreUnTouch; it stays null until
			// onCreateView runs.
			pageView = rootView;
			return rootView;
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int pageIndex) {
		Log.e("XXX", "pageIndex=" + pageIndex);
		TextView titleTv = (TextView)findViewById(R.id.nav_top_title_tv);
		if (titleTv != null && pages != null) {
			// e.g. pageIndex 2 with five pages gives "<Activity> (3/5)".
			titleTv.setText(getString(R.string.Activity) + " (" + (pageIndex + 1) + "/" + pages.size() + ")");
		}
		// Every recorded page except the selected one is reset.
		for (int key: adapter.mPageReferenceMap.keySet()) {
			ActivityPageFragment frame = (ActivityPageFragment)adapter.mPageReferenceMap.get(key);
			ItemsPageView pageView = frame.pageView;
			if (key != pageIndex) {
				pageView.restoreUnTouch();
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
}
