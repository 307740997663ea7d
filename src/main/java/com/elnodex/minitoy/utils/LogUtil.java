/*
 * Static wrappers that forward each level straight to android.util.Log; none of them reads
 * isDebug.
 */
package com.elnodex.minitoy.utils;

import android.util.Log;

public final class LogUtil {
    public static final boolean isDebug = true;
    
    public static void v(String tag,String msg){
    	Log.v(tag, msg);
    }
    
    public static void d(String tag,String msg){
    	Log.d(tag, msg);
    }
    
    public static void i(String tag,String msg){
    	Log.i(tag, msg);
    }
    public static void w(String tag,String msg){
    	Log.w(tag, msg);
    }
    public static void e(String tag,String msg){
    	Log.e(tag, msg);
    }
    
}
