/*
 * Keeps the app's course metadata in one eagerly created instance. It seeds a cache folder from
 * bundled assets, refreshes files in the background and builds Term objects from the cached JSON.
 * Construction starts two background threads: one downloads and extracts a demo-user archive, and
 * one fetches a package manifest and re-downloads listed files whose timestamps are newer.
 * Meanwhile demo users and bundled assets are loaded on the calling thread. setCurrentSession
 * parses a session string and loads currentTerm from the Plans, LearningObjectives, Targets,
 * HomeworkActivities and Questions files plus cached scores and answers. The new-term id, folder
 * and URL getters all derive from currentTerm, so they need setCurrentSession to have run first.
 */
package com.lorvotia.android.disney.education;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorvotia.android.common.CommonActivity;
import com.lorvotia.android.common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.lingala.zip4j.core.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaDataCenter {
    /**
     * Returns a fresh array each call. Position i lines up with position i of topbars, termCellBgs
     * and termLogos, whose drawables follow the same F1 to S4 order.
     */
    public String[] getCourseShortNames() {
        String[] cs = {"F1","F2","F3","S1","S2","S3","S4"};
        return cs ;
    }
    /**
     * Base for the new-term URLs; it ends in a slash, so getCurrentNewTermURL appends the term id
     * directly.
     */
    private static final String NEW_TERM_PREFIX = "http://content.example:7081/content/" ;
    /**
     * Indexed 0 to 6 in the same order as getCourseShortNames. getTopbarDrawableIdByIndex passes
     * its index straight in, so 7 or a negative value throws ArrayIndexOutOfBoundsException.
     * termCellBgs and termLogos below follow the same order and bounds.
     */
    private static int []topbars = {R.drawable.f1_cell_topbar,
            R.drawable.f2_cell_topbar,R.drawable.f3_cell_topbar,R.drawable.s1_cell_topbar,R.drawable.s2_cell_topbar,R.drawable.s3_cell_topbar,R.drawable.s4_cell_topbar} ;
    private static int []termCellBgs = {R.drawable.f1_cell_bg,
            R.drawable.f2_cell_bg,R.drawable.f3_cell_bg,R.drawable.s1_cell_bg,R.drawable.s2_cell_bg,R.drawable.s3_cell_bg,R.drawable.s4_cell_bg} ;
    private static int []termLogos = {R.drawable.f1_term,
            R.drawable.f2_term,R.drawable.f3_term,R.drawable.s1_term,R.drawable.s2_term,R.drawable.s3_term,R.drawable.s4_term} ;
    /**
     * Replaced wholesale by loadDemoUsers and read by demoUserWithName. Both are synchronized on
     * this instance because the constructor's download thread reloads the list while other threads
     * may be searching it.
     */
    private List<DEDemoUser> demoUsers = new ArrayList<DEDemoUser>();
    /**
     * Created eagerly during class initialization, so the constructor's getCourseFolder call needs
     * DEApplication.getContext() to already return the application. If it returned null,
     * getCacheDir would throw a NullPointerException.
     */
    private static MetaDataCenter singleleton = new MetaDataCenter() ;
    public static MetaDataCenter sharedInstance() {
        return singleleton ;
    }
    /**
     * Advanced before each read in getRandomColor, so the first call uses entry 1 of
     * Constants.colors, and entry 0 comes up only after wrapping around.
     */
    private int curColorIndex ;
    private Random random = new Random() ;
    public File getNewCourseFolderPath() {
        DEApplication app = (DEApplication)DEApplication.getContext() ;
        File folder = new File(app.getCacheDir(),"new_courses") ;
        if(!folder.exists()) {
            folder.mkdirs() ;
        }
        return folder ;
    }
    /**
     * Per-term folder under new_courses named by getCurrentNewTermId; for example, current term
     * F1A gives new_courses/SCH1A. It throws NullPointerException if no session has been set,
     * since currentTerm is then null.
     */
    public File getCurrentTermNewDataPath() {
        String newTermId = getCurrentNewTermId() ;
        File folder = new File(getNewCourseFolderPath(),newTermId) ;
        if(!folder.exists()) {
            folder.mkdirs() ;
        }
        return folder ;
    }
    /**
     * This and the three getters after it append one fixed subfolder (storybooks, activities,
     * songs or phonics) to the current new-term folder, creating both levels on demand.
     */
    public File getCurrentTermNewDataPathForStoryBook() {
        File folder = getCurrentTermNewDataPath() ;
        File folder1 = new File(folder,"storybooks") ;
        if(!folder1.exists()) {
            folder1.mkdirs() ;
        }
        return folder1 ;
    }
    public File getCurrentTermNewDataPathForActivity() {
        File folder = getCurrentTermNewDataPath() ;
        File folder1 = new File(folder,"activities") ;
        if(!folder1.exists()) {
            folder1.mkdirs() ;
        }
        return folder1 ;
    }
    public File getCurrentTermNewDataPathForSong() {
        File folder = getCurrentTermNewDataPath() ;
        File folder1 = new File(folder,"songs") ;
        if(!folder1.exists()) {
            folder1.mkdirs() ;
        }
        return folder1 ;
    }

    public File getCurrentTermNewDataPathForPhonics() {
        File folder = getCurrentTermNewDataPath() ;
        File folder1 = new File(folder,"phonics") ;
        if(!folder1.exists()) {
            folder1.mkdirs() ;
        }
        return folder1 ;
    }
    /**
     * Maps the stored term id to the new naming: an F prefix becomes SCH and an S id gains a
     * leading A, so F1A gives SCH1A and S2A gives AS2A. replace swaps every F, not only the first.
     * Any other first letter leaves null, which the assert catches only when assertions are
     * enabled.
     */
    public String getCurrentNewTermId() {
        Term term = getCurrentTerm() ;
        String oldTermId = term.id ;
        String newTermId = null ;
        if(oldTermId.startsWith("F")) {
            newTermId = oldTermId.replace("F","SCH") ;
        } else if(oldTermId.startsWith("S")) {
            newTermId = "A" + oldTermId ;
        }
        assert newTermId != null;
        return newTermId;
    }
    /**
     * Example: for term F2A this returns the prefix followed by SCH2A.
     */
    public String getCurrentNewTermURL() {
        String newTermId = getCurrentNewTermId() ;

        return NEW_TERM_PREFIX + newTermId ;
    }
    /**
     * The manifest sits inside the term folder under the term's own name; for example, term S3A
     * gives the prefix followed by AS3A/AS3A.json.
     */
    public String getCurrentNewTermJSONURL() {
        String newTermId = getCurrentNewTermId() ;

        return NEW_TERM_PREFIX + newTermId + "/" + newTermId + ".json" ;
    }
    public Term getCurrentTerm() {
        return currentTerm;
    }

    /**
     * Returns the object's values ordered by their keys as strings, or null after any
     * JSONException. Keys compare as text, not numbers: keys 1, 10 and 2 holding c, a and b come
     * out as c, a, b.
     */
    public static ArrayList sortedJOStrValues(JSONObject jo) {
        ArrayList values = null ;
        try {
            ArrayList list = new ArrayList();
            Iterator it = jo.keys() ;
            while (it.hasNext()) {
                list.add(it.next()) ;
            }
            Collections.sort(list) ;
            values = new ArrayList() ;
            for (String key : (ArrayList<String>)list) {
                values.add(jo.getString(key)) ;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            values = null ;
            return values ;
        }
        return values ;

    }

    public  int getTopbarDrawableIdByIndex(int index) {
        return topbars[index] ;
    }
    public int getTermBgDrawableIdByIndex(int courseIndex) {
        return termCellBgs[courseIndex] ;
    }
    public int getTermLogoDrawableIdByIndex(int courseIndex) {
        return termLogos[courseIndex] ;
    }
    /**
     * Not random: it cycles through Constants.colors, prefixing ff as a full alpha byte and
     * parsing the hex as a long before narrowing to int. For an entry such as 336699, ff336699 is
     * 4281558681, which narrows to the ARGB int -13408615.
     */
    public int getRandomColor() {
        curColorIndex ++ ;
        String []cs = Constants.colors ;
        return (int)Long.parseLong("ff" + cs[curColorIndex % cs.length], 16) ;
    }
    /**
     * Case-insensitive linear search that returns the first match. It returns null when no user
     * matches or when the list is still empty because demo_users.json has not been loaded yet.
     */
    public synchronized DEDemoUser demoUserWithName(String userName) {
        for (DEDemoUser user : demoUsers) {
            if(user.userName.equalsIgnoreCase(userName)) {
                return user ;
            }
        }
        return null ;
    }
    private Term currentTerm ;
    private String currentSession ;
    /**
     * Decides whether unit test 0 or 1 of the term in currentSession is open, comparing it with
     * the user's own current_session from getMe(). Term ids compare as strings, and the user's
     * lesson number comes from the third dash part. Example: user F2A-2-8 viewing F2A-1-3 gets
     * true for index 0 (8 >= 6) and false for index 1 (8 < 12). Only JSONException is caught; a
     * session with fewer than three parts or a non-numeric lesson throws to the caller.
     */
    public boolean unitTestAvaliable(int index) {
        try {
            DEApplication app = (DEApplication)DEApplication.getContext() ;
            String[] cs = app.getMe().getString("current_session").split("-") ;
            String myTermId = cs[0] ;
            int myLessonNo = Integer.parseInt(cs[2]);
            cs = this.currentSession.split("-") ;
            // earlier terms are always available, later ones never
            if(cs[0].compareTo(myTermId)<0) {
                return true ;
            }
            if(cs[0].compareTo(myTermId)==0) {
                if(index == 0) {
                    if(myLessonNo>=6)
                        return true ;
                } else {
                    if(myLessonNo>=12)
                        return true ;
                }
            } else {
                return false ;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false ;
        }
        return false ;

    }
    /**
     * Expects a session like F2A-2-11: characters 0 to 2 are the term id and everything from index
     * 6 is the lesson number, so the middle part must be one character. loadTerm catches its own
     * failures and returns a Term, so currentTerm is replaced even when parseInt fails, leaving
     * curLessonNo at its default 1. A string shorter than three characters throws before loadTerm
     * and leaves currentTerm unchanged.
     */
    public void setCurrentSession(String currentSession) {
        this.currentSession = currentSession;
        try {
            currentTerm = this.loadTerm(this.currentSession.substring(0,3)) ;
            currentTerm.curLessonNo = Integer.parseInt(this.currentSession.substring(6)) ;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs on its own thread once per construction. A response with stateCode 0 is saved whole as
     * meta.json. The first object of the Package array is then walked key by key; each key holds
     * an array whose first object describes one file and is passed to handleFileItem. One
     * preferences editor is shared by every file's download callback.
     */
    private void updateMetaFiles() {
        new Thread() {
            @Override
            public void run() {
                String url = CommonActivity.buildFullUrl("packages/get_package",null,false,true) ;
                JSONObject jo = Util.fetchRemoteJSONByGet(url,"API_SECRET_PLACEHOLDER") ;
                if(jo!= null) {
                    try {
                        int code = jo.getInt("stateCode") ;
                        if(code == 0) {
                            DEApplication app = (DEApplication)DEApplication.getContext() ;
                            final SharedPreferences preferences = app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE) ;
                            final SharedPreferences.Editor editor = preferences.edit() ;
                            File courseDir = getCourseFolder() ;
                            final File jsonFile = new File(courseDir,"meta.json") ;
                            Util.writeStrToFile(jo.toString(),jsonFile) ;
                            JSONArray pack = jo.getJSONArray("Package") ;
                            jo = pack.getJSONObject(0) ;
                            Iterator it = jo.keys() ;
                            while (it.hasNext()) {
                                String key = (String)it.next() ;
                                JSONArray arr = jo.getJSONArray(key) ;
                                JSONObject tjo = arr.getJSONObject(0) ;
                                handleFileItem(tjo,preferences,editor);

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

    }
    /**
     * Downloads one manifest entry into the course folder when the file is missing or its updated
     * stamp is newer than the one stored under its file name. Stamps compare as strings, and an
     * unseen name defaults to 00000, so a stamp such as 12 wins because 1 sorts after 0. The new
     * stamp is committed only after a successful download, so a failed download is retried on the
     * next run.
     */
    private void handleFileItem(JSONObject jo, SharedPreferences preferences, final SharedPreferences.Editor editor) {
        try {
            final String key = jo.getString("file_name") ;
            String newTime = jo.getString("updated") ;
            boolean download ;
            String oldTime = preferences.getString(key,"00000") ;
            if(newTime.compareTo(oldTime)>0) {
                download = true ;
            } else {
                download = false ;
            }
            File courseDir = getCourseFolder() ;
            final File jsonFile = new File(courseDir,key) ;
            // File names that resolve outside the course folder, such as ../x, are skipped before
            // any download starts.
            if(!isInsideFolder(courseDir,jsonFile)) {
                return ;
            }
            if(!jsonFile.exists()) {
                download = true ;
            }
            Log.e("XXX","key=" + key + ",should download=" + download);
            if(download) {
                final String fileURL = jo.getString("path") ;
                new Thread(){
                    @Override
                    public void run() {
                        Util.downloadContentFromURLToFile(fileURL, jsonFile, new Util.DownloadDelegate() {
                            @Override
                            public void onProgress(float progress) {

                            }

                            @Override
                            public void onFinish(boolean success) {
                                if(success) {
                                    editor.putString(key, newTime);
                                    editor.commit() ;
                                }
                            }
                        });
                    }
                }.start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Canonical paths resolve .. segments and symbolic links before comparison. Requiring the
     * separator after the base rejects a sibling such as courses2 next to courses, and it also
     * rejects the folder itself. An IOException counts as outside.
     */
    public static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() ;
            String path = file.getCanonicalPath() ;
            return path.startsWith(base + File.separator) ;
        } catch (IOException e) {
            e.printStackTrace();
            return false ;
        }
    }

    /**
     * The archive thread starts first. Then demo users load from whatever demo_users.json already
     * exists, bundled assets are copied if the course folder is empty, and the manifest refresh
     * starts last.
     */
    private MetaDataCenter() {
        final File userDemoFile = new File(getCourseFolder(),"demo_users.zip") ;
        new Thread(){
            @Override
            public void run() {
                Util.downloadContentFromURLToFile("http://content.example:7081/content/demo_users.zip",userDemoFile,null) ;
                // The archive and course folder go to Util.checkZipEntriesInside before
                // extractAll. An exception from that call skips both extraction and the reload.
                if(userDemoFile.exists()) {
                    try {
                        ZipFile zipFile = new ZipFile(userDemoFile);
                        if (zipFile.isEncrypted()) {
                            zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
                        }
                        String dest = getCourseFolder().getPath() ;
                        Util.checkZipEntriesInside(zipFile, getCourseFolder());
                        zipFile.extractAll(dest);  //解压缩到指定目录
                        // Reloads so that users from the freshly extracted demo_users.json replace
                        // those read at startup.
                        loadDemoUsers() ;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
        loadDemoUsers() ;
        initCopy() ;
        updateMetaFiles() ;
    }

    /**
     * Rebuilds the list from demo_users.json, which maps a level id to name|password split at the
     * first bar; for example, user1|abc gives user user1 and password abc. The list is cleared
     * first, so a missing file leaves it empty. A value without a bar makes substring throw, and
     * the single catch then stops the loop with only the earlier users added.
     */
    private synchronized void loadDemoUsers() {
        File userDemoFile = new File(getCourseFolder(),"demo_users.json") ;
        demoUsers.clear();
        if(userDemoFile.exists()){
            JSONObject jo = Util.loadJSONFromFile(userDemoFile) ;
            try {
                Iterator<String> iter = jo.keys();
                while(iter.hasNext()){
                    String level = iter.next() ;
                    String user = jo.getString(level) ;
                    int index = user.indexOf("|") ;
                    String userName = user.substring(0,index) ;
                    String pwd = user.substring(index + 1) ;
                    DEDemoUser u = new DEDemoUser() ;
                    u.levelId = level ;
                    u.password = pwd ;
                    u.userName = userName ;
                    // Level ids map back to old term ids: SCH1 to SCH3 become F1A to F3A, and AS1
                    // to AS4 become S1A to S4A. Any other level leaves oldTermId unset, but the
                    // user is still added.
                    if(level.equals("SCH1")) {
                        u.oldTermId = "F1A" ;
                    } else if(level.equals("SCH2")) {
                        u.oldTermId = "F2A" ;
                    } else if(level.equals("SCH3")) {
                        u.oldTermId = "F3A" ;
                    } else if(level.equals("AS1")) {
                        u.oldTermId = "S1A" ;
                    } else if(level.equals("AS2")) {
                        u.oldTermId = "S2A" ;
                    } else if(level.equals("AS3")) {
                        u.oldTermId = "S3A" ;
                    } else if(level.equals("AS4")) {
                        u.oldTermId = "S4A" ;
                    }
                    demoUsers.add(u) ;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Reads a whole file from the course folder as one JSON object. A missing file or invalid JSON
     * returns null; loadTerm dereferences the result directly, so a null there throws into its
     * outer catch.
     */
    public JSONObject loadJSONFromCourseCache(String file) {
        try {
            File courseDir = getCourseFolder();
            File jsonFile = new File(courseDir, file);
            FileInputStream fis = new FileInputStream(jsonFile);
            String s = Util.readStringFromInputStream(fis);
            return new JSONObject(s);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Builds a Term from five cached files named by kind and id; for example, id F1A reads
     * Plans_F1A.txt, LearningObjectives_F1A.txt, Targets_F1A.txt, HomeworkActivities_F1A.txt and
     * Questions_F1A.txt. Text fields come from the English keys or the _chn keys depending on
     * app.isEnglish(). Any failure outside the per-lesson block returns the Term filled so far
     * rather than throwing.
     */
    private Term loadTerm(String id) throws Exception {

        Term t = new Term() ;
        t.id = id ;
        try {
            DEApplication app = (DEApplication)DEApplication.getContext() ;
            String fileName = "Plans_" + id + ".txt";
            JSONObject jo = loadJSONFromCourseCache(fileName);
            JSONArray arr = jo.getJSONArray("Plans") ;
            jo = arr.getJSONObject(0) ;
            if(app.isEnglish()) {
                t.title = jo.getString("title") ;
                t.objective = jo.getString("body") ;
            } else {
                t.title = jo.getString("title_chn") ;
                t.objective = jo.getString("body_chn") ;
            }
            fileName = "LearningObjectives_" + id + ".txt";
            jo = loadJSONFromCourseCache(fileName);
            JSONArray joa = jo.getJSONArray("LearningObjectives");
            fileName = "Targets_" + id + ".txt";
            JSONObject tt = loadJSONFromCourseCache(fileName) ;
            fileName = "HomeworkActivities_" + id + ".txt" ;
            JSONObject hs = loadJSONFromCourseCache(fileName) ;

            for(int i=0;i< joa.length();i++) {
                jo = joa.getJSONObject(i);
                Term.Lesson l = new Term.Lesson();
                // Per-lesson try: a lesson that fails is left out while the others still load. In
                // Chinese mode the title and body lookups have their own catches, so a missing
                // _chn key keeps the empty default instead of dropping the lesson.
                try {
                    if(app.isEnglish()) {
                        l.title = jo.getString("title") ;
                        l.objective = jo.getString("body") ;
                    } else {
                        try {
                            l.title = jo.getString("title_chn") ;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        try {
                            l.objective = jo.getString("body_chn") ;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    final String lessonId = jo.getString("plankey") ;
                    l.lessionID = lessonId ;
                    l.words.clear();
                    // A word belongs to a lesson when its week equals the lesson's plankey,
                    // ignoring case. A title such as red - 红色 becomes red and 红色 on two lines, the
                    // same shape getDemoWords uses, and an empty sound falls back to sound2.
                    JSONArray words = tt.getJSONArray("Targets");
                    for (int j=0;j<words.length();j++) {
                        JSONObject w = words.getJSONObject(j) ;
                        if(w.getString("week").equalsIgnoreCase(lessonId)) {
                            Term.Lesson.Word tlw = new Term.Lesson.Word() ;
                            tlw.title = w.getString("title").replace(" - ","\n") ;
                            tlw.path = w.getString("sound") ;
                            if(tlw.path.length() == 0) {
                                tlw.path = w.getString("sound2");
                            }
                            l.words.add(tlw) ;
                            if(l.lessionID.equalsIgnoreCase("F2A-2-11") && l.words.size()>1) {
                                Log.e("XXX","2323");
                            }
                        }
                    }
                    l.homeworks.clear();
                    // Only the first homework entry matching the lesson is used, because of the
                    // break. Its content_en or content_chn object supplies strings ordered by key
                    // through sortedJOStrValues. A null from that call makes addAll throw, which
                    // drops the lesson.
                    final JSONArray hsarr = hs.getJSONArray("HomeworkActivities");
                    for (int j=0;j<hsarr.length();j++) {
                        JSONObject h = hsarr.getJSONObject(j) ;
                        if(h.getString("week").equalsIgnoreCase(lessonId)) {
                            String key = "content_chn";
                            if(app.isEnglish()) {
                                key = "content_en";
                            }
                            JSONArray tja = h.getJSONArray(key);
                            jo = tja.getJSONObject(0) ;
                            l.homeworks.addAll(sortedJOStrValues(jo)) ;
                            break ;
                        }
                    }
                    t.lessons.add(l) ;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Orders lessons by Lesson.compareTo, which uses the numeric third part of lessionID,
            // not the file order.
            Collections.sort(t.lessons);
            fileName = "Questions_" + id + ".txt" ;
            jo = loadJSONFromCourseCache(fileName);
            JSONArray joa1 = jo.getJSONArray("Questions");
            // For term F1A, questions whose week starts with F1A-1 form test 1 and those starting
            // with F1A-2 form test 2. The session ids are set before populateUnitTestResults
            // because that method uses them as keys into scores.json.
            t.unitTest1 = loadUnitTest(t.id,1,joa1) ;
            t.unitTest2 = loadUnitTest(t.id,2,joa1) ;
            t.unitTest1.sessionId = t.id + "-1-6" ;
            t.unitTest2.sessionId = t.id + "-2-11" ;
            this.populateUnitTestResults(t.unitTest1) ;
            this.populateUnitTestResults(t.unitTest2) ;
            this.populateAnswers(t.unitTest1) ;
            this.populateAnswers(t.unitTest2) ;
        } catch (Exception e) {
            e.printStackTrace();
            return t ;
        }

        return t ;
    }

    /**
     * Fills each question's answer from answers.json in the app cache. The first object of Answer
     * maps a question iid to an array whose first object holds ans and correct, and a correct
     * value of 1 marks the answer right. optJSONArray lets unanswered questions keep their
     * defaults, but any other JSONException stops the remaining questions.
     */
    private void populateAnswers(Term.UnitTest ut) {
        DEApplication app = (DEApplication)DEApplication.getContext() ;
        JSONObject jo = Util.loadJSONFromCache("answers.json", app) ;
        if(jo!=null) {
            try {
                jo = jo.getJSONArray("Answer") .getJSONObject(0);
                for(Term.UnitTest.Question q:ut.qs) {
                    String qid = q.qid ;
                    JSONArray joa = jo.optJSONArray(qid) ;
                    if(joa!=null) {
                        JSONObject qo = joa.getJSONObject(0) ;
                        q.myAnswer = qo.getString("ans") ;
                        q.isRight = qo.getString("correct").equals("1") ;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads the grade stored under the test's sessionId in the first object of Score in
     * scores.json. A missing file or missing session leaves score at 0.
     */
    private void populateUnitTestResults(Term.UnitTest ut) {
        DEApplication app = (DEApplication)DEApplication.getContext() ;
        JSONObject jo = Util.loadJSONFromCache("scores.json", app) ;
        if(jo!=null) {
            try {
                jo = jo.getJSONArray("Score") .getJSONObject(0);
                JSONArray joa = jo.getJSONArray(ut.sessionId) ;
                if(joa!=null) {
                    jo = joa.getJSONObject(0) ;
                    ut.score = jo.getInt("grade") ;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the file's order and marks a question selective when question_type is IWB in any case.
     * A bad entry's exception is rethrown to loadTerm.
     */
    private Term.UnitTest loadUnitTest(String termId,int no,JSONArray joa) throws Exception {
        try {
            Term.UnitTest unit = new Term.UnitTest() ;
            String prefix = termId + "-" + no ;
            for(int i=0;i< joa.length();i++) {
                JSONObject jo = joa.getJSONObject(i) ;
                String week = jo.getString("week") ;
                if(week.startsWith(prefix)) {
                    Term.UnitTest.Question q = new Term.UnitTest.Question() ;
                    q.title = jo.getString("title") ;
                    q.trueAnswer = jo.getString("correct") ;
                    q.selective = jo.getString("question_type").equalsIgnoreCase("IWB") ;
                    q.imagePath = jo.getString("image") ;
                    q.qid = jo.getString("iid") ;
                    unit.qs.add(q) ;
                }
            }
            return unit ;
        } catch (Exception e) {
            throw e ;
        }
    }

    /**
     * Eight fixed words for demo use, each title in the same English-newline-Chinese shape as
     * loaded target words, paired by index with an mp3 file name.
     */
    public List<Term.Lesson.Word> getDemoWords() {
        ArrayList<Term.Lesson.Word> ws = new ArrayList() ;
        String []wws = {"hi\n嗨","hello\n你好","great\n非常好","okay\n好的","fine\n好","red\n红色","yellow\n黄色","blue\n蓝色"} ;
        String []fs = {"hi_En.mp3","hello_En.mp3","great_En.mp3","ok_En.mp3","fine_En.mp3","red_En.mp3","yellow_En.mp3","blue_En.mp3"} ;
        for (int i =0;i<wws.length;i++) {
            Term.Lesson.Word w = new Term.Lesson.Word() ;
            w.title = wws[i] ;
            w.path = fs[i] ;
            ws.add(w) ;
        }
        return ws ;
    }

    /**
     * Seeds the course folder from the courses.bundle asset directory only when the folder holds
     * no files yet. It copies each name listed directly under courses.bundle, and an exception
     * stops the remaining copies.
     */
    private void initCopy() {
        DEApplication appctx = (DEApplication) DEApplication.getContext();
        File courseDir = getCourseFolder() ;
        if(courseDir.isDirectory()) {
            if(courseDir.listFiles().length>0) {
                Log.d("123","initCopy already finished") ;
                return ;
            }
        }
        courseDir.mkdirs() ;
        try {
            String []list = appctx.getAssets().list("courses.bundle") ;
            for(String file:list) {
                String fullPath = "courses.bundle" + File.separator + file ;
                File dstFile = new File(courseDir,file) ;
                Util.copyFileFromAssetToPath(fullPath,dstFile,appctx) ;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Every reader and download in this class works inside this cache/courses folder, which is
     * recreated on each call if missing.
     */
    private File getCourseFolder() {
        DEApplication appctx = (DEApplication) DEApplication.getContext();
        File courseDir = new File(appctx.getCacheDir(),"courses") ;
        if(!courseDir.exists()) {
            courseDir.mkdirs() ;
        }
        return courseDir ;
    }
    /**
     * Display names, seven entries like getCourseShortNames.
     */
    public String []getCourses() {
        return new  String[]{"Scholars 1", "Scholars 2", "Scholars 3", "Advanced Scholars 1","Advanced Scholars 2","Advanced Scholars 3","Advanced Scholars 4"};
    }

}
