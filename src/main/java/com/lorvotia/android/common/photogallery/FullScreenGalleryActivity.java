/*
 * Builds a black full-screen ViewPager in code whose pages are made on demand from the photos
 * array parsed from the intent. Each page stacks an image filling the page and a caption bar at
 * the bottom. The image comes either from the app's assets or from a URL loaded by
 * UrlImageViewHelper.
 */
package com.lorvotia.android.common.photogallery;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.lorvotia.android.common.ImageUtil;
import com.lorvotia.android.common.Util;
import com.lorvotia.android.disney.education.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen pager of photos. Extras: "JSONS" (JSONArray of {thumb, title[, path]}; an object
 * with "path" is a demo photo in assets demo.bundle/, else "thumb" is its URL), "index" (first page).
 */
public class FullScreenGalleryActivity extends Activity {
	private JSONArray photos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		try {
			// A missing or unparsable extra leaves an empty array, so the pager shows no pages
			// instead of failing.
			photos = new JSONArray(getIntent().getStringExtra("JSONS"));
		} catch (Exception e) {
			photos = new JSONArray();
		}
		ViewPager pager = new ViewPager(this);
		// Gives the pager an id so its state can be saved and restored with the window.
		pager.setId(R.id.viewPager);
		pager.setBackgroundColor(Color.BLACK);
		pager.setAdapter(new PhotoPagerAdapter());
		// The adapter is set first so the requested page exists. ViewPager clamps an index beyond
		// the last page.
		pager.setCurrentItem(getIntent().getIntExtra("index", 0));
		setContentView(pager);
	}

	private class PhotoPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return photos.length();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page view is its own key, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			FrameLayout page = new FrameLayout(FullScreenGalleryActivity.this);
			ImageView iv = new ImageView(FullScreenGalleryActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			page.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			TextView tv = new TextView(FullScreenGalleryActivity.this);
			tv.setTextColor(Color.WHITE);
			tv.setBackgroundColor(0x99000000);
			tv.setTextSize(16);
			tv.setGravity(Gravity.CENTER);
			// 10 dp of caption padding, converted with the screen density.
			int pad = (int) (10 * getResources().getDisplayMetrics().density);
			tv.setPadding(pad, pad, pad, pad);
			page.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			try {
				JSONObject jo = photos.getJSONObject(position);
				// A "path" entry is read from the bundled assets. If that asset is missing, the
				// image is simply left empty.
				if (jo.has("path")) {
					iv.setImageBitmap(ImageUtil.loadBitmapFromAssetNoThrow(FullScreenGalleryActivity.this,
							"demo.bundle/" + jo.getString("path")));
				} else {
					UrlImageViewHelper.setUrlDrawable(iv, Util.urlEncode(jo.getString("thumb")));
				}
				tv.setText(jo.optString("title"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages that scroll out of the pager's kept range are removed here and rebuilt by
			// instantiateItem when needed again.
			container.removeView((View) object);
		}
	}
}
