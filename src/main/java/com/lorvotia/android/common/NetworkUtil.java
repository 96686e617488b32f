/*
 * Classifies the active network into one of three int codes. Callers can then tell Wi-Fi from
 * other connections without using ConnectivityManager themselves.
 */
package com.lorvotia.android.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	public static final int TYPE_NOT_CONNECTED = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;

	/**
	 * TYPE_WIFI, TYPE_MOBILE (any other connected network) or TYPE_NOT_CONNECTED.
	 */
	public static int getConnectivityStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network and a network that is not yet connected both count as not connected.
		if (info == null || !info.isConnected()) {
			return TYPE_NOT_CONNECTED;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return TYPE_WIFI;
		}
		return TYPE_MOBILE;
	}
}
