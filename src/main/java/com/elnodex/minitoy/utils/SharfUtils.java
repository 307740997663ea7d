/*
 * Reads and writes typed values in two private SharedPreferences files. Ints, floats, booleans and
 * the ip/port pair live in "config", and strings live in "cache". Each call reopens the
 * preferences from the given Context. Every setter uses commit, which writes synchronously on the
 * calling thread.
 */
package com.elnodex.minitoy.utils;

import android.content.Context;

public class SharfUtils {
	
	private static final String SHARP_NAME_CONFIG = "config";
	private static final String SHARP_NAME_CACHE = "cache";

	/**
	 * Reading a config key that holds a value of another type makes the typed getter throw
	 * ClassCastException, so keys must not be reused across types, including "ip" and "port".
	 */
	public static int getInt(Context c,String key,int defValue){
		return c.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE).getInt(key, defValue);
	}
	
	public static void setInt(Context c, String key , int value){	
		c.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}
	
	public static float getFloat(Context c,String key,float defValue){
		return c.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE).getFloat(key, defValue);
	}
	
	public static void setFloat(Context c, String key , float value){	
		c.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE).edit().putFloat(key, value).commit();
	}
	
	public static boolean getBoolean(Context c,String key,boolean defValue){
		return c.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE).getBoolean(key, defValue);
	}
	
	public static void setBoolean(Context c, String key , boolean value){	
		c.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
	
	/**
	 * getString/setString and getCache/setCache use the same cache file, so a key written through
	 * one pair is read back through the other.
	 */
	public static String getString(Context c, String key , String defValue){
		return c.getSharedPreferences(SHARP_NAME_CACHE, Context.MODE_PRIVATE).getString(key, defValue);
	}
	
	public static void setString(Context c, String key , String value){	
		c.getSharedPreferences(SHARP_NAME_CACHE, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
	
	public static String getCache(Context c, String key , String defValue){
		return c.getSharedPreferences(SHARP_NAME_CACHE, Context.MODE_PRIVATE).getString(key, defValue);
	}
	
	public static void setCache(Context c, String key , String value){	
		c.getSharedPreferences(SHARP_NAME_CACHE, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
	
	public static String getIp(Context c){
		return c.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE).getString("ip", "192.168.0.100");
	}
	
	public static int getPort(Context c){
		// The "port" key defaults to 8888 until setPort stores a value.
		return c.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE).getInt("port", 8888);
	}
	
	public static void setIp(Context c, String ip ){	
		c.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE).edit().putString("ip", ip).commit();
	}
	
	public static void setPort(Context c, int port ){	
		c.getSharedPreferences(SHARP_NAME_CONFIG, Context.MODE_PRIVATE).edit().putInt("port", port).commit();
	}
	
}
