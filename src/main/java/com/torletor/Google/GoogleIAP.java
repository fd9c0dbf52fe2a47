/*
 * Keeps the activity and the public key for in-app billing between initiate() and destroy(). It
 * also recognises results that carry the purchase flow's request code.
 */
package com.torletor.Google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class GoogleIAP
{
	private static final String TAG = "GoogleIAP";
	// request code of the purchase flow's activity
	static final int RC_REQUEST = 10001;
	protected static Activity s_activity = null;
	protected static String base64EncodedPublicKey = null;

	public static void initiate(Activity activity, String base64Key)
	{
		Log.v(TAG, "initiate");
		s_activity = activity;
		base64EncodedPublicKey = base64Key;
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// True only after initiate() and for RC_REQUEST; resultCode and data are not read.
		return s_activity != null && requestCode == RC_REQUEST;
	}

	public static void destroy()
	{
		Log.v(TAG, "destroy");
		s_activity = null;
		base64EncodedPublicKey = null;
	}
}
