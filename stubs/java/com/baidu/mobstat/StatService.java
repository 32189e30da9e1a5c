/*
 * Stand-in for Baidu's analytics (com.baidu.mobstat.StatService), which no package registry serves
 * in the form the app calls. An ad and analytics service is not rebuilt: it does nothing.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
