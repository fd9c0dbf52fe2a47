// Stand-in for the PlayHaven v2 SDK: an error of a request.
package v2.com.playhaven.model;

public class PHError {
	private final String message;

	public PHError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
