// Stand-in for the PlayHaven v2 SDK: a content request for a placement. preload() fetches the
// content on the main looper: none for an empty placement, otherwise content whose JSON title
// names the placement. send() shows the fetched content. A dismissal is the user's act: a test
// plays it by calling the listener's onDismissedContent.
package v2.com.playhaven.requests.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import v2.com.playhaven.listeners.PHContentRequestListener;
import v2.com.playhaven.model.PHContent;
import v2.com.playhaven.model.PHError;

public class PHContentRequest {

	public enum PHDismissType {
		AdSelfDismiss,
		CloseButton,
		ApplicationBackgrounded
	}

	public String placement;
	private PHContentRequestListener listener;
	private PHContent content;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public PHContentRequest(Context context, String placement) {
		this.placement = placement;
	}

	public void setOnContentListener(PHContentRequestListener listener) {
		this.listener = listener;
	}

	public void preload(Context context) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSentContentRequest(PHContentRequest.this);
				if (placement == null || placement.isEmpty()) {
					listener.onNoContent(PHContentRequest.this);
					return;
				}
				try {
					content = new PHContent(new JSONObject().put("content",
							new JSONObject().put("title", "Featured game for " + placement)));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				listener.onReceivedContent(PHContentRequest.this, content);
			}
		});
	}

	public void send(Context context) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (content == null) {
					listener.onFailedToDisplayContent(PHContentRequest.this, new PHError("no content to show"));
					return;
				}
				listener.onWillDisplayContent(PHContentRequest.this, content);
				listener.onDisplayedContent(PHContentRequest.this, content);
			}
		});
	}
}
