package com.lorvotia.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvotia.android.disney.education.DEApplication;
import com.lorvotia.android.disney.education.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Base of the app's plain activities: server calls, the loading view and small helpers.
 */
public class CommonActivity extends Activity {
	public static final String API_BASE = "http://api.school.example:7081/api/";

	private final ActivityHelper helper = new ActivityHelper(this);

	/**
	 * withQuery true gives API_BASE + path + "?" + params (with "learnerId=<me.json learnerId>"
	 * added when withUserIds), false gives API_BASE + path only (the POST address).
	 */
	public static String buildFullUrl(String path, String params, boolean withUserIds, boolean withQuery) {
		String url = API_BASE + path;
		if (withQuery) {
			String ps = addUserIds(params, withUserIds);
			// A null params still leaves a trailing "?": buildFullUrl("x", null, false, true)
			// gives API_BASE + "x?".
			url += "?" + (ps == null ? "" : ps);
		}
		return url;
	}

	private static String addUserIds(String params, boolean withUserIds) {
		if (!withUserIds) {
			return params;
		}
		JSONObject me = ((DEApplication) DEApplication.getContext()).getMe();
		// With no logged-in user the field is still sent, as "learnerId=" with an empty value.
		String ids = "learnerId=" + (me == null ? "" : me.optString("learnerId"));
		if (params == null || params.length() == 0) {
			return ids;
		}
		return params + "&" + ids;
	}

	/**
	 * "k=v&k=v", values URL-encoded, as form fields.
	 */
	private static List<BasicNameValuePair> toFormFields(String params) {
		List<BasicNameValuePair> fields = new ArrayList<BasicNameValuePair>();
		if (params != null && params.length() > 0) {
			// Pairs are split on '&' before values are decoded, so an encoded "%26" stays inside
			// one value. A pair without '=' becomes a key with an empty value.
			for (String kv : params.split("&")) {
				int pos = kv.indexOf('=');
				if (pos < 0) {
					fields.add(new BasicNameValuePair(kv, ""));
				} else {
					fields.add(new BasicNameValuePair(kv.substring(0, pos), Uri.decode(kv.substring(pos + 1))));
				}
			}
		}
		return fields;
	}

	/**
	 * Runs the request on a background thread. When it ends the loading view is removed; on
	 * success onFetechJSONSuc(reply, path, userObj) is called on the UI thread, on failure a
	 * network error is toasted unless silent.
	 */
	public void doNetworkInteraction(final String path, final String params, final boolean withUserIds,
			final boolean isGet, final boolean silent, final Object userObj) {
		// One new thread per call. Replies to overlapping calls may arrive in any order; path and
		// userObj tell them apart.
		new Thread() {
			@Override
			public void run() {
				JSONObject jo = null;
				if (isGet) {
					jo = Util.fetchRemoteJSONByGet(buildFullUrl(path, params, withUserIds, true), null);
				} else {
					try {
						// For POST the parameters, learnerId included, go in the form body and the
						// URL carries no query.
						jo = Util.fetchRemoteJSONByPost(buildFullUrl(path, null, false, false),
								toFormFields(addUserIds(params, withUserIds)), null, null, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				final JSONObject result = jo;
				// The loading view and the callback touch views, so they must run on the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Removed before the callback, so a callback that starts another request
						// can show the loading view again.
						removeLoadingView();
						if (result != null) {
							onFetechJSONSuc(result, path, userObj);
						} else if (!silent) {
							Toast.makeText(CommonActivity.this, R.string.networkError, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Does nothing here; subclasses override it to handle replies. It always runs on the UI
	 * thread.
	 */
	public void onFetechJSONSuc(JSONObject jo, String path, Object userObj) {
	}

	public void addLoadingView(String message) {
		helper.addLoadingView(message);
	}

	public void removeLoadingView() {
		helper.removeLoadingView();
	}

	public void dismissKeyboard(EditText et) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	/**
	 * The image cached as fileName in the cache dir, or null.
	 */
	public Drawable getDefaultDrawable(String fileName) {
		return Util.loadDrawableFromCache(fileName, this);
	}

	public void openURL(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public int dipToPx(int dip) {
		return ActivityHelper.dipToPx(this, dip);
	}
}
