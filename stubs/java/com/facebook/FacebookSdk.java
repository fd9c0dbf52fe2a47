// Stand-in for the Facebook SDK: records that it was initialised.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
	private static boolean initialized = false;

	public static void sdkInitialize(Context ctx) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
