// Stand-in for the Chartboost ad SDK: records that it was started with an app id and
// signature, and the last lifecycle call. No ad is ever showing, so back press returns false.
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {
	private static String appId = null;
	private static String state = null;

	public static void startWithAppId(Activity activity, String id, String signature) {
		appId = id;
		state = "started";
	}

	public static String getAppId() {
		return appId;
	}

	public static String getState() {
		return state;
	}

	public static void onStart(Activity activity) {
		state = "onStart";
	}

	public static void onResume(Activity activity) {
		state = "onResume";
	}

	public static void onPause(Activity activity) {
		state = "onPause";
	}

	public static void onStop(Activity activity) {
		state = "onStop";
	}

	public static void onDestroy(Activity activity) {
		state = "onDestroy";
	}

	public static boolean onBackPressed() {
		return false;
	}
}
