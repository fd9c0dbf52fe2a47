// Stand-in for the PlayHaven v2 SDK: the session-open request. send() reports success on the main looper.
package v2.com.playhaven.requests.open;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import v2.com.playhaven.listeners.PHOpenRequestListener;

public class PHOpenRequest {
	private PHOpenRequestListener listener;

	public void setOpenRequestListener(PHOpenRequestListener listener) {
		this.listener = listener;
	}

	public void send(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onOpenSuccessful(PHOpenRequest.this);
			}
		});
	}
}
