/*
 * Reduces the active network reported by ConnectivityManager to three codes, and
 * isNetworkAvailable turns that code into a yes or no by comparing it with the no-network code.
 */
package com.fenrivo.inc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态检测
 */
public class NetworkProber {
	/** 无网络 */
	private static final int NETWORK_NONE = 0;
	/** WIFI */
	private static final int NETWORK_WIFI = 1;
	/** 手机网络（2G/3G）等其他网络 */
	private static final int NETWORK_MOBILE = 2;

	/**
	 * 取得网络类型：0 无网络，1 WIFI，2 其他（手机网络）
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing service, no active network, or a network that is not yet connected all count
		// as no network.
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NETWORK_WIFI;
		}
		// Every connected type other than Wi-Fi ends up here, mobile data included.
		return NETWORK_MOBILE;
	}

	public static boolean isNetworkAvailable(Context context) {
		return getNetworkType(context) > NETWORK_NONE;
	}
}
