/*
 * Shows one page per lesson with the term and lesson objectives and a list of words, and plays a
 * tapped word's audio on a loop. WordsAdapter records the tapped cell in tapedCell and calls
 * playLocalAudio, which prepares a MediaPlayer off the UI thread and hands it to mp only if that
 * cell is still the tapped one. Only one player is kept in mp. stopAudioPlay releases it and
 * clears the cell, and it runs whenever a page is built, a page is selected, the activity pauses
 * or a newly prepared player is handed over. The static stopMp3 flag holds back replays that are
 * already scheduled.
 */
package com.lorvotia.android.disney.education.learning;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.DEDemoUser;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;
import com.lorvotia.android.disney.education.Term;

import java.io.File;
import java.io.IOException;

public class ObjectivesActivity extends GeneralLearningActivity {

    /**
     * Replaced each time a page is built, so it refers to the most recently built page's list.
     */
    private WordsAdapter adapter;
    private LayoutInflater inflater = null;
    private MediaPlayer mp;
    /**
     * Static, so it is shared by every instance of this activity; it is set true by stops and
     * false only after a player is handed to mp.
     */
    private static boolean stopMp3;
    /**
     * The cell whose audio is wanted; playLocalAudio compares its own cell against this value
     * before keeping a prepared player.
     */
    View tapedCell;
    private AlertDialog textDialog;

    @Override
    public View getViewOfPageIndex(int index) {

        // Building any page stops current playback, including any replay that is still scheduled.
        stopMp3 = true;
        stopAudioPlay();

        if (inflater == null) {
            inflater = LayoutInflater.from(this);
        }


        Term t = MetaDataCenter.sharedInstance().getCurrentTerm();


        View v = inflater.inflate(R.layout.objective_view, null);

        if (t.lessons.size() > index) {
            Term.Lesson l = t.lessons.get(index);
            String os = t.objective + "\n\n" + l.objective;
            os = os.trim();
            TextView tv = (TextView)v.findViewById(R.id.objectives);
            tv.setText(os);

            ListView lv = (ListView)v.findViewById(R.id.listView);
            lv.setCacheColorHint(Color.TRANSPARENT);
            adapter = new WordsAdapter(this);

            DEApplication app = (DEApplication) getApplication();
            // Demo words are used only for a demo user with no associated demo user; everyone else
            // gets the lesson's own words.
            if (app.isDemoUser() && DEDemoUser.associatedDemoUser() == null) {
                adapter.ws = MetaDataCenter.sharedInstance().getDemoWords();
            } else {
                adapter.ws = t.lessons.get(index).words;
            }

            lv.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }


        return v;
    }

    public void showObjectives(View v) {

        TextView tv = (TextView) v.findViewById(R.id.objectives);
        textDialog = new AlertDialog.Builder(ObjectivesActivity.this)
                .setMessage(tv.getText())
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        textDialog.dismiss();
                        textDialog = null;
                    }
                })
                .create();

        textDialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        DEApplication.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Learning Objectives").build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAudioPlay();
        stopMp3 = true;
    }

    @Override
    public void onPageSelected(int pageIndex) {
        super.onPageSelected(pageIndex);
        // Switching pages stops the audio of the word tapped on the previous page.
        stopAudioPlay();

    }

    /**
     * The listeners are cleared before release so no callback reaches a released player. A replay
     * already posted to the handler is held back by stopMp3 instead. The tapped cell's play icon
     * is reset and the cell cleared, so a player still being prepared for it is dropped.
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

    /**
     * The player is created and prepared on a background thread, then handed to mp on the UI
     * thread if cell is still the tapped one (WordsAdapter sets tapedCell on the tap); otherwise
     * it is released. Demo users read from the "demo.bundle/" assets; other users need the word's
     * cache file to exist already.
     */
    void playLocalAudio(final Term.Lesson.Word w, final View cell) {


        new Thread() {
            public void run() {
                final MediaPlayer player = new MediaPlayer();
                try {
                    String path = w.path;

                    DEApplication app = (DEApplication) getApplication();
                    if (app.isDemoUser()) {
                        // Demo audio comes from the APK assets, so no cache file is needed.
                        AssetFileDescriptor afd = app.getAssets().openFd("demo.bundle/" + path);
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                    } else {
                        File cacheFile = w.getCacheFile();
                        if (cacheFile.exists()) {
                            player.setDataSource(cacheFile.getAbsolutePath());
                        } else {
                            // With no cache file the data source is never set, so prepare() below
                            // throws IllegalStateException and that catch releases the player.
                            Log.d("123", "fuck");
                        }
                    }


                } catch (Exception e1) {
                    // If opening the asset or setting the source fails, the player is released and
                    // no listener or handover happens.
                    player.release();
                    e1.printStackTrace();
                    return;
                }

                // After each play, a restart is posted 3000 ms later on the UI thread; the mp here
                // is this player, not the field. stopMp3 is checked only when the delayed runnable
                // runs.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        // replay the word after a pause until playback is stopped
                        ObjectivesActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        if (!stopMp3) {
                                            try {
                                                mp.start();
                                            } catch (Exception e) {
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

                    // Handed over on the UI thread, where stops run: a player ready after its
                    // cell was stopped or another cell was tapped is released, not kept.
                    ObjectivesActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (tapedCell != cell) {
                                player.release();
                                return;
                            }
                            mp = player;
                            stopMp3 = false;
                            ImageView iv = (ImageView)cell.findViewById(R.id.playimg);
                            iv.setImageResource(R.drawable.pause_btn);
                        }
                    });
                } catch (IllegalStateException e) {
                    // The word's cache file is deleted and the player released; the cell's icon is
                    // never switched to pause.
                    File f = w.getCacheFile();
                    f.delete();
                    player.release();
                    e.printStackTrace();
                } catch (IOException e) {
                    player.release();
                    e.printStackTrace();
                }
            }}.start();
    }

}
