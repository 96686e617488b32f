/*
 * Lists a lesson's words, or the demo words for a demo user with no associated demo user, two per
 * row through VocabularyAdapter, and loops a word's audio. playLocalAudio prepares a MediaPlayer
 * on a background thread from the demo assets or the word's cache file. It then hands the player
 * to the mp field on the UI thread, but only if the cell is still the tapped one. After each
 * completion, playback restarts 3 seconds later until stopMp3 is set. stopAudioPlay, run on pause
 * and before each tap, ends everything.
 */
package com.lorvotia.android.disney.education.learning;

import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvotia.android.common.CommonNavActivity;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.DEDemoUser;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;
import com.lorvotia.android.disney.education.Term;

import java.io.File;
import java.io.IOException;

public class VocabularyActivity extends CommonNavActivity {
	private VocabularyAdapter adapter;
	private LayoutInflater inflater = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vocabulary);
		
		TextView tv = (TextView) findViewById(R.id.nav_top_title_tv);
		tv.setText(getResources().getString(R.string.Vocabulary));
		
		// Defaults to lesson 0; a non-demo user needs this index to be inside t.lessons.
		int lesssonIndex = getIntent().getIntExtra("lessonIndex", 0);
		
		ListView lv = (ListView) findViewById(R.id.listView);
		lv.setCacheColorHint(Color.TRANSPARENT);
		Term t = MetaDataCenter.sharedInstance().getCurrentTerm();
		
		adapter = new VocabularyAdapter(this);
		
		DEApplication app = (DEApplication)getApplication();
		DEDemoUser demoUser = DEDemoUser.associatedDemoUser();
		// This is the same demo test that playLocalAudio uses to read audio from assets, so the
		// list and its audio come from the same source.
		if (app.isDemoUser() && (demoUser == null)) {
			adapter.ws = MetaDataCenter.sharedInstance().getDemoWords();
		} else {
			adapter.ws = t.lessons.get(lesssonIndex).words;
		}
		
		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause() {
		// Leaving the screen releases the player, and stopMp3 stops any replay still waiting on
		// its 3-second delay.
		super.onPause();
		stopAudioPlay();
		
		stopMp3 = true;
	}
	
	/**
	 * Releases the player, resets the tapped cell's icon and clears the cell, so a player still
	 * being prepared for it is dropped.
	 */
	public void stopAudioPlay() {
		stopMp3 = true;
		
		if (mp != null) {
			mp.setOnCompletionListener(null);
			mp.setOnPreparedListener(null);
			mp.stop();
			mp.release();
			mp = null;
		}
		if (tapedCell != null) {
			ImageView iv = (ImageView)tapedCell.findViewById(R.id.playimg);
			iv.setImageResource(R.drawable.play_btn);
			tapedCell = null;
		}
	}
	
	
	private MediaPlayer mp;
	/**
	 * Set by VocabularyAdapter when a cell is tapped and compared by reference to tell whether a
	 * prepared player still belongs to the visible tap.
	 */
	View tapedCell;
	private AlertDialog textDialog;
	/**
	 * Static, so it is shared by every instance; it gates the delayed replay scheduled after each
	 * completion.
	 */
	private static boolean stopMp3;

	void playLocalAudio(final Term.Lesson.Word w, final View cell) {
		new Thread() {
			public void run() {
				// The player is built on a background thread and handed to the shared field on the
				// UI thread, if cell is still the tapped one (VocabularyAdapter sets tapedCell on the
				// tap); otherwise it is released.
				final MediaPlayer player = new MediaPlayer();
				try {
		           	String path = w.path;
                    DEApplication app = (DEApplication)getApplication();
                    DEDemoUser demoUser = DEDemoUser.associatedDemoUser();
                    if (app.isDemoUser() && (demoUser == null)) {
                        // Demo audio is read from the app's assets under the "demo.bundle/"
                        // prefix.
                        AssetFileDescriptor afd = app.getAssets().openFd("demo.bundle/" + path);
		            	player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		            	afd.close();
                    } else {
                        File cacheFile = w.getCacheFile();
                        if (cacheFile.exists()) {
                        	player.setDataSource(cacheFile.getAbsolutePath());
                        } else {
                        	// With no cache file, no data source is set, so prepare below throws
                        	// IllegalStateException, which deletes the cache path and releases the
                        	// player.
                        	Log.d("123", "fuck");
                        }
                    }
				} catch (Exception e1) {
					// A failed data source releases the player and nothing below runs.
					player.release();
					e1.printStackTrace();
					return;
				}
				
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(final MediaPlayer mp) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Created on the UI thread, so the replay runs there; it restarts
								// the completed player, not whatever mp holds by then.
								Handler handler = new Handler();
								// replay the word after a short pause
								handler.postDelayed(new Runnable(){
								
								public void run() {
										if (!stopMp3) {
											try {
												mp.start();
											} 
											catch (Exception e) {
												e.printStackTrace();
											}
									}
								}
								}, 3000);
							}
						});
					}
				});

				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						if (mp != null) {
							mp.start();
						}
					}
					
				});

				try {
					player.prepare();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A stop or another tap while preparing changes tapedCell, so this
							// player is released instead of replacing the current one.
							if (tapedCell != cell) {
								player.release();
								return;
							}
							mp = player;
							stopMp3 = false;
							ImageView iv = (ImageView) cell
									.findViewById(R.id.playimg);
							iv.setImageResource(R.drawable.pause_btn);
						}
					});
				} catch (IllegalStateException e) {
					// Deleting the cache file makes the next tap download the audio again.
					File f = w.getCacheFile();
					f.delete();
					player.release();
					e.printStackTrace();
				} catch (IOException e) {
					player.release();
					e.printStackTrace();
				}
			}
		}.start();
	}
}
