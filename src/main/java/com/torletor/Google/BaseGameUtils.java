/*
 * Helps a Google API sign-in recover from a failed connection. A failure that has a resolution
 * starts it for the activity's result; otherwise the user sees an alert with the given message.
 */
package com.torletor.Google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils
{
	/**
	 * Returns true only when the resolution started, so the caller then waits for the activity
	 * result under requestCode instead of reporting failure.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
			ConnectionResult result, int requestCode, String fallbackErrorMessage)
	{
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {
				// the resolution was cancelled before it could start: tell the user, as when there is none
			}
		}
		showAlert(activity, fallbackErrorMessage);
		return false;
	}

	public static void showActivityResultError(Activity activity, int requestCode, int actResp, int errorDescription)
	{
		showAlert(activity, activity.getString(errorDescription));
	}

	private static void showAlert(Activity activity, String message)
	{
		new AlertDialog.Builder(activity).setMessage(message)
			.setNeutralButton(android.R.string.ok, null).create().show();
	}
}
