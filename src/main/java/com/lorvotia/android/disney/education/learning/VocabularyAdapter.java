/*
 * Binds words into a ListView two per row, each half a clickable cell tagged with its Word. Rows
 * themselves are disabled, so only the cells react. A tap always stops current playback first;
 * tapping the playing cell again just stops, while another cell starts its audio. If its cache
 * file is missing, the file is downloaded first. In-flight downloads are tracked by path in a
 * static synchronized set so repeated taps do not start a second one.
 */
package com.lorvotia.android.disney.education.learning;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvotia.android.common.Util;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.DEDemoUser;
import com.lorvotia.android.disney.education.R;
import com.lorvotia.android.disney.education.Term;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class VocabularyAdapter extends BaseAdapter implements View.OnClickListener {
	private VocabularyActivity activity;
	List<Term.Lesson.Word> ws;
	private LayoutInflater inflater;
	
	/**
	 * Static, so it is shared across adapters and outlives the screen.
	 */
	private static Set<String> downlowndingURLs = Collections.synchronizedSet(new HashSet<String>());
	
	public VocabularyAdapter(VocabularyActivity activity) {
		this.activity = activity;
		inflater = LayoutInflater.from(this.activity);
	}
	
	// each row shows two words
	@Override
	public int getCount() {
		// Rounds up, so 5 words give 3 rows and the last row has one word.
		return (ws.size() + 1) / 2;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	
	/**
	 * A null word hides both views and clears the tag, so onClick ignores the empty half. The icon
	 * is visible only when hasMp3() is true, and an empty path shows no image.
	 */
	private void setViewWithObject(View v, Term.Lesson.Word w) {
		ImageView iv = (ImageView) v.findViewById(R.id.playimg);
		TextView tv = (TextView) v.findViewById(R.id.wordTitle);
		if (w == null) {
			iv.setVisibility(View.INVISIBLE);
			tv.setVisibility(View.INVISIBLE);
			v.setTag(null);
		} else {
			iv.setVisibility(w.hasMp3() ? View.VISIBLE : View.INVISIBLE);
			tv.setVisibility(View.VISIBLE);
			tv.setText(w.title);
			v.setTag(w);
		
			if (w.path.length() == 0) {
				iv.setImageResource(0);
			} else {
				iv.setImageResource(R.drawable.play_btn);
			}
		}
	}
	
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.words_row, null);
		}
		
		// Clearing the tag lets the pre-draw listener below match heights again for this binding.
		convertView.setTag(null);
		
		int pos = index * 2;
		
		Term.Lesson.Word w1 = ws.get(pos);
		Term.Lesson.Word w2 = null;
		// With 5 words and row 2, pos is 4; since 4 < 4 is false, w2 stays null.
		if (pos < ws.size() - 1) {
			w2 = ws.get(pos + 1);
		}
		
		final View v1 = convertView.findViewById(R.id.word1_btn);
		final View v2 = convertView.findViewById(R.id.word2_btn);
		// a recycled row loses the height an earlier bind fixed
		v1.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		v2.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		setViewWithObject(v1, w1);
		setViewWithObject(v2, w2);
		
		final View cv = convertView;
		
        final ViewTreeObserver vto = cv.getViewTreeObserver();
        
        // match the heights of both word cells once measured
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
            public boolean onPreDraw(){
                if (cv.getTag() == null) {
	                View minV = v1;
	                View maxV = v2;
	
	                int h1 = v1.getMeasuredHeight();
	                int h2 = v2.getMeasuredHeight();
	                Log.d("123", "h1=" + h1 + ",h2=" + h2);
	                
	                // On a tie v1 is kept as the shorter one; the shorter cell takes the taller
	                // one's height.
	                if (v2.getMeasuredHeight() < v1.getMeasuredHeight()) {
	                	minV = v2;
	                	maxV = v1;
	                }
	                
	                int h = maxV.getMeasuredHeight();
	                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) minV
	                		.getLayoutParams();
	                layoutParams.height = h;
	                minV.setLayoutParams(layoutParams);
	                minV.requestLayout(); 
	                
	                // Marks the row as matched, so a later pass for the same binding skips the
	                // resize.
	                cv.setTag("true");
                }
                // one pass per binding: a rebound row adds a new listener
                cv.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
       });
		
		v1.setOnClickListener(this);
		v2.setOnClickListener(this);
		return convertView;
	}
	
	private void downloadItem(final Term.Lesson.Word w, final View cell) {
        // w.path doubles as the download URL and as the key in the shared set.
        if (!downlowndingURLs.contains(w.path)) {
              downlowndingURLs.add(w.path); 

              new Thread() {
                    @Override
                    public void run() {
                          Util.downloadContentFromURLToFile(w.path, w.getCacheFile(), null);
                          
                          downlowndingURLs.remove(w.path);
                          // Runs whatever the download outcome, so the loading view is always
                          // removed; without a cache file playLocalAudio ends in its prepare
                          // failure path.
                          activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.removeLoadingView();
                                    activity.playLocalAudio(w, cell);
                                }
                          });
                    }
              }.start();
        }
  }
	
	@Override
	public void onClick(final View v) {
		final Term.Lesson.Word w = (Term.Lesson.Word) v.getTag();
		
		
		if (w == null)
			return;
		if (w.path.length() == 0)
			return;
		
		boolean toPlayOther;
		// Compared before stopAudioPlay, because that call clears tapedCell.
		if (v != activity.tapedCell) {
			toPlayOther = true;
		} else {
			toPlayOther = false;
		}
		
		activity.stopAudioPlay();
		
		if (toPlayOther) {
			final View cell = v;
			// Marked now, so a stop before its audio is ready (leaving the screen) drops it.
			activity.tapedCell = cell;

            DEApplication app = (DEApplication)activity.getApplication();
            DEDemoUser demoUser = DEDemoUser.associatedDemoUser();
            if (app.isDemoUser() && (demoUser == null)) {
                    this.activity.playLocalAudio(w, cell);
            } else {
                    File cacheFile = w.getCacheFile();
                    if (!cacheFile.exists()) {
                        	this.activity.addLoadingView(this.activity.getString(R.string.downloading));
                            this.downloadItem(w, cell);
                    } else {
                            this.activity.playLocalAudio(w, cell);
                    }
            }
		}
	}

}
