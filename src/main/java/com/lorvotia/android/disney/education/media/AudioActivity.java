/*
 * Shows a paged waterfall of audio items and plays one item at a time when its cell is tapped.
 * Regular users get pages of 30 from medias/get_audio, and another page is fetched each time the
 * view reaches its bottom until the reported total is reached. Demo users get random entries from
 * a bundled asset file instead. A tap either plays a file already in the cache folder or first
 * downloads it on a background thread, unless the only-WiFi setting blocks the download. The
 * fields mp and tapedCell hold the current player and its cell, and stopAudioPlay clears both
 * before any new playback and on pause.
 */
package com.lorvotia.android.disney.education.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.lorvotia.android.common.CommonActivity;
import com.lorvotia.android.common.NetworkUtil;
import com.lorvotia.android.common.SecurityUtil;
import com.lorvotia.android.common.Util;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioActivity extends CommonActivity implements
		WaterfallView.WaterfallEventListener {

	/**
	 * Total reported by the server. It stays zero until the first page arrives, and onBottom reads
	 * zero as a reason to keep fetching.
	 */
	private int totalRecord;
	/**
	 * Items received so far, summed over pages. With a total of 70, onBottom fetches pages 1, 2
	 * and 3 and stops once this reaches 70.
	 */
	private int fetchedCount;
	private MediaPlayer mp;
	/**
	 * The cell whose audio is playing or being prepared, or null when nothing is. Its play image
	 * is switched between the play and pause drawables.
	 */
	private View tapedCell;
	/**
	 * Next page to request. It starts at 1 and advances only when a page response parses.
	 */
	private int pageNo = 1;
	/**
	 * Paths currently being downloaded, shared by all instances and wrapped for use from download
	 * threads, so a path already downloading is not downloaded again.
	 */
	private static Set<String> downlowndingURLs = Collections.synchronizedSet(new HashSet<String>());

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping here releases the player and resets the tapped cell, so audio does not keep
		// playing after the screen leaves the foreground.
		stopAudioPlay();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio);
		WaterfallView waterfallView = (WaterfallView) findViewById(R.id.waterfall_scroll);
		waterfallView.setOnScrollListener(this);

		DEApplication app = (DEApplication) getApplication();
		if (app.isDemoUser()) {
			addLoadingView(getString(R.string.loading));

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					removeLoadingView();
					loadDemoData();
				}
			}, 1000);

		} else {
			loadData(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		DEApplication.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Audio Media").build());
	}

	@Override
	public void onFetechJSONSuc(JSONObject jo, String path, Object uo) {
		super.onFetechJSONSuc(jo, path, uo);
		removeLoadingView();

		if (path.equals("medias/get_audio")) {
			// fetch suc
			try {
				totalRecord = jo.getInt("TotalRecord");
				pageNo++;
				JSONArray jarray = jo.getJSONArray("Audio");
				ArrayList<JSONObject> list = new ArrayList<JSONObject>();
				final int count = jarray.length();
				for (int i = 0; i < count; i++) {
					list.add(jarray.getJSONObject(i));
				}
				fetchedCount += count;
				WaterfallView waterfallView = (WaterfallView) findViewById(R.id.waterfall_scroll);
				waterfallView.addItems(list);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void loadData(boolean withLoading) {
		if (withLoading) {
			addLoadingView(getString(R.string.loading));
		}
		DEApplication app = (DEApplication) getApplication();
		JSONObject me = app.getMe();
		String ps;
		try {
			// Asks for page pageNo with 30 items, using the signed-in user's class_nid. If that
			// key is missing, no request is sent.
			ps = "class_nid=" + me.getString("class_nid") + "&pageNo=" + pageNo
					+ "&pageSize=" + "30";
			doNetworkInteraction("medias/get_audio", ps, true, false, false,
					null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadDemoData() {
		try {
			JSONObject jo = Util.loadJSONFromAssetPath("demo.bundle/audios.json", this);
			JSONArray jarray = jo.getJSONArray("Audio");
			ArrayList list = new ArrayList();
			
			// pick 30 random demo entries
			Random r = new Random();
			final int count = jarray.length();
			for (int i = 0; i < 30; i++) {
				// Indexes are drawn independently, so an entry can repeat within a batch, and each
				// call adds another 30.
				int index = r.nextInt(count);
				list.add(jarray.get(index));
			}
			
			WaterfallView waterfallView = (WaterfallView) findViewById(R.id.waterfall_scroll);
			waterfallView.addItems(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void onTop() {
	}

	/**
	 * Regular users fetch the next page while totalRecord is still zero or larger than
	 * fetchedCount. Demo users get another random batch on every call.
	 */
	public void onBottom() {
		DEApplication app = (DEApplication) getApplication();
		if (!app.isDemoUser()) {
			if (totalRecord == 0 || (totalRecord > fetchedCount)) {
				loadData(true);
			}
		} else {
			loadDemoData();
		}
	}

	public void onScroll() {
	}

	/**
	 * Builds and prepares the player on a background thread because prepare() blocks; UI changes
	 * are posted back with runOnUiThread, where the player becomes mp if cell is still the tapped
	 * one (onClick sets tapedCell on the tap) and is released otherwise.
	 */
	void playLocalAudio(final JSONObject jo, final View cell) {
		new Thread() {

			public void run() {

				final MediaPlayer player = new MediaPlayer();
				try {
					String path = jo.getString("path");
					DEApplication app = (DEApplication) getApplication();
					if (app.isDemoUser()) {
						// Demo audio is read from the bundled assets using the offset and length
						// of the asset's descriptor. The descriptor is closed once the player
						// holds its data source.
						AssetFileDescriptor afd = app.getAssets().openFd("demo.bundle/" + path);
						player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
					} else {
						// Without a cached file the player gets no data source. prepare() below
						// then fails with IllegalStateException, and that path's cache file is
						// deleted.
						File cacheFile = getCacheFile(path);
						if (cacheFile.exists()) {
							player.setDataSource(cacheFile.getAbsolutePath());
						} else {
							Log.d("123", "fuck");
						}
					}

				} catch (Exception e1) {
					// A setup failure releases the player and skips the preparation below.
					player.release();
					e1.printStackTrace();
					return;
				}
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					public void onCompletion(MediaPlayer mp) {
						stopAudioPlay();
					}
				});

				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					public void onPrepared(MediaPlayer mp) {
						if (mp != null) {
							mp.start();
						}
					}
				});

				try {

					// The prepared listener starts playback once prepare() returns; a player
					// ready after its cell was stopped (another tap, or the screen paused) is
					// released here.
					player.prepare();
					runOnUiThread(new Runnable() {
						public void run() {
							if (tapedCell != cell) {
								player.release();
								return;
							}
							mp = player;
							ImageView iv = (ImageView) cell
									.findViewById(R.id.playimg);
							iv.setImageResource(R.drawable.pause_btn);
						}
					});

				} catch (IllegalStateException e) {
					// drop the cached file so it gets downloaded again
					try {
						String path = jo.getString("path");
						File f = getCacheFile(path);
						f.delete();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					player.release();
					e.printStackTrace();
				} catch (IOException e) {
					player.release();
					e.printStackTrace();
				}
			};
		}.start();

	}

	/**
	 * A path already in downlowndingURLs is skipped. Once downloadContentFromURLToFile returns,
	 * the path leaves the set and, on the UI thread, the loading view is hidden and playLocalAudio
	 * runs; that method checks whether the cell is still the tapped one.
	 */
	private void downloadItem(final JSONObject jo, final View cell) {
		String url = null;
		try {
			url = jo.getString("path");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(!downlowndingURLs.contains(url)) {
			final String url1 = url;
			downlowndingURLs.add(url1);
			new Thread() {
				public void run() {
					Util.downloadContentFromURLToFile(url1, getCacheFile(url1), null);
					downlowndingURLs.remove(url1);
					runOnUiThread(new Runnable() {
						public void run() {
							removeLoadingView();
							playLocalAudio(jo, cell);
						}
					});
				};
			}.start();
		}
	}

	public void stopAudioPlay() {
		if (mp != null) {
			mp.setOnCompletionListener(null);
			mp.setOnPreparedListener(null);
			mp.stop();
			mp.release();
			mp = null;
		}
		// Cleared even with no player yet, so one still being prepared for the cell is dropped.
		if (tapedCell != null) {
			ImageView iv = (ImageView) tapedCell.findViewById(R.id.playimg);
			iv.setImageResource(R.drawable.play_btn);
			tapedCell = null;
		}
	}

	/**
	 * Names the file by the MD5 of the path plus .mp3 inside the app's resource cache folder, so a
	 * given path always maps to the same file.
	 */
	public File getCacheFile(String path) {
		DEApplication app = (DEApplication) getApplication();

		String fn = SecurityUtil.md5(path) + ".mp3";
		return new File(app.resCacheFolder(), fn);
	}

	/**
	 * Tapping the current cell only stops it. Tapping another cell stops any audio, makes that
	 * cell current and plays from the assets, from the cache, or after a download.
	 */
	public void onClick(View cell, JSONObject item) {
		String path = null;
		try {
			path = item.getString("path");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("123", item.toString());
		boolean toStart = false;
		if (cell != tapedCell) {
			toStart = true;
		}
		stopAudioPlay();
		if (toStart) {
			tapedCell = cell;
			DEApplication app = (DEApplication) getApplication();
			if (app.isDemoUser()) {
				playLocalAudio(item, cell);
			} else {
				File cacheFile = getCacheFile(path);
				if (!cacheFile.exists()) {
					boolean stopDownload = false;
					SharedPreferences prefs = app.getSharedPreferences(
							"DisneyEducation", Context.MODE_PRIVATE);
					boolean onlyWIFI = prefs.getBoolean("onlyWIFI", false);
					// With only-WiFi on and no WiFi connection, the download is refused and a
					// short message is shown. tapedCell is cleared so the next tap on this cell
					// counts as a new one.
					if (onlyWIFI) {
						if (NetworkUtil.getConnectivityStatus(app) != NetworkUtil.TYPE_WIFI) {
							stopDownload = true;
						}
					}
					if (!stopDownload) {
						addLoadingView(getString(R.string.downloading));
						downloadItem(item, cell);
					} else {
						tapedCell = null;
						Toast.makeText(app, R.string.notWIFI,
								Toast.LENGTH_SHORT).show();
					}

				} else {
					playLocalAudio(item, cell);
				}
			}
		} else {
			if (cell == tapedCell) {
				stopAudioPlay();
			}
		}
	}

}
