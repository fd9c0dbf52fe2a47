/*
 * Static helpers shared by the ad code. They find and decode downloaded asset files under the
 * app's files folder, read screen size and convert density, show toasts and open a store link.
 * They also read the package name, the device id and the first account name shaped like an email
 * address.
 */
package com.draviria.ads;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.util.Patterns;
import android.widget.Toast;

import java.io.File;

public class Utility {
	/**
	 * Null until setAssetDir() runs, and File(null, name) then resolves the bare name against the
	 * working directory, so setAssetDir() must be called first.
	 */
	private static File assetDir;

	/**
	 * Sets the folder of the downloaded asset files: the app's files folder.
	 */
	public static void setAssetDir(Context context) {
		assetDir = context.getFilesDir();
	}

	static File getAssetFile(String fileName) {
		return new File(assetDir, fileName);
	}

	public static boolean fileExists(String fileName) {
		return getAssetFile(fileName).isFile();
	}

	/**
	 * @return the asset file's image, or null if it is missing
	 */
	public static Bitmap getBitMapFromFile(String fileName) {
		return fileExists(fileName) ? BitmapFactory.decodeFile(getAssetFile(fileName).getPath()) : null;
	}

	public static int deviceWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int deviceHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static float dpToPxNew(Context context, float dp) {
		// Example: 16 dp at density 2.0 gives 32.0 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static void toastMsg(Activity activity, String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	public static void openStoreLink(Context context, String url) {
		// NEW_TASK lets this start an activity from a context that is not an activity.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static String getCurrentPkgName(Context context) {
		return context.getPackageName();
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getPrimaryEmailAddress(Context context) {
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
				return account.name;
		}
		// Empty string, not null, when no account name matches the email pattern.
		return "";
	}
}
