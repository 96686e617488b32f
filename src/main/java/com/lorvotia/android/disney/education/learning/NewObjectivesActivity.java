/*
 * Shows one page per lesson of the current term, with the objective text and buttons for the song,
 * phonics, activities and vocabulary modules, enabling the download modules from the term's
 * new-term JSON. onCreate first loads the cached JSON from disk into the current Term. It then
 * fetches a fresh copy on a background thread, writes it to the same cache file and reloads it,
 * which rebuilds the pages. A module tap reads the lesson at the current page index and looks for
 * a version-prefixed zip in a local folder, downloading it on a background thread when it is
 * missing. The zip is then copied and unzipped, and the matching activity is started with the
 * unzipped folder path. Download progress, finish and unzip callbacks all move to the UI thread
 * before they touch views.
 */
package com.lorvotia.android.disney.education.learning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.lorvotia.android.common.UnzipCompletion;
import com.lorvotia.android.common.Util;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;
import com.lorvotia.android.disney.education.Term;
import com.lorvotia.android.disney.education.karaoke.KaraokeActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewObjectivesActivity extends GeneralLearningActivity {
    /**
     * Dialog showing the full objective text; its OK handler reads this field to dismiss it, then
     * sets it back to null.
     */
    private AlertDialog textDialog;
    /**
     * Created on the first page build and reused for every later page.
     */
    private LayoutInflater inflater = null;

    /**
     * The id is ignored, so every managed dialog is the song chooser. The tapped row index goes
     * straight to enterSongOfIndex, which works because getSongTitles keeps the order of the
     * lesson's "songs" array.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.Choose_a_song)
                .setItems(getSongTitles(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enterSongOfIndex(which);
                    }
                })
                .create();
    }

    /**
     * Builds one display title per song of the current page's lesson, in the app's language.
     * Example: a stored title " A|B " is trimmed to "A|B", giving "A" for English and "B"
     * otherwise. A title without "|" makes indexOf return -1, and substring(0, -1) then throws
     * StringIndexOutOfBoundsException, which the JSONException catch does not handle.
     */
    private String[] getSongTitles() {
        JSONObject newLesson = currentNewLesson();

        // Stays null if "songs" is missing; if a later entry fails, the slots after it stay null.
        String songs[] = null;
        try {
            DEApplication app = (DEApplication)DEApplication.getContext();
            JSONArray jsonSongs = newLesson.getJSONArray("songs");
            songs = new String[jsonSongs.length()];
            for (int i=0; i< jsonSongs.length(); i++) {
                // titles are stored as "english|chinese"
                String s = jsonSongs.getJSONObject(i).getString("title");
                s = s.trim();
                // Only the first "|" splits the title; any later "|" stays in the second part.
                int pos = s.indexOf("|");
                String en = s.substring(0, pos);
                String cn = s.substring(pos+1);
                if (app.isEnglish()) {
                    songs[i] = en;
                } else {
                    songs[i] = cn;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return songs;
    }

    @Override
    public View getViewOfPageIndex(int index) {

        if (inflater == null) {
            inflater = LayoutInflater.from(this);
        }


        // A fresh view is inflated on every call with no parent, and its contents come entirely
        // from updateUIOfPageView.
        View v = inflater.inflate(R.layout.new_objective_view, null);
        updateUIOfPageView(v, index);
        return v;
    }

    /**
     * The song, phonics and activity buttons all start at half alpha and unclickable. Each is
     * re-enabled only when the new-term lesson at the same index has a version above 0 or a
     * non-empty songs array. The vocabulary button is left untouched, so it stays usable even
     * without new-term data.
     */
    private void updateUIOfPageView(View v, int index) {
        if (v != null) {
            int ids[] = {R.id.module_song, R.id.module_phonics, R.id.module_activity};
            for (int id: ids) {
                View btn = v.findViewById(id);
                btn.setAlpha(0.5f);
                btn.setClickable(false);
            }

            // The term's lessons list and the new-term "lessons" array are read with the same page
            // index, so both must keep the same lesson order.
            Term t = MetaDataCenter.sharedInstance().getCurrentTerm();
            JSONArray newLessons = null;
            try {

                if (t.newTermJSON != null) {
                    newLessons = t.newTermJSON.getJSONArray("lessons");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A page index beyond the term's lessons leaves the objective text empty and all three
            // module buttons dimmed.
            if (t.lessons.size() > index) {
                Term.Lesson l = t.lessons.get(index);
                // The trim drops the leading newline when the term objective is empty.
                String os = t.objective + "\n" + l.objective;
                os = os.trim();
                TextView tv = (TextView)v.findViewById(R.id.objectives);
                tv.setText(os);

                if (newLessons != null) {

                    try {
                        // Throws when the new JSON has fewer lessons than the term, or when a
                        // version key is missing; the catch below then skips every check still
                        // pending, so those buttons stay dimmed.
                        JSONObject newLesson = newLessons.getJSONObject(index);
                        View btn ;
                        btn = v.findViewById(R.id.module_activity);
                        if (newLesson.getInt("activities_version") > 0) {
                            btn.setAlpha(1f);
                            btn.setClickable(true);
                        }

                        btn = v.findViewById(R.id.module_phonics);
                        if (newLesson.getInt("phonics_version") > 0) {
                            btn.setAlpha(1f);
                            btn.setClickable(true);
                        }

                        btn = v.findViewById(R.id.module_song);
                        JSONArray songs = null;
                        // A missing "songs" key is swallowed here, so it only keeps the song
                        // button dimmed and does not affect the other two.
                        try {
                            songs = newLesson.getJSONArray("songs");
                        }catch (JSONException e) {

                        }
                        if (songs != null && songs.length() > 0) {
                            btn.setAlpha(1f);
                            btn.setClickable(true);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * v must be the view holding R.id.objectives, or one of its ancestors; the dialog shows the
     * text that updateUIOfPageView set there.
     */
    public void showObjectives(View v) {

        TextView tv = (TextView) v.findViewById(R.id.objectives);
        textDialog = new AlertDialog.Builder(NewObjectivesActivity.this)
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

    /**
     * Shows a loading view while the zip is copied and unzipped. The completion is handled through
     * runOnUiThread before views are touched. A null folder means the unzip failed and shows the
     * network-error toast. Otherwise PhonicsActivity gets the folder as "dataFolderPath".
     */
    private void enterPhonics(File zipFile) {

        NewObjectivesActivity.this.addLoadingView(getString(R.string.loading));
        Util.copyAndUnzipToTmpFolder(zipFile, new UnzipCompletion() {
            public void onZipFileCopiedAndUnziped(File srcFile, File unzippedFolderPath) {
                NewObjectivesActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        NewObjectivesActivity.this.removeLoadingView();

                        Log.d("XXX", "final path=" + unzippedFolderPath);
                        if (unzippedFolderPath == null) {
                            Toast.makeText(NewObjectivesActivity.this, R.string.networkError, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(NewObjectivesActivity.this, PhonicsActivity.class);
                            intent.putExtra("dataFolderPath", unzippedFolderPath.getAbsolutePath());
                            startActivity(intent);
                        }
                    }
                });

            }
        });
    }

    /**
     * Works the same way as enterPhonics, but starts ActivitiesActivity with the unzipped folder.
     */
    private void enterActivity(File zipFile) {
        NewObjectivesActivity.this.addLoadingView(getString(R.string.loading));
        Util.copyAndUnzipToTmpFolder(zipFile, new UnzipCompletion() {
            public void onZipFileCopiedAndUnziped(File srcFile, File unzippedFolderPath) {
                NewObjectivesActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        NewObjectivesActivity.this.removeLoadingView();
                        if (unzippedFolderPath == null) {
                            Toast.makeText(NewObjectivesActivity.this, R.string.networkError, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(NewObjectivesActivity.this, ActivitiesActivity.class);
                            intent.putExtra("dataFolderPath", unzippedFolderPath.getAbsolutePath());
                            startActivity(intent);
                        }
                    }
                });

            }
        });
    }

    /**
     * Returns the new-term lesson for the current page. It returns null when no new-term JSON is
     * loaded, or when the "lessons" array is missing or shorter than the page index, because the
     * JSONException is caught.
     */
    private JSONObject currentNewLesson() {
        Term t = MetaDataCenter.sharedInstance().getCurrentTerm();
        JSONObject newLesson = null;
        try {

            if (t.newTermJSON != null) {
                JSONArray newLessons = t.newTermJSON.getJSONArray("lessons");
                newLesson = newLessons.getJSONObject(currentPageIndex());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newLesson;
    }

    /**
     * The song title is split before unzipping, so KaraokeActivity gets both language titles. If
     * the lesson has no song at index, or the title is missing, both titles are passed as null.
     */
    private void enterSong(File songZipFile, int index) {

        JSONObject newLesson = currentNewLesson();
        String enTitle = null;
        String cnTitle = null;
        try {
            String title = newLesson.getJSONArray("songs").getJSONObject(index).getString("title");
            title = title.trim();
            int pos = title.indexOf("|");
            enTitle = title.substring(0, pos);
            cnTitle = title.substring(pos+1);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        // Final copies are needed so the anonymous callbacks below can capture the titles.
        final String finalEnTitle = enTitle;
        final String finalCnTitle = cnTitle;
        NewObjectivesActivity.this.addLoadingView(getString(R.string.loading));
        Util.copyAndUnzipToTmpFolder(songZipFile, new UnzipCompletion() {
            public void onZipFileCopiedAndUnziped(File srcFile, File unzippedFolderPath) {
                NewObjectivesActivity.this.runOnUiThread(new Runnable() {

                    public void run() {
                        NewObjectivesActivity.this.removeLoadingView();
                        Log.e("XXX", "unzippedFolderPath path=" + unzippedFolderPath);


                        if (unzippedFolderPath == null) {
                            Toast.makeText(NewObjectivesActivity.this, R.string.networkError, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(NewObjectivesActivity.this, KaraokeActivity.class);
                            intent.putExtra("dataFolderPath", unzippedFolderPath.getAbsolutePath());
                            intent.putExtra("enTitle", finalEnTitle);
                            intent.putExtra("cnTitle", finalCnTitle);
                            startActivity(intent);
                        }
                    }
                });

            }
        });
    }


    /**
     * Opens song number index from the current lesson. The local file name carries the version:
     * version 3 with zip "s.zip" gives "V3_s.zip", so a higher version misses the cache and
     * downloads again. The remote name has no prefix.
     */
    private void enterSongOfIndex(final int index) {
        JSONObject object = currentNewLesson();

        try {
            JSONArray songs = object.getJSONArray("songs");
            JSONObject song = songs.getJSONObject(index);
            int version = song.getInt("version");
            String remoteZipName = song.getString("zip");
            final String localZipName = "V" + version +"_" + remoteZipName;
            File localZipFolder = MetaDataCenter.sharedInstance().getCurrentTermNewDataPathForSong();
            final File localZipFile = new File(localZipFolder, localZipName);
            // A cached zip of this version is reused with no network access.
            if (localZipFile.exists()) {
                enterSong(localZipFile, index);
            } else {
                final String zipURL = MetaDataCenter.sharedInstance().getCurrentNewTermURL() + "/songs/" + remoteZipName;
                // The loading view starts at "0%", and setLoadingPercentage updates it from the
                // download's progress callbacks.
                addLoadingView("0%");
                new Thread() {
                    public void run() {
                        Util.downloadContentFromURLToFile(zipURL,
                                localZipFile,
                                new Util.DownloadDelegate() {
                                    public void onProgress(final float f) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                setLoadingPercentage(f);
                                            }
                                        });
                                    }

                                    public void onFinish(boolean ok) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {

                                                NewObjectivesActivity.this.removeLoadingView();
                                                // Success is judged by whether the file exists, not
                                                // by the ok flag.
                                                if (!localZipFile.exists()) {
                                                    Toast.makeText(NewObjectivesActivity.this, R.string.networkError, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    enterSong(localZipFile, index);
                                                }
                                            }
                                        });

                                    }
                                });

                    }
                }.start();

            }

        } catch (JSONException e) {
            // An empty songs array reaches here when index 0 is requested, so nothing opens and no
            // toast is shown.
            e.printStackTrace();
        }


    }


    /**
     * Click handler shared by all module buttons; the clicked view's id picks the module. Only
     * vocabulary opens when the current page has no new-term lesson.
     */
    public void enterModule(View v) {

        JSONObject newLesson = currentNewLesson();

        // When there is no new-term lesson, only the vocabulary id passes this test, so the other
        // branches never see a null newLesson.
        if (newLesson != null || v.getId() == R.id.module_vocabulary) {
            if (v.getId() == R.id.module_activity) {

                try {
                    // A missing key, or any other exception in this branch, is swallowed by the
                    // empty catch below: no toast or log is produced, and no loading view is
                    // added.
                    int av = newLesson.getInt("activities_version");
                    String id = newLesson.getString("id");
                    // Example: activities_version 2 and id "L5" give the local file "V2_L5.zip"
                    // and the remote file "L5.zip" under "/activities/".
                    final String localZipName = "V" + av +"_"+ id + ".zip";
                    String remoteZipName = id + ".zip";
                    File localZipFolder = MetaDataCenter.sharedInstance().getCurrentTermNewDataPathForActivity();
                    final File localZipFile = new File(localZipFolder, localZipName);
                    if (localZipFile.exists()) {
                        enterActivity(localZipFile);
                    } else {
                        final String zipURL = MetaDataCenter.sharedInstance().getCurrentNewTermURL() + "/activities/" + remoteZipName;
                        addLoadingView("0%");
                        new Thread() {
                            public void run() {
                                Util.downloadContentFromURLToFile(zipURL,
                                        localZipFile,
                                        new Util.DownloadDelegate() {
                                            public void onProgress(final float f) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        setLoadingPercentage(f);
                                                    }
                                                });
                                            }

                                            public void onFinish(boolean ok) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {

                                                        removeLoadingView();
                                                        if (!localZipFile.exists()) {
                                                            Toast.makeText(NewObjectivesActivity.this, R.string.networkError, Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            enterActivity(localZipFile);
                                                        }
                                                    }
                                                });

                                            }
                                        });

                            }
                        }.start();

                    }

                } catch (Exception e) {
                }
            } else if (v.getId() == R.id.module_song) {

                String songs[] = getSongTitles();
                // More than one song opens the chooser; a single song opens directly at index 0.
                if (songs.length > 1) {
                    // built anew each time, with this page's songs
                    removeDialog(0);
                    // removeDialog drops the cached managed dialog, so showDialog calls
                    // onCreateDialog again with the current page's titles.
                    showDialog(0);
                } else {
                    enterSongOfIndex(0);
                }


            } else if (v.getId() == R.id.module_phonics) {
                try {
                    // Uses the same naming scheme as activities, but with phonics_version, the
                    // phonics folder and "/phonics/".
                    int av = newLesson.getInt("phonics_version");
                    String id = newLesson.getString("id");
                    final String localZipName = "V" + av +"_"+ id + ".zip";
                    String remoteZipName = id + ".zip";
                    File localZipFolder = MetaDataCenter.sharedInstance().getCurrentTermNewDataPathForPhonics();
                    final File localZipFile = new File(localZipFolder, localZipName);
                    if (localZipFile.exists()) {
                        enterPhonics(localZipFile);
                    } else {
                        final String zipURL = MetaDataCenter.sharedInstance().getCurrentNewTermURL() + "/phonics/" + remoteZipName;
                        addLoadingView("0%");
                        new Thread() {
                            public void run() {
                                Util.downloadContentFromURLToFile(zipURL,
                                        localZipFile,
                                        new Util.DownloadDelegate() {
                                            public void onProgress(final float f) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        setLoadingPercentage(f);
                                                    }
                                                });
                                            }

                                            public void onFinish(boolean ok) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {

                                                        removeLoadingView();
                                                        if (!localZipFile.exists()) {
                                                            Toast.makeText(NewObjectivesActivity.this, R.string.networkError, Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            enterPhonics(localZipFile);
                                                        }
                                                    }
                                                });

                                            }
                                        });

                            }
                        }.start();

                    }

                } catch (Exception e) {
                }
            } else if (v.getId() == R.id.module_vocabulary) {
                Intent intent = new Intent(this, VocabularyActivity.class);
                // Vocabulary gets only the page index and does not depend on the new-term data.
                intent.putExtra("lessonIndex", currentPageIndex());
                startActivity(intent);
            }
        }

        Log.d("XXX", "enterModule");
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Sends an analytics screen view each time the activity starts.
        DEApplication.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Learning Objectives").build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The cached data fills the pages without waiting for the network. The refresh passes
        // false, so it shows no loading view and stays silent on failure.
        loadLocoalNewTermData();
        fetchNewTermData(false);

    }

    /**
     * Reads "<newTermId>.json" from the term's new-data folder into the shared Term, so every
     * later read of newTermJSON, here and in currentNewLesson, sees it.
     */
    private void loadLocoalNewTermData() {

        Log.e("XXX", "loadLocoalNewTermData");
        File newTermFolder = MetaDataCenter.sharedInstance().getCurrentTermNewDataPath();
        String newTermId = MetaDataCenter.sharedInstance().getCurrentNewTermId();

        File termJsonFile = new File(newTermFolder, newTermId + ".json");

        JSONObject jo = Util.loadJSONFromFile(termJsonFile);
        Term t = MetaDataCenter.sharedInstance().getCurrentTerm();
        t.newTermJSON = jo;
        ViewPager vp = getViewPager();
        // re-setting the adapter rebuilds the pages with the new data
        vp.setAdapter(vp.getAdapter());


    }

    /**
     * showLoading controls both the loading view and the failure toast; with false, a failed fetch
     * leaves no visible trace.
     */
    private void fetchNewTermData(final boolean showLoading) {
        if (showLoading) {
            addLoadingView(getString(R.string.downloading));
        }
        new Thread() {
            public void run() {

                String fullURL = MetaDataCenter.sharedInstance().getCurrentNewTermJSONURL();

                final String newTermId = MetaDataCenter.sharedInstance().getCurrentNewTermId();

                // A null result writes nothing, so the cached JSON on disk and in memory stays in
                // use.
                JSONObject jo = Util.fetchRemoteJSONByGet(fullURL, null);

                if (jo != null) {

                    File newTermFolder = MetaDataCenter.sharedInstance().getCurrentTermNewDataPath();
                    File termJsonFile = new File(newTermFolder, newTermId + ".json");

                    // The file is written before the reload because loadLocoalNewTermData reads
                    // the file, not jo.
                    Util.writeStrToFile(jo.toString(), termJsonFile);



                    NewObjectivesActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // Only a loading view this fetch added is removed, not a download's.
                            if (showLoading) {
                                removeLoadingView();
                            }
                            loadLocoalNewTermData();
                        }
                    });
                } else {
                    NewObjectivesActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (showLoading) {
                                removeLoadingView();
                                Toast.makeText(NewObjectivesActivity.this, R.string.networkError, Toast.LENGTH_SHORT).show();

                            }

                        }
                    });

                }

            }
        }.start();

    }

}
