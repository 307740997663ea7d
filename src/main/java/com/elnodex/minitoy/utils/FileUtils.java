/*
 * Finds and creates the app's working directories. When external storage is mounted, the path is
 * <external root>/sdkdemo/<name>. Otherwise it is <context cache dir>/<name>, with no sdkdemo
 * level. The three public wrappers fix the sub-directory name to cache, text or icon and all go
 * through getDir.
 */
package com.elnodex.minitoy.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 文件帮助类
 */
public class FileUtils {

    /**
     * 外部存储根目录名
     */
    private static final String ROOT = "sdkdemo";

    /**
     * 图标
     */
    private static final String ICON = "icon";

    /**
     * 文本
     */
    private static final String TEXT = "text";

    /**
     * 缓存
     */
    private static final String CACHE = "cache";

    /**
     * 判断SDCard是否存在
     */
    private static boolean isSdcardAvail() {
        // Only the fully mounted state counts, so read-only or removed media fall back to the
        // internal cache directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * 获得文件夹
     * 
     * @param activity
     * @param dirName sub directory name
     * @return File
     */
    public static File getDir(Context activity, String dirName) {
        // For dirName "icon" with storage mounted, this builds <external root>/sdkdemo/icon;
        // without storage, it builds <cacheDir>/icon.
        StringBuilder path = new StringBuilder();
        if (isSdcardAvail()) {
            path.append(Environment.getExternalStorageDirectory().getAbsolutePath());
            path.append(File.separator);
            path.append(ROOT);
            path.append(File.separator);
            path.append(dirName);
        } else {
            path.append(activity.getCacheDir().getAbsolutePath());
            path.append(File.separator);
            path.append(dirName);
        }
        File file = new File(path.toString());
        // mkdirs also creates missing parents, and the same File is returned whether or not
        // creation succeeded.
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 获得缓存文件夹
     * 
     * @param activity 当前Activity
     * @return File
     */
    public static File getCacheDir(Context activity) {
        return getDir(activity, CACHE);
    }

    /**
     * 获得文本文件夹
     * 
     * @param activity 当前Activity
     * @return File
     */
    public static File getTextDir(Activity activity) {
        return getDir(activity, TEXT);
    }

    /**
     * 获得图标文件夹
     * 
     * @param activity 当前Activity
     * @return File
     */
    public static File getIconDir(Activity activity) {
        return getDir(activity, ICON);
    }

}
