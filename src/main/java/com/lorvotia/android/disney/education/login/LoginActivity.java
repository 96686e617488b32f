/*
 * Runs the login screen: it starts in Chinese, lets the user switch between English and Chinese,
 * and refills the email and password fields from this activity's preferences on each resume. Each
 * start requests the logo list, and its success callback downloads six images into the cache
 * directory, redrawing the banner once the banner image is written. Login either goes through a
 * "demo" account or a bundled demo user, which copies prepared JSON files from the assets into the
 * cache, or sends the credentials to the server and writes the returned profile to me.json. In
 * both cases the application reloads its user data, the home screen opens and this activity
 * finishes.
 */
package com.lorvotia.android.disney.education.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.lorvotia.android.common.CommonActivity;
import com.lorvotia.android.common.ImageUtil;
import com.lorvotia.android.common.SecurityUtil;
import com.lorvotia.android.common.Util;
import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.DEDemoUser;
import com.lorvotia.android.disney.education.HomeActivity;
import com.lorvotia.android.disney.education.MetaDataCenter;
import com.lorvotia.android.disney.education.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends CommonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((DEApplication) getApplication()).changeLocale("zh");

		updateUI();

	}

	private void downloadImages() {
		// The reply comes back through onFetechJSONSuc under the path "auth/get_logo".
		doNetworkInteraction("auth/get_logo", null, false, true, true, null);
	}

	private void updateUI() {
		// Rebuilds every view, so a locale change is shown at once; the banner and the language
		// button's state are set again because the new views start blank.
		setContentView(R.layout.activity_login);

		setBanner();

		DEApplication de = (DEApplication) getApplication();
		Button btn = (Button) findViewById(R.id.languageBtn);
		btn.setSelected(de.isEnglish());
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

		EditText et1 = (EditText) this.findViewById(R.id.email);
		EditText et2 = (EditText) this.findViewById(R.id.password);

		// Values come from handleSaveLoginInfo on an earlier successful login; with no saved entry
		// the fields keep what they hold.
		if (sharedPref.getString("userName", null) != null) {
			et1.setText(sharedPref.getString("userName", null));
		}

		if (sharedPref.getString("pwd", null) != null) {
			et2.setText(sharedPref.getString("pwd", null));
		}

	}

	public void onAdViewTap(View v) {
	}

	/**
	 * Any language other than "en" switches to English, so a current "zh" becomes "en" and "en"
	 * becomes "zh".
	 */
	public void onChangeLocale(View v) {

		String lang = getResources().getConfiguration().locale.getLanguage();
		Log.d("123", "curlocale=" + lang);

		String s = "en";
		if (lang.equals("en")) {
			s = "zh";
		} else {
			s = "en";
		}

		DEApplication de = (DEApplication) getApplication();
		de.changeLocale(s);

		this.updateUI();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == R.id.forgetBtn) {
			final EditText input = new EditText(this);
			input.setHint(R.string.input_email);
			dialog = new AlertDialog.Builder(this).setView(input).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					Editable value = input.getText();

					dismissKeyboard(input);

					String email = value.toString().trim();
					if (email.length() > 0) {
						addLoadingView(getResources().getString(R.string.Committing));
						doNetworkInteraction("users/forget_password", "email=" + Uri.encode(email), false, false, false, null);
					}

				}
			}).setNegativeButton(R.string.Cancel, null).create();
		} else if (id == -1) {
			ProgressDialog loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(this.getResources().getString(R.string.Committing));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			dialog = loadingDialog;
		}

		return dialog;
	}

	public void onForget(View v) {

		showDialog(v.getId());
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.downloadImages();

		DEApplication.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Login").build());

	}

	/**
	 * With the box checked the trimmed email and password replace any saved pair; unchecked, both
	 * keys are removed.
	 */
	private void handleSaveLoginInfo() {

		CheckBox cb = (CheckBox) findViewById(R.id.saveLoginInfo);

		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		if (cb.isChecked()) {

			EditText et1 = (EditText) this.findViewById(R.id.email);
			EditText et2 = (EditText) this.findViewById(R.id.password);

			String email = et1.getText().toString().trim();
			String pwd = et2.getText().toString().trim();

			editor.putString("userName", email);
			editor.putString("pwd", pwd);

		} else {

			editor.remove("userName");
			editor.remove("pwd");

		}
		editor.commit();

	}

	@Override
	public void onFetechJSONSuc(JSONObject jo, String path, Object urlObj) {
		if (path.equals("users/forget_password")) {
			Toast.makeText(this, R.string.CheckYourMail, Toast.LENGTH_SHORT).show();
		} else if (path.equals("auth/login")) {

			// Saved only after the server accepted the login, so a failed attempt leaves the
			// stored pair untouched.
			handleSaveLoginInfo();

			File cacheFile = new File(this.getCacheDir(), "me.json");

			// Written before reloadMe, which runs after the new profile is on disk.
			Util.writeStrToFile(jo.toString(), cacheFile);

			DEApplication app = (DEApplication) getApplication();
			app.reloadMe();
			
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);

			// Finishing removes the login screen, so going back from home does not return here.
			this.finish();

		} else if (path.equals("auth/get_logo")) {
			try {
				JSONArray images = jo.getJSONArray("Images");

				// Only the first element of "Images" is read; a missing key throws and skips the
				// downloads after it, while those already started keep running.
				JSONObject lo = images.getJSONObject(0);

				String logoURL = lo.getString("logo");

				File logoCacheFile = new File(getCacheDir(), "wlogo.jpg");
				downloadFile(logoURL, logoCacheFile, false);

				logoURL = lo.getString("stepup");
				File stepupCacheFile = new File(getCacheDir(), "stepup.jpg");
				downloadFile(logoURL, stepupCacheFile, false);

				logoURL = lo.getString("foundation");
				File foundationCacheFile = new File(getCacheDir(), "foundation.jpg");
				downloadFile(logoURL, foundationCacheFile, false);

				logoURL = lo.getString("trainer");
				File trainerCacheFile = new File(getCacheDir(), "trainer.jpg");
				downloadFile(logoURL, trainerCacheFile, false);

				logoURL = lo.getString("learner");
				File learnerCacheFile = new File(getCacheDir(), "learner.jpg");
				downloadFile(logoURL, learnerCacheFile, false);

				logoURL = lo.getString("banner_ipad2");
				File bannerCacheFile = new File(getCacheDir(), "banner.jpg");
				downloadFile(logoURL, bannerCacheFile, true);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	private void setBanner() {
		Log.d("123", "in setBanner");
		// Falls back to the bundled banner when no cached banner can be loaded, as on a first
		// launch before the download ends.
		Bitmap bmp = ImageUtil.loadBitmapFromFile(new File(getCacheDir(), "banner.jpg"), 2);
		ImageView adView = (ImageView) findViewById(R.id.adView);
		if (bmp != null) {
			adView.setImageBitmap(bmp);
		} else {
			adView.setImageResource(R.drawable.banner);
		}
	}

	/**
	 * The download runs off the UI thread; setBanner touches views, so it is posted back to the UI
	 * thread, and only when asked for.
	 */
	private void downloadFile(final String url, final File f, final boolean setBanner) {
		new Thread() {
			@Override
			public void run() {
				Util.downloadContentFromURLToFile(url, f, null);
				if (setBanner) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setBanner();
						}
					});
				}
			}
		}.start();
	}

	public void onLogin(View v) {

		EditText et1 = (EditText) this.findViewById(R.id.email);
		EditText et2 = (EditText) this.findViewById(R.id.password);

		dismissKeyboard(et1);
		dismissKeyboard(et2);

		String email = et1.getText().toString().trim();
		String pwd = et2.getText().toString().trim();

		// Both trimmed fields must be non-empty, otherwise the tap does nothing.
		if (email.length() == 0 || pwd.length() == 0) {
			// do nothing.
		} else {

			if (email.length() > 0 && pwd.length() > 0) {

				boolean isDemoUser = false;
				if (email.equals("demo") && pwd.equals("demo")) {
					isDemoUser = true;
				}

				boolean isLocalDemoUser = false;

				// A bundled demo user counts only when both its name and its password match what
				// was typed.
				DEDemoUser demoUser = MetaDataCenter.sharedInstance().demoUserWithName(email);

				if (demoUser != null) {
					String uName = demoUser.userName;
					if (email.equals(uName) && pwd.equals(demoUser.password)) {
						isLocalDemoUser = true;
					}
				}

				if (isDemoUser || isLocalDemoUser) {
					// handle demo user here.
					handleSaveLoginInfo();

					// The "demo"/"demo" pair gets the same bundled data but saves no demo user
					// record.
					if (isLocalDemoUser) {
						demoUser.save();
					}

					File cacheFile = new File(getCacheDir(), "me.json");
					Util.copyFileFromAssetToPath("demo.bundle/me.json",
							cacheFile, this);
					
					cacheFile = new File(getCacheDir(), "teachers.json");
					Util.copyFileFromAssetToPath("demo.bundle/teachers.json",
							cacheFile, this);

					cacheFile = new File(getCacheDir(), "news.json");
					Util.copyFileFromAssetToPath("demo.bundle/news.json",
							cacheFile, this);

					cacheFile = new File(getCacheDir(), "promotions.json");
					Util.copyFileFromAssetToPath("demo.bundle/promotions.json",
							cacheFile, this);

					cacheFile = new File(getCacheDir(), "audios.json");
					Util.copyFileFromAssetToPath("demo.bundle/audios.json",
							cacheFile, this);

					cacheFile = new File(getCacheDir(), "photos.json");
					Util.copyFileFromAssetToPath("demo.bundle/photos.json",
							cacheFile, this);

					DEApplication app = (DEApplication) getApplication();
					app.reloadMe();
					
					Intent intent = new Intent(this, HomeActivity.class);
					startActivity(intent);

					this.finish();

				} else {
					// handle not demo user here.
					addLoadingView(getString(R.string.logining));
					// The email is URL-encoded and the password is sent as the result of
					// SecurityUtil.md5; the reply arrives in onFetechJSONSuc under "auth/login".
					doNetworkInteraction("auth/login", "email=" + Uri.encode(email) + "&password=" + SecurityUtil.md5(pwd), false, false, false, null);
				}

			}
		}
	}

}
