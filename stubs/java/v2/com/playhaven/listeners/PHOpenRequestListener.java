// Stand-in for the PlayHaven v2 SDK: a request listener.
package v2.com.playhaven.listeners;

import v2.com.playhaven.model.PHError;
import v2.com.playhaven.requests.open.PHOpenRequest;

public interface PHOpenRequestListener {
	void onOpenSuccessful(PHOpenRequest request);
	void onOpenFailed(PHOpenRequest request, PHError error);
}
