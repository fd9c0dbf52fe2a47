// Stand-in for Facebook's app-events logger: records that the app was activated.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
	private static boolean activated = false;

	public static void activateApp(Application app) {
		activated = true;
	}

	public static boolean isActivated() {
		return activated;
	}
}
