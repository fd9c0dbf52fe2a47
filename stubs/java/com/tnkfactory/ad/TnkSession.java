// Stand-in for the TNK SDK's session. Calls answer on the main looper: with an app id set by
// initInstance, a featured ad shows and the publish state is 1; with an empty or missing app id,
// the ad fails and the state is -1. A close or a click is the user's act: a test plays it by
// calling the listener's onClose.
package com.tnkfactory.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TnkSession {
	private static String appId;

	public static void enableLogging(boolean enabled) {
	}

	public static void initInstance(Context context, String id) {
		appId = id;
	}

	public static void applicationStarted(Context context) {
	}

	public static void prepareCpcFeaturedAd(Context context, String title) {
	}

	private static boolean hasAppId() {
		return appId != null && !appId.isEmpty();
	}

	public static void queryPublishState(final Context context, boolean showProgress, final ServiceCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onReturn(context, hasAppId() ? 1 : -1);
			}
		});
	}

	public static void showCpcFeaturedAd(Context context, final TnkAdListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (hasAppId())
					listener.onShow();
				else
					listener.onFailure();
			}
		});
	}
}
