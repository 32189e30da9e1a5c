/*
 * Reads the installed package's version code and name; the code getter passes a lookup failure on
 * to the caller, while the name getter logs it and returns "".
 */
package com.evdano.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 当前程序的版本信息
 */
public class CurrentVersion {

	public static int getVerCode(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CurrentVersion", e.toString());
			return "";
		}
	}
}
