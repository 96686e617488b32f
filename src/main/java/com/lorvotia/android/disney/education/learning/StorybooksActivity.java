/*
 * Shows the current term's storybooks as ViewPager pages of cover images, and opens a tapped book
 * once its zip is on disk. Each cover's ImageView carries its storybook index as a tag and this
 * activity as its click listener. onClick reads the matching entry from the term's "storybooks"
 * JSON array and downloads the versioned zip if it is missing. enterStorybook then unzips it and
 * starts StoryBookActivity with the folder path and title. Downloads run on new threads, and every
 * UI change is posted back with runOnUiThread.
 */
package com.lorvotia.android.disney.education.learning;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorvotia.android.common.CommonFragmentActivity;
import com.lorvotia.android.common.ImageUtil;
import com.lorvotia.android.common.SecurityUtil;
import com.lorvotia.android.common.UnzipCompletion;
import com.lorvotia.android.common.Util;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;
import com.lorvotia.android.disney.education.Term;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorybooksActivity extends CommonFragmentActivity implements  View.OnClickListener, ViewPager.OnPageChangeListener {
    private LayoutInflater inflater;
    
	/**
	 * Called from onCreate and again after a term change, so the freshly inflated ViewPager gets
	 * this page listener; its adapter is attached only in onStart.
	 */
	public void initViews() {
		setContentView(R.layout.activity_storybooks);
		ViewPager vp = (ViewPager)findViewById(R.id.viewPager);
		vp.setOnPageChangeListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ViewPager vp = (ViewPager)findViewById(R.id.viewPager);
		vp.setAdapter(null);
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		ViewPager vp = (ViewPager)findViewById(R.id.viewPager);
		StoryBooksAdapter adapter = new StoryBooksAdapter(getSupportFragmentManager());
		vp.setAdapter(adapter);
	}

	public void onMoreTerm(View v) {
		Intent intent = new Intent(this, CoursesActivity.class);
		// Request code 100 is the value onActivityResult checks.
		startActivityForResult(intent, 100);
	}
	
	 @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
           if (requestCode == 100) {
                if (resultCode == RESULT_OK) {
                    String termId = data.getStringExtra("termId");
                    // A new term always starts at the session "<termId>-1-1", so picking F2B
                    // gives "F2B-1-1".
                    String sid = termId + "-1-1";
                    MetaDataCenter.sharedInstance().setCurrentSession(sid);
                    
                    initViews();
                    // This cast requires the activity to be hosted inside a LearningActivity; any
                    // other parent throws ClassCastException.
                    LearningActivity learningActivity = (LearningActivity)getParent();
                    learningActivity.setupIntent();
                }
           }
      }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}


	
	/**
	 * Unzipping runs through Util, and its completion is posted to the UI thread, where the
	 * loading view is removed and either an error toast is shown (null folder) or the reader is
	 * started.
	 */
	private void enterStorybook(final File zipFile, final String title) {
		addLoadingView(getString(R.string.loading));
		Util.copyAndUnzipToTmpFolder(zipFile, new UnzipCompletion() {
			public void onZipFileCopiedAndUnziped(File srcFile, final File unzippedFolderPath) {
				runOnUiThread(new Runnable() {
					public void run() {
						removeLoadingView();
						Log.d("XXX", "final path=" + unzippedFolderPath);
						if ( unzippedFolderPath == null ) {
							Toast.makeText(StorybooksActivity.this, R.string.networkError, Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(StorybooksActivity.this, StoryBookActivity.class);
							intent.putExtra("path", unzippedFolderPath.getAbsolutePath());
							intent.putExtra("title", title);
							startActivity(intent);
						}
					}
				});
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// The tag must be the Integer index set in getViewOfPageIndex; a null tag would fail on
		// unboxing.
		int index = (Integer)v.getTag();
		
    	Term t = MetaDataCenter.sharedInstance().getCurrentTerm();
    	JSONObject jo = t.newTermJSON;
    	
    	JSONArray sbs = null;
    	try {
			sbs = jo.getJSONArray("storybooks");
		} catch (Exception e) {
		}
    	
    	// A term without storybooks, or an index past the array's end (sb stays null), makes the
    	// tap do nothing.
    	if (sbs == null || sbs.length() <= 0)
    		return;
    	
    	JSONObject sb = null;
    	try {
			sb = sbs.getJSONObject(index);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	
    	if (sb == null)
    		return;

    	String zipName = null;
    	String localZipName = null;
    	try {
    		zipName = sb.getString("zip");
    		// The version prefix makes each version a separate local file, so a new version is
    		// downloaded fresh: version 3 with zip "a.zip" gives "V3_a.zip". A missing "zip" or
    		// "version" leaves a name null, and the check below returns.
    		localZipName = "V" + sb.getInt("version") + "_" + zipName;
    	} catch (Exception e) {
    	}
    	
    	// The title is optional and falls back to an empty string.
    	String title = "";
    	try {
    		title = sb.getString("title");
    	} catch (Exception e) {
    	}
    	final String finalTitle = title;
    	if ((zipName == null) || (localZipName == null))
    		return;
    	
    	File localZipFile = MetaDataCenter.sharedInstance().getCurrentTermNewDataPathForStoryBook();
    	final File localZipFilePath = new File(localZipFile, localZipName);
    	
    	// A zip already on disk for this version skips the download entirely.
    	if (localZipFilePath.exists()) {
			Log.d("XXX", "exists");
			enterStorybook(localZipFilePath, finalTitle);
    	} else {
    		final String zipURL = MetaDataCenter.sharedInstance().getCurrentNewTermURL() + "/storybooks/" + zipName;
			addLoadingView("0%");
        	new Thread() {
        		public void run() {
        			Util.downloadContentFromURLToFile(zipURL, localZipFilePath, new Util.DownloadDelegate() {
						@Override
						public void onProgress(final float f) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setLoadingPercentage(f);
								}
							});
						}
						
						@Override
						public void onFinish(boolean ok) {
							runOnUiThread(new Runnable() {
								public void run() {
									removeLoadingView();
									// Success is judged by whether the file exists, not by the ok
									// flag.
									if ( !localZipFilePath.exists() ) {
										Toast.makeText(StorybooksActivity.this, R.string.networkError, Toast.LENGTH_SHORT).show();
									} else {
										enterStorybook(localZipFilePath, finalTitle);
									}
								}
							});
						}
        			});
        		}
        	}.start();
    	}
	}

	



	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int pageIndex) {
		Log.d("123", "pageIndex=" + pageIndex);
		
	}

	/**
	 * Returns null when the term has no storybooks or the index is out of range. The inflater is
	 * created on the first call and reused. The thumbnail is cached in the temp folder under the
	 * MD5 of its URL plus ".jpg", so the same URL always maps to the same file. A cached image is
	 * decoded at sample size 2 with 12dp rounded corners. Otherwise it is downloaded on a new
	 * thread and set on this page's ImageView if the download reports ok. With no "thumbImage",
	 * the cover stays empty.
	 */
	public View getViewOfPageIndex(final int index) {
       if ( inflater == null ) {
    	   inflater = LayoutInflater.from(this);
       }
       	
    	Term t = MetaDataCenter.sharedInstance().getCurrentTerm();
    	JSONObject jo = t.newTermJSON;
    	
    	JSONArray sbs = null;
    	try {
			sbs = jo.getJSONArray("storybooks");
		} catch (Exception e) {
		}
    	
    	if (sbs == null || sbs.length() <= 0)
    		return null;
    	
    	JSONObject sb = null;
    	try {
			sb = sbs.getJSONObject(index);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	
    	if (sb == null)
    		return null;

    	View view = this.inflater.inflate(R.layout.view_storybook_cover, null);
    	final ImageView iv = (ImageView)view.findViewById(R.id.storybook_cover);
    	iv.setTag(index);
    	iv.setOnClickListener(this);
    	
    	String thumbImage = null;
		try {
			thumbImage = sb.getString("thumbImage");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if ( thumbImage != null ) {
			String termURL = MetaDataCenter.sharedInstance().getCurrentNewTermURL();
			final String imageURL = termURL + "/storybooks/" + thumbImage;
			
			String md5 = SecurityUtil.md5(imageURL);
			final File localImage = new File(Util.getTmpFolder(), md5+".jpg");
			if (localImage.exists()) {
				Bitmap bmp = ImageUtil.decodeSampledBitmapFromFile(localImage, 2);
				
	            bmp = ImageUtil.getRoundedCornerBitmap(bmp, dipToPx(12), bmp.getWidth(), bmp.getHeight(), false, false, false, false);
				iv.setImageBitmap(bmp);
			} else {
				addLoadingView(getString(R.string.downloading));
				new Thread() {
					public void run() {
		    			Util.downloadContentFromURLToFile(imageURL, localImage, new Util.DownloadDelegate() {
							@Override
							public void onProgress(float f) {
							}
							
							@Override
							public void onFinish(final boolean ok) {
								runOnUiThread(new Runnable() {
									public void run() {
										removeLoadingView();
										if ( ok ) {
											Bitmap bmp = ImageUtil.decodeSampledBitmapFromFile(localImage, 2);
							    			bmp = ImageUtil.getRoundedCornerBitmap(bmp, dipToPx(12), bmp.getWidth(), bmp.getHeight(), false, false, false, false);
											iv.setImageBitmap(bmp);
										}
									}
								});
							}
		    			});
		    		}
		    	}.start();
			}
		}
    	
		return view;
	}
}
