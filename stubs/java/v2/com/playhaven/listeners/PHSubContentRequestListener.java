// Stand-in for the PlayHaven v2 SDK: a request listener.
package v2.com.playhaven.listeners;

import org.json.JSONObject;

import v2.com.playhaven.model.PHError;
import v2.com.playhaven.requests.content.PHSubContentRequest;

public interface PHSubContentRequestListener {
	void onSubContentRequestSucceeded(PHSubContentRequest request, JSONObject response);
	void onSubContentRequestFailed(PHSubContentRequest request, PHError error);
}
