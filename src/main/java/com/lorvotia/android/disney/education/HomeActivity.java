/*
 * Drives the home screen shown after login. It sets the current session and requests teacher,
 * answer and score data, caching each reply as a JSON file. It draws the learner and two teachers
 * from the cached teachers.json, falling back to bundled demo data. Replies arrive in
 * onFetechJSONSuc keyed by request path: the teacher reply rewrites the cache and redraws the
 * screen, and the logo reply may raise an update dialog. A receiver registered in onCreate and
 * released in onDestroy reacts to "logout" and "switchTerm" broadcasts, and Back needs two presses
 * within five seconds to leave.
 */
package com.lorvotia.android.disney.education;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.lorvotia.android.common.CommonActivity;
import com.lorvotia.android.common.ImageUtil;
import com.lorvotia.android.common.Util;
import com.lorvotia.android.disney.education.learning.LearningActivity;
import com.lorvotia.android.disney.education.media.MediaActivity;
import com.lorvotia.android.disney.education.news.EventsActivity;
import com.lorvotia.android.disney.education.profile.ProfileActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends CommonActivity
{
	/**
	 * Created and registered in onCreate, then unregistered in onDestroy; the same instance must
	 * be kept so the unregister call matches the registration.
	 */
	private BroadcastReceiver receiver;
	/**
	 * Set by the first Back press and cleared by the handler's -1 message five seconds later;
	 * while it is true, the next Back press finishes the activity.
	 */
	private boolean willExit;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * the reset runs on the same thread that reads willExit in handleExit.
	 */
	private Handler mHander = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only the -1 message posted by handleExit closes the double-press window; other codes
			// are ignored.
			if (msg.what == -1) {
				willExit = false;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(receiver);
	}

	/**
	 * Runs for each broadcast matching the filter built in onCreate, so only these two actions
	 * arrive. "logout" closes home, while "switchTerm" opens LearningActivity on top of home and
	 * leaves home open.
	 */
	protected void handleReceivedIntent(Context context, Intent intent) {
		if (intent.getAction().equals("logout")) {
			finish();
		}
		else if (intent.getAction().equals("switchTerm")) {
			Intent i = new Intent(this, LearningActivity.class);
			startActivity(i);
		}
	}

	/**
	 * Called once per creation from onCreate. setupUI draws whatever teacher data is already
	 * cached, and the get_teacher reply redraws it later.
	 */
	private void init()
	{
		DEApplication app = (DEApplication) getApplication();
		// Runs before setContentView, so the layout is inflated only after the locale reload.
		app.reloadLocale();
		
		setContentView(R.layout.activity_home);

		setupUI();

		JSONObject me = app.getMe();
		// Demo users get their demo term id with "-1-1" appended; for example, a term id of "T"
		// gives session "T-1-1". "F2A-1-1" is used when no demo user is associated.
		if (app.isDemoUser()) {
			DEDemoUser demoUser = DEDemoUser.associatedDemoUser();
			if (demoUser != null) {
				MetaDataCenter.sharedInstance().setCurrentSession(demoUser.oldTermId+"-1-1");
			}
			else {
				MetaDataCenter.sharedInstance().setCurrentSession("F2A-1-1");
			}
		}
		else {
			// If current_session is missing, the JSONException is printed and no session is set on
			// MetaDataCenter.
			try {
				String currentSession = me.getString("current_session");
				if (currentSession == null) {
					currentSession = "F2A-1-1";
				}
				MetaDataCenter.sharedInstance().setCurrentSession(currentSession);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// All three requests need class_nid; if it is missing, the first getString throws and none
		// of the three is sent. Each reply comes back to onFetechJSONSuc under the same path.
		try {
			// get teachers
			doNetworkInteraction("users/get_teacher", "class_nid="+me.getString("class_nid"), true, false, true, null);

			// get answers
			doNetworkInteraction("answers/get_answer", "class_nid="+me.getString("class_nid"), true, false, true, null);

			// get scores
			doNetworkInteraction("scores/get_score", "class_nid="+me.getString("class_nid"), true, false, true, null);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// google ga tracker
		String center = "None";
		// Stays "None" when center_title is missing. It fills custom dimension 1 of the screen
		// view and the action of the event below.
		try {
			center = me.getString("center_title");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		DEApplication.getGaTracker().send(MapBuilder.createAppView()
				.set(Fields.SCREEN_NAME, "Home")
				.set(Fields.customDimension(1), center)
				.build());
		
		String leannerId = "None";
		// Stays "None" when learnerId is missing, and becomes the event label.
		try {
			leannerId = me.getString("learnerId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    DEApplication.getGaTracker().send(MapBuilder.createEvent("UserActionStat",     // Event category (required)
				center,   // Event action (required)
				leannerId,   // Event label
				null)            // Event value
			    .build()
			   );

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// init runs before the receiver is registered, so logout or term broadcasts sent during
		// init are not received here.
		init();

		// Create a new BroadcastReceiver to receive logout and term switch broadcasts
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleReceivedIntent(context, intent);
            }
        };

        // Create a new IntentFilter to specify which Intents you want this BroadcastReceiver to receive
        IntentFilter filter = new IntentFilter();
        filter.addAction("logout");
        filter.addAction("switchTerm");

        // Register your new BroadcastReceiver with this filter
        registerReceiver(receiver, filter);
	}

	
	@Override
	protected void onStart()
	{
		super.onStart();

		// onStart runs on every return to the foreground, so this screen view and the version
		// check repeat each time, unlike the tracking in init.
		DEApplication.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Home").build());

		// version update check
		doNetworkInteraction("auth/get_logo", null, false, true, true, null);
	}
	
	@Override
	public void onFetechJSONSuc(JSONObject jo, String path, Object uo) {
		// Dispatches on the request path. Only the logo reply can open a dialog, and only the
		// teacher reply triggers a redraw.
		if (path.equals("auth/get_logo")) {
			if (jo.has("lastestVersion")) {
				try {
					JSONObject versionJo = jo.getJSONObject("lastestVersion");
					String lastVersionName = versionJo.getString("versionNum");
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					String currentVersion = pInfo.versionName;
					// Versions are compared part by part as numbers, so 1.10 is newer than 1.9.
					if (isNewerVersion(lastVersionName, currentVersion)) {
						// Stored before showDialog because onCreateDialog reads it. Managed
						// dialogs are created once per id, so later calls reuse the first dialog
						// built.
						this.newerVersionJo = versionJo;
						showDialog(-100);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else if (path.equals("courses/get_course")) {
			// nothing to do
		}
		else if (path.equals("users/get_teacher")) {
			// Overwrites the cached teachers.json and redraws, so setupUI and getTeacherInfo pick
			// up the new teachers.
			String s = jo.toString();
			File f = new File(getCacheDir(), "teachers.json");
			Util.writeStrToFile(s, f);
			setupUI();
		}
		else if (path.equals("answers/get_answer")) {
			// Answers and scores are only cached to files here; nothing in this class reads them
			// back.
			String s = jo.toString();
			File f = new File(getCacheDir(), "answers.json");
			Util.writeStrToFile(s, f);
		}
		else if (path.equals("scores/get_score")) {
			String s = jo.toString();
			File f = new File(getCacheDir(), "scores.json");
			Util.writeStrToFile(s, f);
		}
	}
	
	/**
	 * Example: "1.10" vs "1.9" splits into [1,10] and [1,9]. Index 0 ties, then 10 > 9 returns
	 * true. Missing parts count as 0, so "2.0" vs "2" returns false. Every part must parse as an
	 * int.
	 */
	private static boolean isNewerVersion(String version, String current) {
		String[] a = version.split("\\."), b = current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) return x > y;
		}
		return false;
	}

	/**
	 * Written in onFetechJSONSuc just before showDialog(-100) and read in onCreateDialog.
	 */
	private JSONObject newerVersionJo;
	@Override
	protected Dialog onCreateDialog(int id) {
		// -100 is the update dialog. Every other id is a teacher view id passed in by showTeacher.
		if (id == -100) {
			final String versionName;
			final String url;
			
			try {
				versionName = newerVersionJo.getString("versionNum");
				url = newerVersionJo.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
				// Returning null here means no dialog is shown when versionNum or url is missing.
				return null;
			}
			
			String tip = getResources().getString(R.string.findNewVersion);
			// findNewVersion is a format string that receives the version name.
			tip = String.format(tip, versionName);
			return new AlertDialog.Builder(this)
				.setMessage(tip)
				.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// OK hands the url to a viewer through ACTION_VIEW and then closes home.
						// Cancel only dismisses the dialog.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						finish();
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.create();
		}
		else {
			View view = LayoutInflater.from(this).inflate(R.layout.activity_teachers, null);
			// R.id.foreignTeacher selects the foreign trainer, and any other id selects the
			// learning partner. With no teacher data at all, no dialog is shown.
			final JSONObject jo = getTeacherInfo(id == R.id.foreignTeacher);
			if (jo == null) {
				return null;
			}

			try {
				DEApplication app = (DEApplication) getApplication();
				ImageView myIv = (ImageView) view.findViewById(R.id.head_icon);
				// Demo users get bundled pictures. Other users get the teacher's picture URL, with
				// trainer.jpg as the default drawable.
				if (app.isDemoUser()) {
					if (id == R.id.foreignTeacher) {
						myIv.setImageBitmap(ImageUtil.loadBitmapFromAssetNoThrow(this, "demo.bundle/FT.jpg"));
					}
					else {
						myIv.setImageBitmap(ImageUtil.loadBitmapFromAssetNoThrow(this, "demo.bundle/LP.jpg"));
					}
				}
				else {
					UrlImageViewHelper.setUrlDrawable(myIv, jo.getString("picture"), getDefaultDrawable("trainer.jpg"));
				}
				
				TextView tv = (TextView) view.findViewById(R.id.name_label);
				tv.setText(jo.getString("firstName")+" "+jo.getString("lastName"));

				TextView tv1 = (TextView) view.findViewById(R.id.type_label);
				tv1.setText(getString(id == R.id.foreignTeacher ? R.string.Foreign_trainer : R.string.Learning_partner));
				
				TextView tv2 = (TextView) view.findViewById(R.id.email_label);
				tv2.setText(jo.getString("mail"));

				TextView tv3 = (TextView) view.findViewById(R.id.teacherInfo);
				tv3.setText(Util.handleHTMLChars(jo.getString("interests"), false));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return new AlertDialog.Builder(this)
				.setView(view)
				.create();
		}
	}

	/**
	 * dismissDialog throws for an id that was never shown. Each call is therefore wrapped on its
	 * own, so the second still runs when the first fails.
	 */
	public void closeTeacherInfo(View btn)
	{
		try {
			dismissDialog(R.id.foreignTeacher);
		}
		catch (Exception e) {}

		try {
			dismissDialog(R.id.chinaTeacher);
		}
		catch (Exception e) {}
	}
	
	/**
	 * The tapped view's id doubles as the dialog id that onCreateDialog switches on.
	 */
	public void showTeacher(View v) {
		showDialog(v.getId());
	}
	
	/**
	 * The official website opens through openURL instead of an activity. Unknown ids leave intent
	 * null, so nothing starts.
	 */
	public void enterModule(View v) {
		int mid = v.getId();
		Intent intent = null;

		switch (mid) {
			case R.id.module_learning:
				intent = new Intent(this, LearningActivity.class);
				break;

			case R.id.module_media:
				intent = new Intent(this, MediaActivity.class);
				break;

			case R.id.module_news:
				intent = new Intent(this, EventsActivity.class);
				break;

			case R.id.module_profile:
				intent = new Intent(this, ProfileActivity.class);
				break;
			case R.id.module_offical_website:
				openURL("http://www.school.example/");
                break;

			default:
					break;
		}
			
		if (intent != null)
			startActivity(intent);
	}
	
	/**
	 * Picks the English manual when the app is in English, and the Chinese one otherwise.
	 */
	public void showGuide(View v) {
		String url = "http://content.school.example:7081/content/Parent_manual_CN.pdf";

        DEApplication app = (DEApplication)getApplication();
        if (app.isEnglish())
             url = "http://content.school.example:7081/content/Parent_manual_EN.pdf";

		openURL(url);
	}
	
	/**
	 * Reads the cached teachers.json first. Any failure, such as a missing file, key or array
	 * entry or a bad cast, falls back to the bundled demo teachers. Returns null if both fail.
	 */
	private JSONObject getTeacherInfo(boolean foreign) {
		// teachers
		JSONObject ts;
		JSONObject teach = null;
		try {
			ts = Util.loadJSONFromCache("teachers.json", this);
			JSONObject tmp = (JSONObject) ts.getJSONArray("Teacher").get(0);
			if (foreign)
				teach = (JSONObject) tmp.getJSONArray("ForeignTrainer").get(0);
			else
				teach = (JSONObject) tmp.getJSONArray("LearningPartner").get(0);
		} catch (Exception e) {
			e.printStackTrace();

			// try to load from internal
			teach = null;
			JSONObject teach2 = null;
			ts = Util.loadJSONFromAssetPath("demo.bundle/teachers.json", this);
			try {
				JSONObject tmp = (JSONObject) ts.getJSONArray("Teacher").get(0);
				teach = (JSONObject) tmp.getJSONArray("ForeignTrainer").get(0);
				teach2 = (JSONObject) tmp.getJSONArray("LearningPartner").get(0);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (!foreign)
				teach = teach2;
		}

		return teach;
	}

	/**
	 * Called from init and after each get_teacher reply. Bundled teachers load first as
	 * placeholders, and each cached teacher then replaces its own placeholder separately. If the
	 * cache lacks one teacher array, that teacher shows the placeholder while the other still
	 * comes from cache.
	 */
	private void setupUI()
	{
		DEApplication app = (DEApplication) getApplication();

		JSONObject me = app.getMe();
		
		ImageView ftIv = (ImageView) findViewById(R.id.headicon_foreign_teacher);
		ImageView chIv = (ImageView) findViewById(R.id.headicon_china_teacher);

		ImageView myIv = (ImageView) findViewById(R.id.head_icon);
		
		TextView tv = (TextView) findViewById(R.id.name_label);
		try {
			tv.setText(me.getString("firstName")+" "+me.getString("lastName"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		TextView tv4 = (TextView) findViewById(R.id.disney_label);
		tv4.setText(R.string.disney_english);
		
		if (app.isDemoUser()) {
			myIv.setImageBitmap(ImageUtil.loadBitmapFromAssetNoThrow(this, "demo.bundle/Kids.jpg"));
		}
		else {
			try {
				UrlImageViewHelper.setUrlDrawable(myIv, me.getString("picture"), getDefaultDrawable("learner.jpg"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// teachers
		JSONObject ts;
		JSONObject placeholdForeignTearcher = null;
		JSONObject placeholdChinaTearcher = null;

		ts = Util.loadJSONFromAssetPath("demo.bundle/teachers.json", this);
		try {
			JSONObject tmp = (JSONObject) ts.getJSONArray("Teacher").get(0);
			placeholdForeignTearcher = (JSONObject) tmp.getJSONArray("ForeignTrainer").get(0);
			placeholdChinaTearcher = (JSONObject) tmp.getJSONArray("LearningPartner").get(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject foreinTearchJo;
		// If the cache cannot be read, both lookups below fail and both teachers fall back to
		// their placeholders.
		ts = Util.loadJSONFromCache("teachers.json", app);
		try {
			JSONObject tmp = (JSONObject) ts.getJSONArray("Teacher").get(0);
			foreinTearchJo = (JSONObject) tmp.getJSONArray("ForeignTrainer").get(0);
		} catch (Exception e) {
			e.printStackTrace();
			foreinTearchJo = placeholdForeignTearcher;
		}
		
		JSONObject chinaTeacherJo;
		try {
			JSONObject tmp = (JSONObject) ts.getJSONArray("Teacher").get(0);
			chinaTeacherJo = (JSONObject) tmp.getJSONArray("LearningPartner").get(0);
		} catch (Exception e) {
			e.printStackTrace();
			chinaTeacherJo = placeholdChinaTearcher;
		}
		
		try {
			tv = (TextView) findViewById(R.id.foreign_teacher_name_label);
			tv.setText(foreinTearchJo.getString("firstName")+" "+foreinTearchJo.getString("lastName"));

			// The placeholder drawable is passed as the default while the teacher picture loads
			// from its URL.
			UrlImageViewHelper.setUrlDrawable(ftIv, foreinTearchJo.getString("picture"), getResources().getDrawable(R.drawable.placeholder_foreign_teacher));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			tv = (TextView) findViewById(R.id.china_teacher_name_label);
			tv.setText(chinaTeacherJo.getString("firstName")+" "+chinaTeacherJo.getString("lastName"));
			UrlImageViewHelper.setUrlDrawable(chIv, chinaTeacherJo.getString("picture"), getResources().getDrawable(R.drawable.placeholder_china_teacher));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

    /**
     * Example: a press at 0 s shows the toast, sets willExit and posts -1 for 5000 ms. A press at
     * 3 s finishes the activity, while a press at 6 s finds the flag cleared and shows the toast
     * again.
     */
    private void handleExit() {
        if (!willExit) {
            Toast.makeText(this, R.string.confirm_exit, Toast.LENGTH_SHORT)
                    .show();
            willExit = true;
            mHander.sendEmptyMessageDelayed(-1, 5000);
        } else {
            finish();
        }
    }
    /**
     * Routes Back through handleExit, so a single press no longer closes the activity.
     */
    @Override
    public void onBackPressed() {
        handleExit();
    }
}
