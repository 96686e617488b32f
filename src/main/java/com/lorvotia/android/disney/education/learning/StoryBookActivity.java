/*
 * Shows one story book as a page-curl view built from a folder given by the "path" intent extra,
 * whose meta.json is an array of pages, each with a "bg" image and an "audios" list of button
 * "location"s in image pixels. PageProvider draws each page, fitted and centered on white with its
 * audio buttons, and records where the buttons landed so a tap can open the page full screen with
 * the hit button's index. A seek bar mirrors the current page both ways, and the title extra is
 * split into an English and a Chinese part.
 */
package com.lorvotia.android.disney.education.learning;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvotia.android.common.CommonActivity;
import com.lorvotia.android.common.ImageUtil;
import com.lorvotia.android.common.Util;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.R;

import fi.harism.curl.CurlPage;
import fi.harism.curl.CurlView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryBookActivity extends CommonActivity implements SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Wider than tall shows two pages with margins; otherwise one page fills the view.
	 */
	private class SizeChangedObserver implements CurlView.SizeChangedObserver {
		public void onSizeChanged(int w, int h) {
			if (w > h) {
				mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
				mCurlView.setMargins(.1f, .05f, .1f, .05f);
			} else {
				mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
				mCurlView.setMargins(0f, 0f, 0f, 0f);
			}
		}
	}
	
	private class PageProvider implements CurlView.PageProvider {

		/**
		 * Button rectangles per page index, as flattened Rect strings, rewritten each time a page
		 * is drawn so they match the latest size.
		 */
		Map<Integer, ArrayList<String>> imageRects = new HashMap<Integer, ArrayList<String>>();
		
		JSONArray metaArray;
		
		File tempFolderPath;
		
		@Override
		public int getPageCount() {
			return metaArray.length();
		}
		
		/**
		 * The image is scaled to the full width and, if then too tall, to the full height instead,
		 * then centered: a 1000 by 500 image on an 800 by 600 page becomes 800 by 400 at top 100,
		 * and a 500 by 1000 image becomes 300 by 600 at left 250.
		 */
		private Bitmap loadBitmap(int width, int height, int index) {
			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.WHITE);
			Canvas c = new Canvas(b);
			
			String page = null;
			try {
				JSONObject jo = metaArray.getJSONObject(index);
				page = jo.getString("bg");
			} catch( Exception ex ) {
				
			}
			// A page without "bg" stays white.
			if (page == null) return b;
			File imagePath = new File(this.tempFolderPath, page);
			Drawable d = Drawable.createFromPath(imagePath.getAbsolutePath());
			
			// Both are zero, so the grey rectangle lies exactly under the image.
			int margin = 0;
			int border = 0;
			Rect r = new Rect(margin, margin, width - margin, height - margin);

			Point imageSize = ImageUtil.getImageFilePixelSize(imagePath);
			int imageIntrinsicWidth = imageSize.x;
			int imageIntrinsicHeight = imageSize.y;

			int imageWidth = r.width() + 0;
			int imageHeight = imageWidth  * imageIntrinsicHeight/imageIntrinsicWidth;
			if (imageHeight > r.height() + 0) {
				imageHeight = r.height() + 0;
				imageWidth = imageHeight * imageIntrinsicWidth / imageIntrinsicHeight;
			}
			r.left += ((r.width() - imageWidth) / 2) - border;
			r.right = r.left + imageWidth + border + border;
			r.top += ((r.height() - imageHeight) / 2) - border;
			r.bottom = r.top + imageHeight + border + border;

			Paint p = new Paint();
			p.setColor(0xFFC0C0C0);
			c.drawRect(r, p);
			r.left += border;
			r.right -= border;
			r.top += border;
			r.bottom -= border;

			d.setBounds(r);
			d.draw(c);
			
			{
				try {
					JSONObject jo = metaArray.getJSONObject(index);
					JSONArray audios = jo.getJSONArray("audios");
					Drawable btnImage = getResources().getDrawable(R.drawable.audio_3);
					
					ArrayList<String> btnRects = new ArrayList<String>();
					for(int i=0;i<audios.length();i++) {
						JSONObject audio = audios.getJSONObject(i);
						String location = audio.getString("location");
						String[] cs = location.split(",");
						int x = Integer.parseInt(cs[0]);
						int y = Integer.parseInt(cs[1]);
						int size = dipToPx(30);
						// Locations are scaled from image pixels to the drawn rectangle and the 30
						// dip button is centered on them: x 500 in a 1000-pixel-wide image drawn
						// 800 wide lands at left + 400 - size / 2.
						int newx = r.left + (r.width() * x / imageIntrinsicWidth) - size/2;
						int newy = r.top + (r.height() * y / imageIntrinsicHeight) - size/2;
						Rect btnRec = new Rect(newx, newy, newx + size, newy + size);
						btnImage.setBounds(btnRec);
						btnImage.draw(c);
						btnRects.add(btnRec.flattenToString());
					}
					imageRects.put(index, btnRects);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return b;
		}

		@Override
		public void updatePage(CurlPage page, int width, int height, int index) {
			Bitmap front = loadBitmap(width, height, index);
			
			page.setTexture(front, CurlPage.SIDE_FRONT);
			page.setColor(Color.WHITE, CurlPage.SIDE_BACK);
		}

		@Override
		public void onTap(int index, Point point) {
			ArrayList<String> btnRects =  imageRects.get(index);
			
			// Stays -1 when the tap misses every button; the full-screen page is opened either
			// way.
			int itemIndex = -1;
			if( btnRects != null ) {
				for(String r : btnRects) {
					Rect btnRect = Rect.unflattenFromString(r);
					if( btnRect.contains(point.x, point.y) == true ) {
						itemIndex = btnRects.indexOf(r);
						break;
					}
				}
			}
			
			
			Intent intent = new Intent(StoryBookActivity.this, FullScreenStoryBookPageActivity.class);
			try {
				intent.putExtra("items", metaArray.getJSONObject(index).getJSONArray("audios").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.putExtra("clickedItemIndex",  itemIndex);
			// The tapped page's image, as its audios are the tapped page's too.
			intent.putExtra("imagePath",  new File(tempFolderPath, metaArray.optJSONObject(index).optString("bg")).getAbsolutePath());
			startActivity(intent);
		}

		@Override
		public void onCurrentIndexSelected(final int index) {
			// Runs on the UI thread because it moves the seek bar; the page JSON is kept even when
			// "bg" is missing, while the image path then keeps its earlier value.
			StoryBookActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					seekBar.setProgress(index);
					
					String page = null;
					try {
						JSONObject jo = metaArray.getJSONObject(index);
						currentPageJSON = jo;
						page = jo.getString("bg");
					} catch( Exception ex ) {
						
					}
					if( page != null ) {
						File imagePath = new File(PageProvider.this.tempFolderPath, page);
						currentImagePath = imagePath.getAbsolutePath();
					}
				}
			});
		}
	}

	private JSONObject currentPageJSON;
	private String currentImagePath;
	
	private CurlView mCurlView;
	
	private TextView pageProgressLabel;
	private SeekBar seekBar;
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Shows a 1-based page of the total: progress 0 with maximum 9 reads "1 / 10".
		pageProgressLabel.setText((progress+1) + " / " + (seekBar.getMax()+1));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int progress = seekBar.getProgress();

		pageProgressLabel.setText((progress+1) + " / " + (seekBar.getMax()+1));
		// Releasing the thumb turns the curl view to that page; onCreate also calls this to set
		// the first label.
		mCurlView.setCurrentIndex(progress);
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.activity_storybook);
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        this.seekBar = seekBar;
        
        pageProgressLabel = (TextView)findViewById(R.id.pagerIndex);
        
        TextView tv = (TextView)findViewById(R.id.nav_top_title_tv);
        String title = this.getIntent().getStringExtra("title");
        // A title "A|B" shows A when the app is in English and B otherwise; the split is at the
        // first bar, and a title with no bar, or no title, clears the text.
        if (title != null && title.indexOf("|") >= 0) 
		{
		    int index = title.indexOf("|");
		    String titleForEnglish = title.substring(0, index);
		    String titleForChinese = title.substring(index+1);
		    
    		DEApplication app = (DEApplication) DEApplication.getContext();
			if( app.isEnglish() == true) {
				tv.setText(titleForEnglish);
			} else {
				tv.setText(titleForChinese);
			}
        } else {
        	tv.setText(null);
        }
        
        
		String path = this.getIntent().getStringExtra("path");
		File tempFolder = new File(path);

		File jsonFile = new File(tempFolder, "meta.json");

		JSONArray meta = Util.loadJSONArrayFromFile(jsonFile);
		
		// With no pages the curl view is kept but gets no page provider.
		mCurlView = (CurlView) findViewById(R.id.curl);
		if( meta.length() > 0 ) {
	        PageProvider pp = new PageProvider();
			pp.metaArray = meta;
			pp.tempFolderPath = tempFolder;
	        mCurlView.setPageProvider(pp);
	        mCurlView.setSizeChangedObserver(new SizeChangedObserver());
	        
	        {
	            int index = 0;
	            mCurlView.setCurrentIndex(index);
	            mCurlView.setBackgroundColor(0xFF202830);
	        }
			
		}
        
		// Progress runs from 0 to length - 1, matching the curl view's page indices.
		seekBar.setMax(meta.length() - 1);
		this.onStopTrackingTouch(seekBar);
    }
    
	@Override
	public void onPause() {
		super.onPause();
		// Pausing and resuming are passed on to the curl view so its drawing follows the
		// activity's lifecycle.
		mCurlView.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mCurlView.onResume();
	}
	
	/**
	 * Hands the current page index over a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mCurlView.getCurrentIndex();
	}
	
}
