/*
 * Answers connectivity questions by querying Android system services through the given Context:
 * whether the active network is available and whether it is Wi-Fi or mobile (via
 * ConnectivityManager), and the Wi-Fi adapter state and SSID (via WifiManager). Each call looks up
 * the service and reads a fresh snapshot, and nothing is cached between calls.
 */
package com.fentavan.fentavan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {

	public static boolean isNetworkAvailable (Context context) {
		NetworkInfo networkInfo = getNetworkInfo(context);
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}
		return false;
	}

	public static boolean isWifi (Context context) {
		synchronized (context) {
			NetworkInfo networkInfo = getNetworkInfo(context);
			if (networkInfo != null) {
				// Any other active type, such as mobile, gives false here.
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					return true;
				} else
					return false;
			} else {
				return false;
			}
		}
	}

	/**
	 * 判断是否是手机上网</br>
	 * WIFI上不会判为true。</br>
	 */
	public static boolean isMobile(Context context) {
		NetworkInfo networkInfo = getNetworkInfo(context);
		if (networkInfo != null) {

			return networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;

		}
		return false;
	}

	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when no network is active, so each caller checks for null before reading
		// the type or availability.
		return cm.getActiveNetworkInfo();
	}

	public static String getWifiSSID(Context context) {
		synchronized (context) {
			WifiInfo wifiinfo = getWifiManager(context).getConnectionInfo();

			return wifiinfo.getSSID();
		}
	}

	private static WifiManager getWifiManager(Context context) {
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public static boolean isWifiEnabled(final Context context) {
		synchronized (context) {
			WifiManager wifimanager = getWifiManager(context);
			System.out.println("wifi状态=" + wifimanager.getWifiState());
			// ENABLING counts as enabled, so this is true while Wi-Fi is still turning on, before
			// any connection exists.
			if ((wifimanager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)
					|| (wifimanager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static boolean connectToMiniToy() {
		return false;
	}
}
