/*
 * Lays out JSON items as colored cells in three equal-width vertical columns inside a scroll view,
 * and reports cell clicks and scroll position to one listener. On attach, init splits the display
 * width by three, appends one column per slot to the first child, and creates the handler.
 * addItems inflates a cell per object, tags it with that object and puts it in the column holding
 * the fewest cells. Lifting a finger queues a delayed message whose handler compares the scroll
 * offset with the content height and calls onBottom, onTop or onScroll.
 */
package com.lorvotia.android.disney.education.media;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvotia.android.common.CommonActivity;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WaterfallView extends ScrollView implements View.OnClickListener {

	/**
	 * Receives cell clicks with the cell's JSON, plus one position report per queued touch-up
	 * message, and only while a listener and the column container are both set.
	 */
	public interface WaterfallEventListener {
		public void onClick(View v, JSONObject jsonObject);

		// call onScroll when scrollbar is not at top nor bottom
		public void onScroll();

		public void onTop();

		public void onBottom();
	}

	private WaterfallEventListener waterfallEventListener;

	/** the container view that contained all cols */
	private View view;

	/** how many cols in this waterfall */
	private final int cols = 3;

	/**
	 * Applied in raw pixels as column padding and subtracted twice from the cell width, but
	 * converted through dipToPx for the cell margins.
	 */
	private final int padding = 2;

	/**
	 * Set in init from the display width, so it is only meaningful once the view has been
	 * attached.
	 */
	private int columnWidth;
	private Handler handler;

	public WaterfallEventListener getOnScrollListener() {
		return waterfallEventListener;
	}

	public void setOnScrollListener(
			WaterfallEventListener onScrollListener) {
		this.waterfallEventListener = onScrollListener;
	}

	public WaterfallView(Context context) {
		super(context);
	}

	public WaterfallView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WaterfallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		init();
	}

	private void init() {
		// The context must be an Activity, or this cast throws ClassCastException.
		Activity activity = (Activity) getContext();
		Display display = activity.getWindowManager().getDefaultDisplay();
		// Integer division drops the remainder; a 1000 px display gives 333 px columns and 1 px
		// unused.
		columnWidth = display.getWidth() / cols;

		// The first child must be a LinearLayout from the layout, and it should start empty,
		// because columns are later looked up by child index 0 to 2.
		LinearLayout columnContainer = (LinearLayout) this.getChildAt(0);
		for (int i = 0; i < cols; i++) {
			LinearLayout itemLayout = new LinearLayout(getContext());
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
					columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

			itemLayout.setPadding(padding, padding, padding, padding);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setLayoutParams(itemParam);
			columnContainer.addView(itemLayout);
		}
		view = columnContainer;

		this.setOnTouchListener(onTouchListener);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// Bottom is tested first: with a content height of 2000, a scrollY of 1400 and
					// a viewport of 600, 2000 <= 2000 reports bottom. Content shorter than the
					// view also reports bottom at scrollY 0, not top.
					if (view.getMeasuredHeight() <= getScrollY() + getHeight()) {
						// scroll to bottom
						if (waterfallEventListener != null) {
							waterfallEventListener.onBottom();
						}
					} else if (getScrollY() == 0) {
						if (waterfallEventListener != null) {
							waterfallEventListener.onTop();
						}
					} else {
						if (waterfallEventListener != null) {
							waterfallEventListener.onScroll();
						}
					}

					break;
				}
			}
		};

	}
	
	OnTouchListener onTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:

				// when scroll stop and we get scrollY become useful
				if (view != null && waterfallEventListener != null) {
					// The 200 ms delay lets a fling settle before scrollY is read. Earlier
					// messages are not cancelled, so quick repeated taps each produce a callback.
					handler.sendMessageDelayed(handler.obtainMessage(1), 200);
				}
				break;
			}
			// Returning false leaves the event to ScrollView, so normal scrolling and flinging
			// still happen.
			return false;
		}
	};

	/**
	 * Picks by cell count, not pixel height, and ties go to the lowest index: counts 2, 1, 1 pick
	 * column 1.
	 */
	private LinearLayout getMinChildrenColumn() {
		int minHeight = Integer.MAX_VALUE;
		int minIndex = 0;
		LinearLayout container = ((LinearLayout) view);
		for (int i = 0; i < cols; i++) {
			LinearLayout column = (LinearLayout) container.getChildAt(i);
			if (column.getChildCount() < minHeight) {
				minHeight = column.getChildCount();
				minIndex = i;
			}
		}
		return (LinearLayout) container.getChildAt(minIndex);
	}

	public void addItems(List<JSONObject> l) {
		// addItems needs a CommonActivity context for dipToPx.
		CommonActivity activity = (CommonActivity) getContext();
		LayoutInflater inFlater = LayoutInflater.from(activity);
		for (JSONObject jo: l) {
			LinearLayout cell = (LinearLayout) inFlater.inflate(R.layout.audio_cell, null);
			// With a 240 px column this gives 236 px, fitting inside the 2 px padding on each
			// side.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(columnWidth - padding * 2, LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, activity.dipToPx(padding), 0, activity.dipToPx(padding)); 
			cell.setLayoutParams(lp);
			int c = MetaDataCenter.sharedInstance().getRandomColor();
			cell.setBackgroundColor(c);
			
			cell.setOnClickListener(this);
			cell.setTag(jo);

			TextView tv = (TextView) cell.findViewById(R.id.audio_txt);
			// A missing title leaves the layout's own text, and the cell is still added.
			try {
				tv.setText(jo.getString("title"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			LinearLayout column = getMinChildrenColumn();
			column.addView(cell);
		}
	}

	@Override
	public void onClick(View v) {
		// A listener must be set before any cell is clicked; the tag is the object stored by
		// addItems.
		waterfallEventListener.onClick(v, (JSONObject) v.getTag());	
	}
}
