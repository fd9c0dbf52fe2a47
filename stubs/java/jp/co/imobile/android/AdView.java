// Stand-in for the i-mobile SDK's banner view. start() answers on the main looper: completed
// while the stand-in network has ads (the default), failed with FAILED_NO_AD once a test has
// called setAdAvailable(false). A click is the user's act: a test plays it by calling the
// listener with SUCCEED_CLICK.
package jp.co.imobile.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	private static boolean adAvailable = true;
	private AdViewRequestListener listener;

	private AdView(Context context) {
		super(context);
	}

	public static AdView create(Context context, int publisherId, int mediaId, int spotId) {
		return new AdView(context);
	}

	public static void setAdAvailable(boolean available) {
		adAvailable = available;
	}

	public void setOnRequestListener(AdViewRequestListener listener) {
		this.listener = listener;
	}

	public void start() {
		final boolean fill = adAvailable;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (fill)
					listener.onCompleted(new AdRequestResult(AdRequestResultType.SUCCEED_SHOW), AdView.this);
				else
					listener.onFailed(new AdRequestResult(AdRequestResultType.FAILED_NO_AD), AdView.this);
			}
		});
	}

	public void stop() {
	}
}
