// Stand-in for the XListView library (me.maxwin.view.XListView), which no registry serves.
// A ListView with a pull-to-refresh header and a load-more footer, built on the app's
// xlistview_header / xlistview_footer layouts; no animations.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvotia.android.disney.education.R;

/**
 * A ListView whose header shows while the first row is fully visible and the finger moves down; if
 * the finger is released at least mPullDistance below where it touched down, the listener is asked
 * to refresh. Load-more starts on a footer tap, or when scrolling stops at the last row after an
 * upward drag. Unlike the real XListView, header and footer are only shown or hidden, not
 * animated. setOnScrollListener is not overridden here, so a caller's scroll listener replaces
 * this one rather than also receiving the scroll calls.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	private IXListViewListener mListener;

	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private View mHeaderProgress;

	private View mFooterContent;
	private TextView mFooterHint;
	private View mFooterProgress;

	private boolean mPullLoadEnable;
	private boolean mLoading;
	private boolean mRefreshing;

	// A pull starts on a touch down while the first row is fully shown.
	private boolean mPulling;
	private float mDownY;
	private boolean mLastDragDown;
	// Finger travel downwards needed to refresh on release.
	private final int mPullDistance;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPullDistance = (int) (60 * context.getResources().getDisplayMetrics().density);

		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = header.findViewById(R.id.xlistview_header_progressbar);
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);

		super.setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/**
	 * Shows or hides the "load more" footer.
	 */
	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		if (enable) {
			mFooterContent.setVisibility(View.VISIBLE);
			if (!mLoading) {
				showFooterNormal();
			}
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderContent.setVisibility(View.GONE);
	}

	public void stopLoadMore() {
		mLoading = false;
		showFooterNormal();
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private void showFooterNormal() {
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		if (!mPullLoadEnable || mLoading) {
			return;
		}
		mLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_header_hint_loading);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void startRefresh() {
		mRefreshing = true;
		mHeaderContent.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private boolean firstRowShown() {
		if (getFirstVisiblePosition() != 0) {
			return false;
		}
		return getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop();
	}

	/**
	 * Follows every touch (also those a row handles) to find a pull down at the top.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float dy;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = !mRefreshing && firstRowShown();
			break;
		case MotionEvent.ACTION_MOVE:
			dy = ev.getY() - mDownY;
			if (mPulling) {
				if (dy > 0) {
					mHeaderContent.setVisibility(View.VISIBLE);
					mHeaderHint.setText(dy >= mPullDistance ? R.string.xlistview_header_hint_ready
							: R.string.xlistview_header_hint_normal);
				} else {
					mHeaderContent.setVisibility(View.GONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dy = ev.getY() - mDownY;
			mLastDragDown = dy > 0;
			if (mPulling) {
				mPulling = false;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && dy >= mPullDistance) {
					startRefresh();
				} else {
					mHeaderContent.setVisibility(View.GONE);
				}
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Scrolling up to the last row (the footer) loads more; a pull down does not.
		if (scrollState == SCROLL_STATE_IDLE && !mLastDragDown
				&& getLastVisiblePosition() >= getCount() - 1) {
			startLoadMore();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
