/*
 * Backs the phonics list: each row shows one .jpg or .png from a folder, ordered by the numbers in
 * its name, beside one button per .mp3 in that folder whose name begins with the image's name. A
 * tap stops any clip, prepares the new one on a worker thread and, back on the UI thread, keeps it
 * as the current player and animates its button. stopMp3 resets all of this: it drops the pending
 * tap, releases the player and restores the idle icon, and it runs on a new tap, on completion and
 * when the activity pauses.
 */
package com.lorvotia.android.disney.education.learning;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvotia.android.common.ImageUtil;
import com.lorvotia.android.disney.education.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class PhonicsAdapter extends  BaseAdapter implements View.OnClickListener {
	private LayoutInflater inflater;
	private String[] imageFiles;
	private PhonicsActivity activity;
	private File folerPath;
	
	/**
	 * Lists the folder once; the image order is fixed here, while the clips are looked up again
	 * for each row.
	 */
	public PhonicsAdapter(PhonicsActivity activity, final File folerPath) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(this.activity);
		this.folerPath = folerPath;
		
		String[] files = folerPath.list();
		// The alphabetical sort comes first because the numeric sort below is stable, so images
		// with equal values stay in name order.
		Arrays.sort(files);
		
		List<String> images = new ArrayList<String>();
		for(String fn : files) {
			if( fn.endsWith(".jpg") || fn.endsWith(".png")) {
				images.add(fn);
			}
		}
		String[] imageArray = images.toArray(new String[images.size()]);
		Arrays.sort(imageArray, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				int result = 0;
				String prefix1 = o1.substring(0, o1.indexOf("."));
				String prefix2 = o2.substring(0, o2.indexOf("."));
				float v1 = getFilNameValue(prefix1);
				float v2 = getFilNameValue(prefix2);
				if( v1 < v2 ) {
					result = -1;
				} else if( v1 > v2 ) {
					result = 1;
				}
				
				return result;
			}
		});
		
		this.imageFiles = imageArray;
		
		this.playingItemAnimationHandler = new Handler();
	}

	private float getValueOfFileNamePrefix(String s) {
		float count  = 0.0f;
		String[] cs = s.split("_");
		for(int i=1;i<cs.length;i++) {
			String c = cs[i];
			if( c.startsWith("0") == true) {
				c = "0." + c.substring(1);
			}
			count += Float.parseFloat(c) * Math.pow(10.0, (cs.length - i));
			Log.e("XXX", s+"=>"+count);
		}
		
		return count;
	}
	
	/**
	 * Reads the underscore-separated fields after the first as digits of a number, the last
	 * weighing 1, the one before 10, and so on; the first field is ignored. A field with a leading
	 * zero counts as its rest minus 0.1, so "a_05" gives 4.9 and sorts just before "a_5" at 5.
	 * Example: "a_1_2" gives 1 * 10 + 2 = 12.
	 */
	private float getFilNameValue(String fn) {
		float value = 0.0f;
		String[] cs = fn.split("_");
		for(int i=1;i<cs.length;i++) {
			String s = cs[i];
			float v = 0.0f;
			if( s.startsWith("0") == true) {
				float tailV = Float.parseFloat(s.substring(1));
				v = tailV - 0.1f;
			} else {
				v = Float.parseFloat(s);
			}
			v *= (float) Math.pow(10.0, (cs.length - 1 - i));
			
			value += v;
		}
		
		Log.e("XXX", fn+"="+value);
		
		return value;
	}

	@Override
	public int getCount() {
		return imageFiles.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Rows cannot be selected or clicked; only the audio buttons inside them react.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_phonics, null);
        }
		
		String imageFileName = imageFiles[position];
		
		ImageView iv = (ImageView)convertView.findViewById(R.id.imageView);
		Display display = activity.getWindowManager().getDefaultDisplay();
		final Point displaySize = new Point();
		display.getSize(displaySize);
		
		File imagePath = new File(this.folerPath, imageFileName);
		Bitmap bmp = ImageUtil.loadBitmapFromFile(imagePath);
		int cornerRadius = activity.dipToPx(12);
		boolean tl = false, tr = false, br = false, bl = false;
		bmp = ImageUtil.getRoundedCornerBitmap(bmp, cornerRadius,bmp.getWidth(), bmp.getHeight(), tl, tr, br, bl);
		
		Drawable d = new BitmapDrawable(bmp);
		iv.setImageDrawable(d);
		
		// The image spans the display width less 95 dip and keeps its aspect ratio: on a
		// 1080-pixel display at density 3 that is 1080 - 285 = 795 pixels, and a 400 by 300 image
		// gets 795 * 300 / 400 = 596 pixels of height.
		final int margin_h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95, activity.getResources().getDisplayMetrics());
		int maxImageWidth = displaySize.x - margin_h;
		int maxImageHeight = maxImageWidth * d.getIntrinsicHeight()/d.getIntrinsicWidth();
		ViewGroup.LayoutParams lp = iv.getLayoutParams();
		lp.width = maxImageWidth;
		lp.height = maxImageHeight;
		iv.setLayoutParams(lp);
		
		LinearLayout btnsPanel = (LinearLayout)convertView.findViewById(R.id.btnsPanel);
		// A reused row still holds the buttons of its earlier image, so they are cleared before
		// this image's are added.
		btnsPanel.removeAllViews();
		
		final int btnSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, activity.getResources().getDisplayMetrics());
		final int btnMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, activity.getResources().getDisplayMetrics());
		
		List<String> mp3Files = new ArrayList<String>();
		String prefix = imageFileName.substring(0, imageFileName.indexOf("."));
		String[] files = this.folerPath.list();
		for(String file : files) {
			// The prefix must end at a "." or "_", so "a_1" takes "a_1.mp3" and "a_1_b.mp3" but not
			// "a_10.mp3".
			if( file.endsWith(".mp3") == true && (file.startsWith(prefix + ".") || file.startsWith(prefix + "_"))) {
				mp3Files.add(file);
			}
		}
		
		for(final String mp3 : mp3Files) {
			Button btn = new Button(activity);
			LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(btnSize, btnSize);
			btnLp.setMargins(0, 0, 0, btnMargin);
			btnsPanel.addView(btn, btnLp);
			btn.setBackground(activity.getResources().getDrawable(R.drawable.audio_3));
			btn.setOnClickListener(this);
			btn.setTag(mp3);
		}
		
		return convertView;
	}
	
	/**
	 * Created in the constructor, so its posts run on the thread that built the adapter.
	 */
	private Handler playingItemAnimationHandler;
	private Button playingBtn;
	/**
	 * Index of the next icon frame; it is not reset between clips, so a new clip may start its
	 * animation mid-cycle.
	 */
	private int playingItemAnimationFrame = 0;
	/**
	 * Shows the next of three icons and reposts itself every 300 ms, cycling 0, 1, 2, 0; only the
	 * removeCallbacks in stopMp3 ends the loop.
	 */
	private Runnable playingItemAnimating = new Runnable() {
		@Override
		public void run() {
			int imageFramesIconIds[] = {
					R.drawable.audio_1,
					R.drawable.audio_2,
					R.drawable.audio_3,
			};
			playingBtn.setBackgroundResource(imageFramesIconIds[playingItemAnimationFrame]);
			playingItemAnimationFrame = (playingItemAnimationFrame + 1) % imageFramesIconIds.length;
			
			playingItemAnimationHandler.postDelayed(playingItemAnimating, 300);
		}
	};
	
	/**
	 * The player of the clip now playing, set only on the UI thread after preparation succeeded
	 * for the still-current tap.
	 */
	private MediaPlayer mp;
	/**
	 * The button tapped last; stopMp3 clears it, so a clip that is ready only after a stop or a
	 * later tap is released instead of played.
	 */
	private Button tappedBtn;
	
	@Override
	public void onClick(View v) {
		// Stopping first ends any clip still playing before the new one is prepared.
		stopMp3();
		
		final String auidoFile = (String)v.getTag();
		final Button btn = (Button)v;
		tappedBtn = btn;
	
		// Preparation blocks, so it runs off the UI thread; the player becomes mp and the
		// animation starts back on the UI thread.
		new Thread() {
			public void run() {
				final MediaPlayer player = new MediaPlayer();
				try {
					File fullPath = new File(folerPath, auidoFile);       
			        player.setDataSource(fullPath.getAbsolutePath());
			    } catch (Exception e) {
			        player.release();
			    	e.printStackTrace();
			    	return;
			    }
				// On completion the same reset runs as for a stop, releasing the player and
				// restoring the icon.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						stopMp3();
					}
				});
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer player) {
						if (player != null) {
							player.start();
						}
					}
				});
				try {
					player.prepare();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (tappedBtn != btn) {
								player.release();
								return;
							}
							mp = player;
							playingBtn = btn;
							playingItemAnimating.run();
						}
					});
				} catch (IllegalStateException e) {
					player.release();
					e.printStackTrace();
				} catch (IOException e) {
					player.release();
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	void stopMp3() {
		tappedBtn = null;
		if (mp != null) {
			// The listeners are detached so the completion callback cannot reach stopMp3 again for
			// a player already released.
			mp.setOnCompletionListener(null);
			mp.setOnPreparedListener(null);
			mp.stop();
			mp.release();
			mp = null;
		}
		// Posted to the UI thread because the button views and the animation handler belong to it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (playingBtn != null) {
					playingBtn.setBackgroundResource(R.drawable.audio_3);
				}
				
				playingItemAnimationHandler.removeCallbacks(playingItemAnimating);
			}
		});
	}
}
