/*
 * Finds the song's mp3 and lyrics file in the given folder and loads the lyrics rows into a list
 * adapter. onResume starts or resumes the player, and onPause and the "mute" broadcast pause it.
 * While playing, the following runnable polls the position every 200 ms. markRowAt turns that
 * position into currentRow, which the adapter uses to highlight the row being sung. The receiver
 * lives from onCreate to onDestroy, where the player is released.
 */
package com.lorvotia.android.disney.education.karaoke;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays a song folder (unzipped song zip: one .mp3 and one lyrics file, .lrc or .txt, in its root)
 * and marks the lyrics row being sung. Extras: dataFolderPath, enTitle, cnTitle.
 */
public class KaraokeActivity extends Activity {
	/**
	 * markRowAt expects rows in ascending beginAtMS order, since it stops at the first row that
	 * starts later. The list stays empty when no lyrics file is found.
	 */
	private List<LyricsRow> rows = new ArrayList<LyricsRow>();
	private LyricsAdapter adapter;
	private ListView listView;
	private File mp3File;
	private MediaPlayer player;
	/**
	 * Index of the highlighted row; -1 means none.
	 */
	private int currentRow = -1;
	private Handler handler = new Handler();

	/**
	 * Stops rescheduling once player is null.
	 */
	private Runnable following = new Runnable() {
		public void run() {
			if (player == null)
				return;
			markRowAt(player.getCurrentPosition());
			handler.postDelayed(this, 200);
		}
	};

	private BroadcastReceiver muteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pausePlaying();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_karaoke);

		String title;
		if (((DEApplication) getApplication()).isEnglish()) {
			title = getIntent().getStringExtra("enTitle");
		} else {
			title = getIntent().getStringExtra("cnTitle");
		}
		((TextView) findViewById(R.id.nav_top_title_tv)).setText(title);

		File folder = new File(getIntent().getStringExtra("dataFolderPath"));
		File lyricsFile = null;
		String[] names = folder.list();
		if (names != null) {
			// Sorting makes the choice repeatable: the alphabetically first .mp3 and the first
			// .lrc or .txt, with extensions matched in any case.
			Arrays.sort(names);
			for (String name : names) {
				String n = name.toLowerCase();
				if (mp3File == null && n.endsWith(".mp3")) {
					mp3File = new File(folder, name);
				} else if (lyricsFile == null && (n.endsWith(".lrc") || n.endsWith(".txt"))) {
					lyricsFile = new File(folder, name);
				}
			}
		}
		if (lyricsFile != null) {
			// Without a lyrics file the song still plays with an empty list.
			rows = LyricsRow.loadLyricsFromFile(this, lyricsFile);
		}

		listView = (ListView) findViewById(R.id.lyrics_list);
		adapter = new LyricsAdapter();
		listView.setAdapter(adapter);

		// A mute pauses the song; the next onResume continues it.
		registerReceiver(muteReceiver, new IntentFilter("mute"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		startPlaying();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pausePlaying();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(muteReceiver);
		handler.removeCallbacks(following);
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	public void onNavBack(View v) {
		finish();
	}

	/** Starts the song, or goes on from where it was paused. */
	private void startPlaying() {
		// The player is created once and then only resumed. If the mp3 is missing or fails to
		// prepare, nothing plays and creation is tried again on the next resume.
		if (player == null) {
			if (mp3File == null)
				return;
			MediaPlayer mp = new MediaPlayer();
			try {
				mp.setDataSource(mp3File.getAbsolutePath());
				mp.prepare();
			} catch (Exception e) {
				Log.e("KaraokeActivity", "cannot play " + mp3File, e);
				mp.release();
				return;
			}
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// Polling stops at the end and the row for the song's full duration is marked,
					// so the last row stays highlighted.
					handler.removeCallbacks(following);
					markRowAt(mp.getDuration());
				}
			});
			player = mp;
		}
		player.start();
		// Removing before posting keeps repeated resumes from running two polling loops.
		handler.removeCallbacks(following);
		handler.post(following);
	}

	private void pausePlaying() {
		handler.removeCallbacks(following);
		// Only a playing player is paused, so a completed or never-started one is left as it is.
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	/** Marks the last row that begins at or before positionMS and scrolls to it. */
	private void markRowAt(int positionMS) {
		// Example: rows beginning at 0, 5000 and 9000 ms with a position of 6000 give row 1. If
		// the first row began at 500 and the position were 100, the result would be -1 and nothing
		// would be marked.
		int row = -1;
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).beginAtMS <= positionMS) {
				row = i;
			} else {
				break;
			}
		}
		// The list is rebuilt only when the row changes, not on every 200 ms poll.
		if (row == currentRow)
			return;
		currentRow = row;
		adapter.notifyDataSetChanged();
		if (row >= 0) {
			// Scrolls so the sung row sits a third of the way down the list.
			listView.setSelectionFromTop(row, listView.getHeight() / 3);
		}
	}

	private class LyricsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(KaraokeActivity.this).inflate(R.layout.cell_lyrics, parent, false);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.lyricsTV);
			tv.setText(rows.get(position).text);
			// Recycled rows are reset on every bind, so only currentRow keeps the orange bold
			// style and tinted background.
			boolean sung = position == currentRow;
			tv.setTextColor(sung ? 0xFFE65100 : 0xFF424242);
			tv.setTypeface(null, sung ? Typeface.BOLD : Typeface.NORMAL);
			convertView.setBackgroundColor(sung ? 0xFFFFF3E0 : Color.TRANSPARENT);
			return convertView;
		}
	}
}
