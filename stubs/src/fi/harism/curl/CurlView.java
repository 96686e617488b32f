// Stand-in for the page-curl library's view (fi.harism.curl.CurlView), which no registry serves.
// A plain View instead of OpenGL: it shows the current page's front texture fitted inside the
// margins, turns pages on a horizontal swipe (no curl animation) and reports taps in page-bitmap
// pixels and index changes to its PageProvider.
package fi.harism.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class CurlView extends View {

	public static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	public interface PageProvider {
		public int getPageCount();

		public void updatePage(CurlPage page, int width, int height, int index);

		public void onTap(int index, Point point);

		public void onCurrentIndexSelected(int index);
	}

	public interface SizeChangedObserver {
		public void onSizeChanged(int width, int height);
	}

	private PageProvider mPageProvider;
	private SizeChangedObserver mSizeChangedObserver;
	// Two-page mode is accepted but, like one-page mode, shows only the current page.
	private int mViewMode = SHOW_ONE_PAGE;
	private float mMarginLeft, mMarginTop, mMarginRight, mMarginBottom;
	private int mCurrentIndex;

	private final CurlPage mPage = new CurlPage();
	// Index and size the page was last filled for; -1 means it must be filled again.
	private int mPageIndex = -1;
	private int mPageWidth, mPageHeight;

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private float mDownX, mDownY;
	private final int mTouchSlop;
	private final int mSwipeDistance;

	public CurlView(Context context) {
		this(context, null);
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mSwipeDistance = (int) (40 * context.getResources().getDisplayMetrics().density);
	}

	public void setPageProvider(PageProvider pageProvider) {
		mPageProvider = pageProvider;
		mCurrentIndex = 0;
		mPageIndex = -1;
		invalidate();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		mSizeChangedObserver = observer;
	}

	public void setViewMode(int viewMode) {
		mViewMode = viewMode;
		invalidate();
	}

	/**
	 * Margins are fractions of the view's width (left, right) and height (top, bottom).
	 */
	public void setMargins(float left, float top, float right, float bottom) {
		mMarginLeft = left;
		mMarginTop = top;
		mMarginRight = right;
		mMarginBottom = bottom;
		invalidate();
	}

	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	/**
	 * Shows the page at index (kept within the page count) and reports it to the provider.
	 */
	public void setCurrentIndex(int index) {
		if (mPageProvider == null) {
			mCurrentIndex = Math.max(0, index);
			return;
		}
		int count = mPageProvider.getPageCount();
		if (index >= count) {
			index = count - 1;
		}
		if (index < 0) {
			index = 0;
		}
		mCurrentIndex = index;
		updatePage();
		invalidate();
		if (count > 0) {
			mPageProvider.onCurrentIndexSelected(index);
		}
	}

	/**
	 * This is empty here, while the library's OpenGL view pauses its rendering.
	 */
	public void onPause() {
	}

	public void onResume() {
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mSizeChangedObserver != null) {
			mSizeChangedObserver.onSizeChanged(w, h);
		}
		updatePage();
		invalidate();
	}

	/** The area inside the margins. */
	private Rect pageRect() {
		int w = getWidth();
		int h = getHeight();
		return new Rect((int) (w * mMarginLeft), (int) (h * mMarginTop),
				w - (int) (w * mMarginRight), h - (int) (h * mMarginBottom));
	}

	/** Asks the provider to fill the page if the index or the page size changed. */
	private void updatePage() {
		if (mPageProvider == null || mPageProvider.getPageCount() <= 0) {
			return;
		}
		Rect r = pageRect();
		if (r.width() <= 0 || r.height() <= 0) {
			return;
		}
		if (mPageIndex == mCurrentIndex && mPageWidth == r.width() && mPageHeight == r.height()) {
			return;
		}
		mPage.reset();
		mPageProvider.updatePage(mPage, r.width(), r.height(), mCurrentIndex);
		mPageIndex = mCurrentIndex;
		mPageWidth = r.width();
		mPageHeight = r.height();
	}

	/** Where the page texture is drawn: fitted and centred inside the margins, or null. */
	private RectF textureRect() {
		Bitmap b = mPage.getTexture(CurlPage.SIDE_FRONT);
		if (mPageIndex < 0 || b == null || b.getWidth() <= 0 || b.getHeight() <= 0) {
			return null;
		}
		Rect r = pageRect();
		float scale = Math.min((float) r.width() / b.getWidth(), (float) r.height() / b.getHeight());
		float w = b.getWidth() * scale;
		float h = b.getHeight() * scale;
		float left = r.left + (r.width() - w) / 2;
		float top = r.top + (r.height() - h) / 2;
		return new RectF(left, top, left + w, top + h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		updatePage();
		RectF dst = textureRect();
		if (dst == null) {
			return;
		}
		mPaint.setColor(mPage.getColor(CurlPage.SIDE_FRONT));
		canvas.drawRect(dst, mPaint);
		canvas.drawBitmap(mPage.getTexture(CurlPage.SIDE_FRONT), null, dst, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPageProvider == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - mDownX;
			float dy = event.getY() - mDownY;
			if (Math.abs(dx) <= mTouchSlop && Math.abs(dy) <= mTouchSlop) {
				onTap(event.getX(), event.getY());
			} else if (Math.abs(dx) >= mSwipeDistance && Math.abs(dx) > Math.abs(dy)) {
				// A left swipe turns to the next page, a right swipe to the previous one.
				int index = dx < 0 ? mCurrentIndex + 1 : mCurrentIndex - 1;
				if (index >= 0 && index < mPageProvider.getPageCount()) {
					setCurrentIndex(index);
				}
			}
			return true;
		default:
			return true;
		}
	}

	/** Reports a tap on the page, mapped back from view coordinates to page-bitmap pixels. */
	private void onTap(float x, float y) {
		updatePage();
		RectF dst = textureRect();
		if (dst == null || !dst.contains(x, y)) {
			return;
		}
		Bitmap b = mPage.getTexture(CurlPage.SIDE_FRONT);
		int px = (int) ((x - dst.left) * b.getWidth() / dst.width());
		int py = (int) ((y - dst.top) * b.getHeight() / dst.height());
		mPageProvider.onTap(mCurrentIndex, new Point(px, py));
	}
}
