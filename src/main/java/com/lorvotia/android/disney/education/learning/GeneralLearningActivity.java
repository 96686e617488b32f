/*
 * Base screen for per-lesson pages: a ViewPager of lesson pages, whose content subclasses supply
 * through getViewOfPageIndex, above a horizontally scrolling bar of twelve numbered TermView
 * cells. Tapping a cell moves the pager, and swiping the pager selects and scrolls to the matching
 * cell, so the two stay in step. The cells are built only after the first layout pass, once the
 * bar's size is known. The pager adapter is dropped on stop and rebuilt on start, with the current
 * page saved in between.
 */
package com.lorvotia.android.disney.education.learning;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.lorvotia.android.common.CommonFragmentActivity;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;

public abstract class GeneralLearningActivity extends CommonFragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private LinearLayout termsContainer;
    /**
     * Set when the pager reports a drag, so onPageSelected scrolls the bar only after user swipes
     * and not after taps on cells.
     */
    private boolean userDraging;
    /**
     * Zero-based page saved in onStop; -1 until the first stop, which tells onStart this is a
     * fresh start.
     */
    private int currentIndex = -1;

    /**
     * Builds the content view for a zero-based lesson page; LearningFragment.onCreateView calls
     * it.
     */
    public abstract View getViewOfPageIndex(int pageIndex);

    public int currentPageIndex() {
        ViewPager vp = (ViewPager) findViewById(R.id.viewPager);
        return vp.getCurrentItem();
    }

    public void initViews() {
        setContentView(R.layout.activity_general_learning);

        termsContainer = (LinearLayout) findViewById(R.id.termsContainer);
        ViewPager vp = (ViewPager) findViewById(R.id.viewPager);
        vp.setOnPageChangeListener(this);

        addLayoutListenerForContainer();
    }

    private void addLayoutListenerForContainer() {
        ViewTreeObserver vto = termsContainer.getViewTreeObserver();
        // Sizes are zero before layout, so the cells are created in this callback.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setupTermsView();
                ViewTreeObserver obs = termsContainer.getViewTreeObserver();
                // The listener is removed only where the API level offers
                // removeOnGlobalLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The page is read before the adapter is detached, and onStart uses the saved value to
        // restore it on the new adapter.
        currentIndex = currentPageIndex();
        ((ViewPager) findViewById(R.id.viewPager)).setAdapter(null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ViewPager vp = (ViewPager) findViewById(R.id.viewPager);
        LearningAdapter adapter = new LearningAdapter(this.getSupportFragmentManager());
        vp.setAdapter(adapter);

        // A saved index means the cells already exist, so the page is restored at once; on first
        // start the cells appear only after the first layout pass, so the jump is posted 300 ms
        // later instead of run now.
        if (currentIndex >= 0) { //means back from other page
            gotoCurrentLesson();
        } else { // means start from main page
            // delay goto the correct page on the fly!
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gotoCurrentLesson();
                }
            }, 300);
        }
    }

    private void setupTermsView() {
        termsContainer.removeAllViews();

        // set value for terms bar
        View parent = (View) termsContainer.getParent();
        int width = parent.getWidth();
        int height = parent.getHeight();

        // Each cell is a sixth of the visible width, so six fit at once and twelve span twice the
        // width; e.g. a 600 px parent gives 100 px cells in a 1200 px row.
        int cellWidth = width * 2 / 12;

        for (int i = 0; i < 12; i++) {
            TermView cell = new TermView(this, Color.rgb(228, 59, 49), i + 1);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellWidth, height);
            cell.setLayoutParams(lp);
            termsContainer.addView(cell);

            // Ids 1 to 12 are the one-based lesson numbers; onClick subtracts one to get the page
            // index.
            cell.setId(i + 1);
            cell.setOnClickListener(this);
        }
    }

    private void gotoCurrentLesson() {
        int curLo;
        // curLo is one-based: a saved page 3 gives lesson 4, while the term's curLessonNo is used
        // as is.
        if (currentIndex >= 0) {
            curLo = currentIndex + 1;
        } else {
            curLo = MetaDataCenter.sharedInstance().getCurrentTerm().curLessonNo;
        }
        HorizontalScrollView hsv = (HorizontalScrollView) termsContainer.getParent();
        // Lessons 7 to 12 lie in the second half of the double-width row, so the bar scrolls by
        // one visible width; e.g. lesson 8 scrolls to x = width.
        hsv.scrollTo(curLo > 6 ? hsv.getWidth() : 0,  0);

        LinearLayout termsContainer = (LinearLayout) findViewById(R.id.termsContainer);
        for (int i = 0; i < termsContainer.getChildCount(); i++) {
            TermView tv = (TermView) termsContainer.getChildAt(i);
            tv.setSelected(i == curLo - 1);
        }

        ViewPager vp = (ViewPager) findViewById(R.id.viewPager);
        // false jumps without the paging animation.
        vp.setCurrentItem(curLo - 1, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    public void onClick(View v) {
        Log.d("123", "term=" + v.getId());

        LinearLayout termsContainer = (LinearLayout) findViewById(R.id.termsContainer);
        for (int i = 0; i < termsContainer.getChildCount(); i++) {
            TermView tv = (TermView) termsContainer.getChildAt(i);
            tv.setSelected(tv == v);
        }

        ViewPager vp = (ViewPager) findViewById(R.id.viewPager);
        // Animated jump; onPageSelected then selects the same cell again.
        vp.setCurrentItem(v.getId() - 1);
    }


    public void onPageScrollStateChanged(int state) {
        // Only the drag state is recorded; onPageSelected clears the flag.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            userDraging = true;
        }
    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }


    public void onPageSelected(int pageIndex) {
        Log.d("123", "pageIndex=" + pageIndex);

        // A page index equals the child index of its cell in the bar.
        View ball = termsContainer.getChildAt(pageIndex);

        if (userDraging) {
            HorizontalScrollView hsv = (HorizontalScrollView) termsContainer.getParent();

            // Scrolls the bar so the new page's cell moves to its left edge, as far as the scroll
            // range allows.
            hsv.smoothScrollTo(ball.getLeft(), ball.getTop());
        }

        // set selected ball
        for (int i = 0; i < termsContainer.getChildCount(); i++) {
            TermView tv = (TermView) termsContainer.getChildAt(i);
            tv.setSelected(tv == ball);
        }

        // Reset so later page changes from taps do not scroll the bar.
        userDraging = false;
    }

    public ViewPager getViewPager() {
        return (ViewPager) findViewById(R.id.viewPager);
    }
}
