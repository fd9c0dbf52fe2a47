/*
 * Forwards the host Activity's lifecycle events to Chartboost through one static activity
 * reference; init must run first, since the other calls pass s_activity, which onDestroy resets to
 * null.
 */
package com.torletor.Google;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;

public class GoogleSocial
{
	private static final String TAG = "GoogleSocial";
	/**
	 * Shared by every lifecycle call; null before init and after onDestroy.
	 */
	protected static Activity s_activity = null;

	public static void init(Activity activity, String appId, String appSignature, boolean autoCache)
	{
		Log.v(TAG, "init");
		s_activity = activity;
		Chartboost.startWithAppId(activity, appId, appSignature);
	}

	public static void onStart()
	{
		Chartboost.onStart(s_activity);
	}

	public static void onResume()
	{
		Chartboost.onResume(s_activity);
	}

	public static void onPause()
	{
		Chartboost.onPause(s_activity);
	}

	public static void onStop()
	{
		Chartboost.onStop(s_activity);
	}

	public static void onDestroy()
	{
		Chartboost.onDestroy(s_activity);
		s_activity = null;
	}

	public static boolean onBackPressed()
	{
		// Returns Chartboost's answer on whether it consumed the back press.
		return Chartboost.onBackPressed();
	}
}
