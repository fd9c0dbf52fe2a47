// Stand-in for the PlayHaven v2 SDK: the content of a placement, as the server's JSON.
package v2.com.playhaven.model;

import org.json.JSONObject;

public class PHContent {
	public JSONObject context;

	public PHContent(JSONObject context) {
		this.context = context;
	}
}
