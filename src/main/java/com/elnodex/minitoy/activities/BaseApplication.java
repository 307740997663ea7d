package com.elnodex.minitoy.activities;

import android.app.Application;

/**
 * The app's Application, named in the manifest. It keeps the running instance for helpers that
 * have no Context of their own, such as SysytemInfo.
 */
public class BaseApplication extends Application {
	private static BaseApplication mApplication;

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
	}

	public static BaseApplication getApplication() {
		return mApplication;
	}
}
