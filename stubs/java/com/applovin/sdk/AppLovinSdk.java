// Stand-in for the AppLovin ad SDK: records that it was initialised.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
	private static boolean initialized = false;

	public static void initializeSdk(Context ctx) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
