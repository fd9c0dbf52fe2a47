// Stand-in for the i-mobile SDK: the result that an ad view reports to its listener.
package jp.co.imobile.android;

public class AdRequestResult {
	private final AdRequestResultType result;

	public AdRequestResult(AdRequestResultType result) {
		this.result = result;
	}

	public AdRequestResultType getResult() {
		return result;
	}
}
