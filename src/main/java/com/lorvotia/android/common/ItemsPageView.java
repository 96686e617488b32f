/*
 * Shows a page image with tappable audio and tip buttons laid over it. It also runs the audio
 * playback and the tip popover that those buttons control. The host sets dataFolder, bgFileName,
 * items and optionally initClickedIndex before the view is attached, because onAttachedToWindow is
 * the only caller of loadBackground and buildItemViews. onLayout maps each item's image-pixel
 * location into fitRect, the rectangle where onDraw paints the bitmap, and centres a button there.
 * Taps go through onClick to clickItem, which either starts a playback chain (startPlaying, then
 * playNext on each completion, with the animating runnable cycling the button's frames) or toggles
 * the popover. stopPlaying ends all playback state and runs on detach, on the "mute" broadcast and
 * on a new play.
 */
package com.lorvotia.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotia.android.disney.education.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Draws a page image (bgFileName in dataFolder) fitted and centred in the view, with an audio button
 * at each item that has mp3Files and a tip icon at each item that has a tip; item locations are in
 * image pixels. A tap on an audio button plays its mp3 files one after another, a tap on a tip icon
 * shows its text in a popover. The "mute" broadcast stops playback.
 */
public class ItemsPageView extends FrameLayout implements View.OnClickListener {

	/**
	 * A location is measured against the image file's full pixel size, not the sampled bitmap.
	 * mp3Files are names relative to dataFolder and are trimmed before use. An item that has
	 * mp3Files plays audio even if it also has a tip, so its tip is never shown.
	 */
	public static class PageItem {
		public PointF location;
		public String[] mp3Files;
		public String tip;
	}

	/** Index in items of the item played (or whose tip is shown) once the view is shown; -1 none. */
	public int initClickedIndex = -1;
	/**
	 * Holds both the background image and every item's mp3 files.
	 */
	public File dataFolder;
	public String bgFileName;
	public ArrayList<PageItem> items;

	/**
	 * During playback these frames are cycled every 300 ms on the playing button. IDLE_FRAME, the
	 * last frame, is what the button shows while nothing plays.
	 */
	private static final int[] FRAMES = { R.drawable.audio_1, R.drawable.audio_2, R.drawable.audio_3 };
	private static final int IDLE_FRAME = R.drawable.audio_3;

	private Bitmap bgBitmap;
	/**
	 * Path of the last background load, so attaching again with the same file skips decoding it. A
	 * failed load also sets this path, so the same file is not retried.
	 */
	private String loadedBgPath;
	/**
	 * The file's full size as read from its header, kept even when the bitmap is decoded smaller.
	 * Both are 0 when there is no image, which makes layout fall back to view pixels.
	 */
	private int imageWidth, imageHeight;
	private Rect fitRect = new Rect();
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * The list itemViews was built from, compared by identity. Changing that same list in place
	 * does not rebuild the buttons; only a different list object does, on the next attach.
	 */
	private ArrayList<PageItem> builtItems;
	/** One view per item, null where the item has no location or nothing to show. */
	private ArrayList<ImageView> itemViews = new ArrayList<ImageView>();

	/**
	 * Inflated on the first tip and reused after that. It is hidden with GONE rather than removed.
	 * tipIndex is -1 whenever no tip is showing.
	 */
	private View tipView;
	private int tipIndex = -1;

	private MediaPlayer player;
	private ImageView playingView;
	private String[] playingFiles;
	private int playingFileIndex;
	private int animationFrame;
	private Handler handler = new Handler();

	/**
	 * Reschedules itself every 300 ms until playingView is null. stopPlaying also removes its
	 * pending posts, so the frames stop at once.
	 */
	private Runnable animating = new Runnable() {
		public void run() {
			if (playingView == null)
				return;
			playingView.setImageResource(FRAMES[animationFrame]);
			animationFrame = (animationFrame + 1) % FRAMES.length;
			handler.postDelayed(this, 300);
		}
	};

