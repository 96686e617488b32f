/*
 * Shows one assessment question. On view creation it picks the current term's unit test named by
 * the "uIndex" argument (unit 1 for demo users) and the question at "qIndex", or inflates an empty
 * layout when a non-demo user's current unit is unavailable. fillData writes the score, a numbered
 * title and the answer lines; for demo users it first marks the question right and sets the score
 * to 100. The question image is named by the MD5 of its URL: demo users without an associated demo
 * user load it from assets, while everyone else loads a cache file, downloading it on a background
 * thread first if it is absent.
 */
package com.lorvotia.android.disney.education.learning;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotia.android.common.CommonFragmentActivity;
import com.lorvotia.android.common.ImageUtil;
import com.lorvotia.android.common.SecurityUtil;
import com.lorvotia.android.common.Util;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.DEDemoUser;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;
import com.lorvotia.android.disney.education.Term;

import java.io.File;

class AssessmentFragment extends Fragment {
	public AssessmentFragment() {
	}

	/**
	 * Indexes go into the arguments Bundle, which Android keeps when it recreates the fragment.
	 */
	public static final AssessmentFragment newInstance(int uIndex, int qIndex) {
		AssessmentFragment f = new AssessmentFragment();
		Bundle bdl = new Bundle(2);
		bdl.putInt("uIndex", uIndex);
		bdl.putInt("qIndex", qIndex);
		f.setArguments(bdl);
		return f;
	}
	
	private void fillData(View v, final Term.UnitTest.Question q, Term.UnitTest ut) {
		final DEApplication app = (DEApplication)getActivity().getApplication();
		if (app.isDemoUser()) {
			// q and ut are the objects held by the current term, so these demo values remain after
			// this view is gone.
			q.isRight = true;
			q.myAnswer = q.trueAnswer;
			if (!q.selective)
				q.myAnswer = "2";//just mock
			ut.score = 100;
		}
		TextView tv = (TextView)v.findViewById(R.id.scoreLabel);
		tv.setText(app.getString(R.string.scoreLabel) + " " + ut.score + "%");
		tv = (TextView)v.findViewById(R.id.titleLabel);
		// The number is the question's position plus one, e.g. the third question shows
		// "3.<title>".
		tv.setText((ut.qs.indexOf(q) + 1) + "." + q.title);
		tv = (TextView)v.findViewById(R.id.myQAnswer);
		if (q.selective) {
			tv.setText(app.getString(R.string.myAnswer) + " " + (q.myAnswer == null ? "" : q.myAnswer));
			ImageView iv = (ImageView)v.findViewById(R.id.myQAnswerResult);
			if (q.isRight)
				iv.setImageResource(R.drawable.check);
			else 
				iv.setImageResource(R.drawable.wrong);
			// The check or wrong mark appears only once an answer exists; isRight picks which one.
			if (q.myAnswer != null)
				iv.setVisibility(View.VISIBLE);
			else
				iv.setVisibility(View.INVISIBLE);
			
			tv = (TextView)v.findViewById(R.id.trueAnswer);
			tv.setText(app.getString(R.string.trueAnswer) + " " + q.trueAnswer);
		} else {
			// A non-selective question labels myAnswer as a score, hides the mark and removes the
			// true-answer area.
			tv.setText(app.getString(R.string.score) + " " + (q.myAnswer == null ? "" : q.myAnswer));
			ImageView iv = (ImageView)v.findViewById(R.id.myQAnswerResult);
			iv.setVisibility(View.INVISIBLE);
			v.findViewById(R.id.trueAnswerArea).setVisibility(View.GONE);
	}
		
		final String url = q.imagePath;
		//缓存文件以图片地址的 md5 命名
		final String md5 = SecurityUtil.md5(url);
		final ImageView iv = (ImageView)v.findViewById(R.id.qImage);
		if (app.isDemoUser() && DEDemoUser.associatedDemoUser() == null) {
			Bitmap bmp = ImageUtil.loadBitmapFromAssetNoThrow(app, "demo.bundle/" + md5);
			iv.setImageBitmap(bmp);
			// The image height keeps the bitmap's aspect ratio at the view's width: a 600-wide
			// view and a 300×200 bitmap give a ratio of 2.0 and a height of 400.
			double viewWidthToBitmapWidthRatio = iv.getWidth() / (double) bmp.getWidth();
			double h1 = iv.getHeight();
			int h2 = (int)(bmp.getHeight() * viewWidthToBitmapWidthRatio);
			iv.getLayoutParams().height = h2;
			Log.d("XXX", "viewWidthToBitmapWidthRatio=" + viewWidthToBitmapWidthRatio + "," + h1 + "," + h2);
		} else {
			// A cached image is shown without a download or any height change.
			final File cacheFile = new File(app.resCacheFolder(), md5);
			if (cacheFile.exists()) {
				Bitmap bmp = ImageUtil.loadBitmapFromFile(cacheFile);
				iv.setImageBitmap(bmp);
			} else {
				final CommonFragmentActivity a = (CommonFragmentActivity)getActivity();
				// The loading view is removed on the UI thread once the download returns.
				a.addLoadingView(a.getString(R.string.downloading));
				new Thread() {
					public void run() {
						// The download runs off the UI thread; the bitmap and layout are then set
						// through runOnUiThread.
						Util.downloadContentFromURLToFile(url, cacheFile, null);
						a.runOnUiThread(new Runnable(){
							public void run() {
								a.removeLoadingView();
								Bitmap bmp = ImageUtil.loadBitmapFromFile(cacheFile);
								iv.setImageBitmap(bmp);
								// A failed download leaves no image to size.
								if (bmp == null) return;
								double viewWidthToBitmapWidthRatio = iv.getWidth() / (double) bmp.getWidth();
								int h = (int)(bmp.getHeight() * viewWidthToBitmapWidthRatio);
								iv.getLayoutParams().height = h;
							}
						});
					}
				}.start();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AssessmentActivity a = (AssessmentActivity)getActivity();
		DEApplication app = (DEApplication)getActivity().getApplication();
		View v = null;
		// Uses the activity's curUnitIndex rather than the uIndex argument; demo users always get
		// the question layout.
		if (!app.isDemoUser() && !MetaDataCenter.sharedInstance().unitTestAvaliable(a.curUnitIndex))
			v = inflater.inflate(R.layout.assessment_empty, null);
		else {
			v = inflater.inflate(R.layout.assessment_view, null);
			int uIndex = getArguments().getInt("uIndex");
			int qIndex = getArguments().getInt("qIndex");
			Term t = MetaDataCenter.sharedInstance().getCurrentTerm();
			Term.UnitTest unitTest = uIndex == 0 ? t.unitTest1 : t.unitTest2;
			if (app.isDemoUser())
				unitTest = t.unitTest1;
			Term.UnitTest.Question q = unitTest.qs.get(qIndex);
			fillData(v, q, unitTest);
			Button btn1 = (Button)v.findViewById(R.id.previousBtn);
			Button btn2 = (Button)v.findViewById(R.id.nextBtn);
			btn1.setEnabled(true);
			btn2.setEnabled(true);
			// The first question disables Previous and the last disables Next; a single question
			// disables both.
			if (qIndex == 0) btn1.setEnabled(false);
			if (qIndex == unitTest.qs.size() - 1) btn2.setEnabled(false);
		}
		return v;
	}
}
