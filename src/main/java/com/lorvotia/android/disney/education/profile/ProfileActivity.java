/*
 * Shows the signed-in learner's profile and lets them change their password, set a Wi-Fi-only
 * preference and sign out. onCreate restores the checkbox from the "DisneyEducation" preferences
 * and then fills the screen from the application's user JSON through setupUI. A password change
 * posts hashed passwords to "users/reset_pass". When that request succeeds, dialog 0 opens, and
 * its OK button signs the user out. Dialog 20 reaches the same signout method, which broadcasts
 * "logout", deletes cached JSON files, clears any demo user, reloads the user data and opens the
 * login screen.
 */
package com.lorvotia.android.disney.education.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.lorvotia.android.common.CommonActivity;
import com.lorvotia.android.common.ImageUtil;
import com.lorvotia.android.common.SecurityUtil;
import com.lorvotia.android.common.Util;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.DEDemoUser;
import com.lorvotia.android.disney.education.R;
import com.lorvotia.android.disney.education.login.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the Wi-Fi checkbox, so onCheckedChanged stores each toggle
 * straight into preferences.
 */
public class ProfileActivity extends CommonActivity implements CompoundButton.OnCheckedChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_profile);
		CheckBox cbx = (CheckBox)findViewById(R.id.only_wifi_btn);
		cbx.setOnCheckedChangeListener(this);
		SharedPreferences settings = getSharedPreferences("DisneyEducation", Context.MODE_PRIVATE);
	    boolean sw = settings.getBoolean("onlyWIFI", false);
		// The listener is attached before the saved value is applied, so restoring true calls
		// onCheckedChanged once and stores the same value again.
		cbx.setChecked(sw);
	    setupUI();
	}
	
	/**
	 * Only ids 0 and 20 build a dialog, and any other id returns null. Dialog 0 has just an OK
	 * button, so after a successful password change the user is always signed out. Dialog 20 adds
	 * Cancel, which only closes it.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 0) {
			dialog = new AlertDialog.Builder(this).setMessage(R.string.changePwdOk).setPositiveButton(R.string.Ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							signout();
						}
					}).create();
		} else if (id == 20) {
			dialog = new AlertDialog.Builder(this).setMessage(R.string.confirmSignout).setPositiveButton(R.string.Ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							signout();
						}
					}).setNegativeButton(R.string.Cancel, null).create();
		}
		return dialog;
	}
	
	@Override
	public void onFetechJSONSuc(JSONObject jo, String path, Object userInfo) {
		// Only the password reset path is acted on here, and successful responses for any other
		// path are ignored by this override.
		if (path.equals("users/reset_pass")) {
			this.showDialog(0);
		}
	}
	
	protected void onStart() {
		super.onStart();
		DEApplication.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Profile").build());
	}
	
	public void onCommit(View v) {
		EditText et0 = (EditText)findViewById(R.id.et_oldpwd);
		EditText et1 = (EditText)findViewById(R.id.et_newpwd1);
		EditText et2 = (EditText)findViewById(R.id.et_newpwd2);
		this.dismissKeyboard(et0);
		this.dismissKeyboard(et1);
		this.dismissKeyboard(et2);
		String s0 = et0.getText().toString().trim();
		String s1 = et1.getText().toString().trim();
		String s2 = et2.getText().toString().trim();
		// If any field is empty after trimming, the commit silently does nothing and shows no
		// message.
		if (s0.length() == 0 || s1.length() == 0 || s2.length() == 0) {
			return;
		}
		if (!s1.equals(s2)) {
			Toast.makeText(this, R.string.pwdNotMath, Toast.LENGTH_SHORT).show();
			return;
		}
		addLoadingView(getResources().getString(R.string.Committing));
		// Both passwords are sent as MD5 hashes in a form-encoded body, for example
		// "old_pass=<hash>&new_pass=<hash>". Leading and trailing spaces were already trimmed
		// before hashing, and the confirmation field only gates the request.
		String ps = "old_pass=" + SecurityUtil.md5(s0) + "&new_pass=" + SecurityUtil.md5(s1);
		this.doNetworkInteraction("users/reset_pass", ps, true, false, false, null);
	}
	
	public void onReset(View v) {
		EditText et  = (EditText)findViewById(R.id.et_oldpwd);
		et.setText(null);
		EditText et1 = (EditText)findViewById(R.id.et_newpwd1);
		et1.setText(null);
		EditText et2 = (EditText)findViewById(R.id.et_newpwd2);
		et2.setText(null);
	}
	
	private void signout() {
		Intent intent = new Intent();  
        intent.setAction("logout");  
        sendBroadcast(intent);
		// finish() does not stop this method, so the cleanup below still runs, and LoginActivity
		// is started afterwards from this context.
		finish();
		Util.deleteCacheFile("me.json", this);
		Util.deleteCacheFile("teachers.json", this);
		Util.deleteCacheFile("news.json", this);
		Util.deleteCacheFile("promotions.json", this);
		Util.deleteCacheFile("audios.json", this);
		Util.deleteCacheFile("photos.json", this);
		// Demo data is cleared only when a demo user is associated. reloadMe then refreshes the
		// application's user JSON after its cache file was deleted above.
		DEDemoUser demoUser = DEDemoUser.associatedDemoUser();
		if (demoUser != null) {
			demoUser.clear();
		}
		DEApplication app = (DEApplication)this.getApplication();
		app.reloadMe(); 
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
	}
	
	public void onSignOut(View v) {
		this.showDialog(20);
	}
	
	private void setupUI() {
		DEApplication app = (DEApplication)this.getApplication();
		JSONObject jo = app.getMe();
		ImageView myIv = (ImageView)this.findViewById(R.id.head_icon);
		// A demo account gets a bundled picture, and every password field and button is disabled,
		// so onCommit and onReset cannot be reached from this screen.
		if (app.isDemoUser()) {
			myIv.setImageBitmap(ImageUtil.loadBitmapFromAssetNoThrow(this, "demo.bundle/Kids.jpg"));
			EditText et  = (EditText)findViewById(R.id.et_oldpwd);
			et.setEnabled(false);
			EditText et1 = (EditText)findViewById(R.id.et_newpwd1);
			et1.setEnabled(false);
			EditText et2 = (EditText)findViewById(R.id.et_newpwd2);
			et2.setEnabled(false);
			Button btn = (Button)findViewById(R.id.commitBtn);
			btn.setEnabled(false);
			Button btn1 = (Button)findViewById(R.id.resetBtn);
			btn1.setEnabled(false);
		} else {
			try {
				// A real account loads its "picture" URL, with learner.jpg passed as the default
				// drawable. If "picture" is missing, the exception is printed and the avatar keeps
				// its layout image.
				UrlImageViewHelper.setUrlDrawable(myIv, jo.getString("picture"), this.getDefaultDrawable("learner.jpg"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// One JSONException here skips all the labels after it, so a missing name, session,
		// Chinese name or email leaves later views unfilled. A missing "learning_since" is caught
		// by the inner try, and filling continues.
		try {
			TextView tv = (TextView)this.findViewById(R.id.name_label);
			tv.setText(jo.getString("firstName") + " " + jo.getString("lastName"));
			try {
				tv = (TextView)this.findViewById(R.id.since_label);
				tv.setText(getString(R.string.Since) + " " + jo.getString("learning_since"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			String session = jo.getString("current_session");
			ImageView courseIcon =  (ImageView)this.findViewById(R.id.course_icon);
			// A session value starting with "S" selects stepup.jpg from the cache, and any other
			// value, including an empty string, selects foundation.jpg.
			if (session.startsWith("S")) {
				courseIcon.setImageDrawable(Util.loadDrawableFromCache("stepup.jpg", this));
			} else {
				courseIcon.setImageDrawable(Util.loadDrawableFromCache("foundation.jpg", this));
			}
			TextView tv1 = (TextView)this.findViewById(R.id.englishNameLabel);
			tv1.setText(getString(R.string.englishName) + " " + jo.getString("firstName") + " " + jo.getString("lastName"));
			TextView tv2 = (TextView)this.findViewById(R.id.chinaNameLabel);
			tv2.setText(getString(R.string.chinaName) + " " + jo.getString("chineseName"));
			TextView tv3 = (TextView)this.findViewById(R.id.emailLabel);
			tv3.setText(getString(R.string.email) + " " + jo.getString("email"));
			TextView tv4 = (TextView)this.findViewById(R.id.verionLabel);
			try {
				 // A NameNotFoundException only leaves the version label unset, and the outer
				 // labels are already filled by this point.
				 String version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			tv4.setText(getString(R.string.Version) + version);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences settings = getSharedPreferences("DisneyEducation", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit(); 
	    editor.putBoolean("onlyWIFI", isChecked); 
	    // commit() writes the preference synchronously before returning, and onCreate reads the
	    // same "onlyWIFI" key to restore the checkbox.
	    editor.commit();
	}
}
