/*
 * Plain data model for one term as MetaDataCenter.loadTerm fills it: ordered lessons with
 * vocabulary words and homework strings, two unit tests of questions, and term-level text plus the
 * current lesson number. Every list and most strings start non-null; lessionID, imagePath and
 * newTermJSON start null.
 */
package com.lorvotia.android.disney.education;

import com.lorvotia.android.common.SecurityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Term {
    public static class Lesson implements Comparable<Lesson> {
        public List<Word> words = new ArrayList<Word>() ;
        public List<String>homeworks = new ArrayList<String>();
        public static class Word {
            public String title = "" ;
            public String path = "";

            /**
             * The same path always maps to the same file, named by SecurityUtil.md5 of the path
             * plus .mp3 inside the resource cache folder.
             */
            public File getCacheFile(){
                DEApplication app = (DEApplication)DEApplication.getContext() ;
                return new File(app.resCacheFolder(), SecurityUtil.md5(path) + ".mp3");
            }
            /**
             * A path of only whitespace counts as having no audio.
             */
            public boolean hasMp3() {
                return path.trim().length()>0 ;
            }
        }

        /**
         * Compares the numeric third dash part, so F2A-2-11 against F2A-1-9 gives 11 - 9 = 2 and
         * sorts after it. A null id or one with fewer than three parts throws.
         */
        public int compareTo(Lesson l) {
            int thisNum = Integer.parseInt(lessionID.split("-")[2]) ;
            int thatNum = Integer.parseInt(l.lessionID.split("-")[2]) ;
            return thisNum - thatNum ;
        }
        public String lessionID ;
        public String title = "" ;
        public String objective = "" ;
    }

    public static class UnitTest {
        public int score;

        public static class Question {
            public String title = "";
            public boolean selective = true ;
            public String imagePath ;
            public String myAnswer = "" ;
            public String trueAnswer = "" ;
            public boolean isRight ;
            public String qid = "" ;
            
        }
        public List<Question> qs = new ArrayList<Question>() ;
        public String sessionId = "" ;

    }
    public Term() {
    }
    public List<Lesson> lessons = new ArrayList<Lesson>() ;
    public String id = "" ;
    public String title = "" ;
    public String objective = "" ;
    /**
     * Stays 1 until setCurrentSession parses a lesson number.
     */
    public int curLessonNo = 1 ;
    public UnitTest unitTest1 = new UnitTest() ;
    public UnitTest unitTest2 = new UnitTest() ;
    public JSONObject newTermJSON ;

}