	/**
	 * Guards against registering twice when attached again, and against unregistering a receiver
	 * that was never registered.
	 */
	private boolean receiverRegistered;
	private BroadcastReceiver muteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopPlaying();
		}
	};

	public ItemsPageView(Context context) {
		super(context);
		init();
	}

	public ItemsPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ItemsPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// A FrameLayout skips onDraw by default. Without this call the background bitmap would
		// never be painted.
		setWillNotDraw(false);
		// A tap outside the items closes the tip popover.
		setOnClickListener(this);
	}

	private void loadBackground() {
		if (dataFolder == null || bgFileName == null)
			return;
		File file = new File(dataFolder, bgFileName);
		String path = file.getAbsolutePath();
		if (path.equals(loadedBgPath))
			return;
		loadedBgPath = path;
		Point size = ImageUtil.getImageFilePixelSize(file);
		imageWidth = size.x;
		imageHeight = size.y;
		int sample = 1;
		// The sample is halved until the longer side fits 2048 px. Example: for a 5000x3000 file,
		// 5000/1 and 5000/2 exceed 2048, while 5000/4 = 1250 does not, so sample = 4.
		while (Math.max(imageWidth, imageHeight) / sample > 2048) {
			sample *= 2;
		}
		bgBitmap = ImageUtil.loadBitmapFromFile(file, sample);
		if (bgBitmap == null) {
			// A file that cannot be decoded leaves no size, so computeFitRect uses the whole view
			// and item locations are read as view pixels.
			imageWidth = imageHeight = 0;
		}
	}

	private void buildItemViews() {
		if (builtItems == items)
			return;
		for (ImageView v : itemViews) {
			if (v != null)
				removeView(v);
		}
		itemViews.clear();
		builtItems = items;
		if (items == null)
			return;
		int size = ActivityHelper.dipToPx(getContext(), 36);
		for (int i = 0; i < items.size(); i++) {
			PageItem item = items.get(i);
			ImageView v = null;
			// Items with no location, or with neither audio nor tip, get a null entry. This keeps
			// index i of itemViews matched to index i of items, which onLayout and clickItem rely
			// on.
			if (item != null && item.location != null && (item.mp3Files != null || item.tip != null)) {
				v = new ImageView(getContext());
				v.setScaleType(ImageView.ScaleType.FIT_CENTER);
				v.setImageResource(item.mp3Files != null ? IDLE_FRAME : R.drawable.tip_icon);
				// The item index travels in the tag; onClick reads it back to call clickItem.
				v.setTag(Integer.valueOf(i));
				v.setOnClickListener(this);
				addView(v, new FrameLayout.LayoutParams(size, size));
			}
			itemViews.add(v);
		}
		if (tipView != null) {
			// Keeps the popover above the item views.
			tipView.bringToFront();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		loadBackground();
		buildItemViews();
		if (!receiverRegistered) {
			getContext().registerReceiver(muteReceiver, new IntentFilter("mute"));
			receiverRegistered = true;
		}
		// initClickedIndex is reset before posting, so the first item is clicked only once per
		// setting. Posting defers the click until this attach callback has finished.
		if (initClickedIndex >= 0) {
			final int index = initClickedIndex;
			initClickedIndex = -1;
			post(new Runnable() {
				public void run() {
					clickItem(index);
				}
			});
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Playback is stopped and the receiver released on every detach. A later attach registers
		// the receiver again.
		stopPlaying();
		if (receiverRegistered) {
			getContext().unregisterReceiver(muteReceiver);
			receiverRegistered = false;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * The image is fitted inside the view with its aspect kept and then centred. Example: a
	 * 2000x1000 image in a 1000x800 view gives fw=1000 and fh=500, so the rect is
	 * (0,150,1000,650). A 1000x2000 image gives fh=2000, which is over 800, so fh=800, fw=400 and
	 * left=300.
	 */
	private void computeFitRect(int w, int h) {
		if (imageWidth <= 0 || imageHeight <= 0) {
			fitRect.set(0, 0, w, h);
			return;
		}
		int fw = w;
		int fh = fw * imageHeight / imageWidth;
		if (fh > h) {
			fh = h;
			fw = fh * imageWidth / imageHeight;
		}
		int left = (w - fw) / 2;
		int top = (h - fh) / 2;
		fitRect.set(left, top, left + fw, top + fh);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int w = right - left;
		int h = bottom - top;
		computeFitRect(w, h);
		int imgW = imageWidth > 0 ? imageWidth : w;
		int imgH = imageHeight > 0 ? imageHeight : h;
		for (int i = 0; i < itemViews.size(); i++) {
			ImageView v = itemViews.get(i);
			if (v == null || imgW <= 0 || imgH <= 0)
				continue;
			PointF p = items.get(i).location;
			// Image pixels are scaled into fitRect. Example: with fitRect (0,150,1000,650), a
			// 2000x1000 image and p=(1000,500), cx = 0+1000*1000/2000 = 500 and cy =
			// 150+500*500/1000 = 400.
			int cx = fitRect.left + (int) (fitRect.width() * p.x / imgW);
			int cy = fitRect.top + (int) (fitRect.height() * p.y / imgH);
			int vw = v.getMeasuredWidth();
			int vh = v.getMeasuredHeight();
			// The button, measured from its 36-dip LayoutParams, is centred on the computed point.
			v.layout(cx - vw / 2, cy - vh / 2, cx - vw / 2 + vw, cy - vh / 2 + vh);
		}
		// The popover is centred under its anchor and clamped to the view's width. It flips above
		// the anchor when it would run past the bottom, and it never starts above the top edge.
		if (tipView != null && tipView.getVisibility() == View.VISIBLE
				&& tipIndex >= 0 && tipIndex < itemViews.size() && itemViews.get(tipIndex) != null) {
			View anchor = itemViews.get(tipIndex);
			int tw = tipView.getMeasuredWidth();
			int th = tipView.getMeasuredHeight();
			int x = (anchor.getLeft() + anchor.getRight()) / 2 - tw / 2;
			x = Math.max(0, Math.min(x, w - tw));
			int y = anchor.getBottom();
			if (y + th > h) {
				y = anchor.getTop() - th;
			}
			y = Math.max(0, y);
			tipView.layout(x, y, x + tw, y + th);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bgBitmap != null) {
			canvas.drawBitmap(bgBitmap, null, fitRect, paint);
		}
	}

	@Override
	public void onClick(View v) {
		// A tap on the page background or on the popover itself only closes the tip.
		if (v == this || v == tipView) {
			hideTip();
			return;
		}
		Object tag = v.getTag();
		if (tag instanceof Integer) {
			clickItem(((Integer) tag).intValue());
		}
	}

	private void clickItem(int index) {
		// A null entry in itemViews means the item has no button, so the posted initClickedIndex
		// cannot act on it either.
		if (items == null || index < 0 || index >= items.size() || index >= itemViews.size()
				|| itemViews.get(index) == null)
			return;
		PageItem item = items.get(index);
		if (item.mp3Files != null) {
			hideTip();
			startPlaying(index);
		} else if (item.tip != null) {
			// Tapping the icon of the tip already shown closes it; tapping another icon moves the
			// popover there.
			if (tipIndex == index) {
				hideTip();
			} else {
				showTip(index);
			}
		}
	}

	private void showTip(int index) {
		if (tipView == null) {
			// Inflated against this view without attaching, so the layout's own LayoutParams are
			// used by the addView that follows.
			tipView = LayoutInflater.from(getContext()).inflate(R.layout.popover_showed_view_tip, this, false);
			tipView.setOnClickListener(this);
			addView(tipView);
		}
		tipIndex = index;
		((TextView) tipView.findViewById(R.id.tip)).setText(items.get(index).tip);
		tipView.setVisibility(View.VISIBLE);
		tipView.bringToFront();
		// Layout must run again so onLayout places the popover under the new anchor.
		requestLayout();
		invalidate();
	}

	private void hideTip() {
		tipIndex = -1;
		if (tipView != null) {
			tipView.setVisibility(View.GONE);
		}
	}

	private void startPlaying(int index) {
		// Stopping first returns any previous button to its idle frame. Setting the index to -1
		// makes the first pre-increment in playNext pick file 0.
		stopPlaying();
		playingView = itemViews.get(index);
		playingFiles = items.get(index).mp3Files;
		playingFileIndex = -1;
		animationFrame = 0;
		// Shows the first frame now and schedules the next ones.
		animating.run();
		playNext();
	}

	/** Plays the next file of the playing item; a file that cannot be played is skipped. */
	private void playNext() {
		// Each completion calls back into playNext, which advances one file. A file that fails to
		// load is released and the loop tries the next one. Once the list runs out, stopPlaying
		// resets the button.
		releasePlayer();
		while (playingFiles != null && ++playingFileIndex < playingFiles.length) {
			String name = playingFiles[playingFileIndex].trim();
			MediaPlayer mp = new MediaPlayer();
			try {
				mp.setDataSource(new File(dataFolder, name).getAbsolutePath());
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						playNext();
					}
				});
				mp.prepare();
				mp.start();
				player = mp;
				return;
			} catch (Exception e) {
				Log.e("ItemsPageView", "cannot play " + name, e);
				mp.release();
			}
		}
		stopPlaying();
	}

	private void releasePlayer() {
		if (player != null) {
			// Cleared so this player's completion can no longer chain into playNext after it is
			// released.
			player.setOnCompletionListener(null);
			try {
				// stop throws IllegalStateException in some player states. It is ignored so that
				// release and the reset to null still happen.
				player.stop();
			} catch (IllegalStateException e) {
			}
			player.release();
			player = null;
		}
	}

	private void stopPlaying() {
		releasePlayer();
		playingFiles = null;
		handler.removeCallbacks(animating);
		if (playingView != null) {
			playingView.setImageResource(IDLE_FRAME);
			playingView = null;
		}
	}

	/** Stops playback and hides the tip popover. */
	public void restoreUnTouch() {
		stopPlaying();
		hideTip();
	}
}
