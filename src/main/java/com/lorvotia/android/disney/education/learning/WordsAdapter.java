/*
 * Shows a lesson's words two per row in a list, binding each row's two cells to a pair of
 * consecutive words and making both cells the same height once the row is measured. Each cell
 * carries its word as its view tag, and a tap on a cell stops any playing audio, then plays that
 * word through the activity or first downloads its audio into the word's cache file. A static set
 * of URLs in flight is shared by every adapter instance so that repeated taps start only one
 * download per URL.
 */
package com.lorvotia.android.disney.education.learning;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvotia.android.common.Util;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.R;
import com.lorvotia.android.disney.education.Term.Lesson.Word;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class WordsAdapter extends BaseAdapter implements OnClickListener {

	/**
	 * Must be assigned before the list first asks for the count; rows read it by index with no
	 * copy.
	 */
	List<Word> ws;

	private LayoutInflater inflater;
	private ObjectivesActivity activity;

	// urls of audios currently being downloaded.
	private static Set<String> downlowndingURLs = Collections.synchronizedSet(new HashSet<String>());

	public WordsAdapter(ObjectivesActivity activity) {

		this.activity = activity;

		inflater = LayoutInflater.from(this.activity);

	}

	/**
	 * Rounds up so an odd count still gets a row: 5 words give (5 + 1) / 2 = 3 rows, the last
	 * holding one word.
	 */
	@Override
	public int getCount() {

		// two words per row
		return (ws.size() + 1) / 2;
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	/**
	 * Rows themselves are not selectable; taps are handled by the listeners set on the two cells.
	 */
	@Override
	public boolean isEnabled(int position) {

		return false;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	/**
	 * A null word hides the cell and clears its tag so onClick ignores it; a word with an empty
	 * path keeps its title but shows no play icon.
	 */
	private void setViewWithObject(View v, Object obj) {
		ImageView iv = (ImageView) v.findViewById(R.id.playimg);

		TextView tv = (TextView) v.findViewById(R.id.wordTitle);

		if (obj == null) {
			iv.setVisibility(View.INVISIBLE);
			tv.setVisibility(View.INVISIBLE);
			v.setTag(null);
		} else {
			iv.setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);

			final Word w = (Word) obj;

			tv.setText(w.title);

			// The tag is what onClick reads back to find the word for this cell.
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

		// Clears the row's marker so the pre-draw listener below equalizes heights again for the
		// newly bound words.
		convertView.setTag(null);

		// Row index to list index: row 2 starts at word 4; with 5 words, 4 < 5 - 1 fails, so the
		// second cell gets null and is hidden.
		int pos = index * 2;

		final Word w1 = ws.get(pos);

		Word w2 = null;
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
		ViewTreeObserver vto = cv.getViewTreeObserver();

		// Measured heights exist only after layout, so equalizing waits until just before the row
		// is drawn.
		vto.addOnPreDrawListener(new OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// once per binding, make the shorter button as tall as the taller one.
				if (cv.getTag() == null) {

					View minV = v1;
					View maxV = v2;

					int h1 = v1.getMeasuredHeight();
					int h2 = v2.getMeasuredHeight();

					Log.d("123", "h1=" + h1 + ",h2=" + h2);

					// On equal heights v1 stays the shorter one and is set to v2's height, which
					// changes nothing.
					if (v2.getMeasuredHeight() < v1.getMeasuredHeight()) {
						minV = v2;
						maxV = v1;
					}

					int h = maxV.getMeasuredHeight();
					RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) minV.getLayoutParams();
					l.height = h;
					minV.setLayoutParams(l);
					minV.requestLayout();
					// Marks the row done so a second pass before removal does not resize again.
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

	/**
	 * Only the thread that added the URL removes it, so a second tap on a word still downloading
	 * starts nothing and relies on the first thread to remove the loading view and play.
	 */
	private void downloadItem(final Word w, final View cell) {
		if (!downlowndingURLs.contains(w.path)) {

			downlowndingURLs.add(w.path);
			new Thread() {
				@Override
				public void run() {
					Util.downloadContentFromURLToFile(w.path, w.getCacheFile(), null);

					// Removed before switching to the UI thread, so a later tap can start a new
					// download once this one has ended.
					downlowndingURLs.remove(w.path);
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

	/**
	 * Tapping the cell already recorded as tapped only stops playback; tapping a different cell
	 * stops playback, records it and plays that word.
	 */
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (tag == null) {
			return;
		}

		final Word w = (Word) tag;

		{
			if (w.path.length() == 0) {
				// audio file does not exist.
			} else {

				boolean toPlayOther = false;

				if (v != activity.tapedCell) {
					toPlayOther = true;
				}

				activity.stopAudioPlay();

				if (!toPlayOther) {
				} else {
					activity.tapedCell = v;
					DEApplication app = (DEApplication) this.activity.getApplication();
					// Demo users play without checking the cache file; other users download to it
					// first when it is absent.
					if (!app.isDemoUser()) {
						File cacheFile = w.getCacheFile();
						if (!cacheFile.exists()) {
							activity.addLoadingView(activity.getString(R.string.downloading));
							downloadItem(w, v);
						} else {
							activity.playLocalAudio(w, v);
						}
					} else {
						activity.playLocalAudio(w, v);
					}
				}

			}
		}
	}
}
