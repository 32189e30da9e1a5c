/*
 * Wraps android.util.Log so every level writes only while DateSetting.showLog is true, checked at
 * each call; e also turns a null message into the text "null".
 */
package com.evdano.utils;

import com.evdano.dating.DateSetting;

/**
 * 日志输出，只在DateSetting.showLog为true时写出
 */
public class Log {

	public static void v(String tag, String msg) {
		if (DateSetting.showLog)
			android.util.Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (DateSetting.showLog)
			android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (DateSetting.showLog)
			android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (DateSetting.showLog)
			android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (DateSetting.showLog)
			android.util.Log.e(tag, String.valueOf(msg));
	}
}
