/*
 * Queries connection and Wi-Fi state through the system ConnectivityManager and WifiManager
 * services. The connection checks share getNetworkInfo and return false when there is no active
 * network. The Wi-Fi helpers read WifiManager directly.
 */
package com.elnodex.minitoy.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {
	
	/**
	 * True only if an active network exists and reports itself available; the connection type is
	 * not looked at.
	 */
	public static boolean isNetworkAvailable(Context c) {
		NetworkInfo info = getNetworkInfo(c);
		if (info != null) {
			return info.isAvailable();
		}
		return false;
	}
	
	public static boolean isWifi(Context c){
		// Locks on the passed Context, which only serialises calls made with that same Context
		// object.
		synchronized (c) {
			NetworkInfo info = getNetworkInfo(c);
			if (info != null) {
				int type = info.getType();
				if (type ==ConnectivityManager.TYPE_WIFI) {
					return true;
				}else {
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Only TYPE_MOBILE counts, so Wi-Fi or any other type gives false here.
	 */
	public static boolean isMobile(Context c){
		NetworkInfo info = getNetworkInfo(c);
		if (info != null) {
			int type = info.getType();
			if (type ==ConnectivityManager.TYPE_MOBILE) {
				return true;
			}else {
				return false;
			}
		}
		return false;
	}
	
	private static NetworkInfo getNetworkInfo(Context c) {
		ConnectivityManager cwjManager = 
				(ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cwjManager.getActiveNetworkInfo();
	}
	
	public static String getWifiSSID(Context c){
		synchronized (c) {
			WifiManager wifi = (WifiManager) c
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo mWifiInfo = wifi.getConnectionInfo();
			// The SSID is returned as the platform reports it, which is usually wrapped in double
			// quotes.
			return mWifiInfo.getSSID();
		}
	}
	
	private static WifiManager getWifiManager(Context c){
		return
		(WifiManager) c.getSystemService(Context.WIFI_SERVICE);
	}
	
	public static boolean isWifiEnabled(Context c){
		synchronized (c) {
			WifiManager wifi = getWifiManager(c);
			// A state of enabling also counts, so this can be true before Wi-Fi is ready.
			if (wifi.getWifiState() ==WifiManager.WIFI_STATE_ENABLING
					||wifi.getWifiState() ==WifiManager.WIFI_STATE_ENABLED) {
				return true;
			}else{
				return false;
			}
		}
	}
}
