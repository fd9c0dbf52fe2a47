// Stand-in for the i-mobile SDK: the listener of an ad view's requests.
package jp.co.imobile.android;

public interface AdViewRequestListener {
	void onCompleted(AdRequestResult adRequestResult, AdView adView);
	void onFailed(AdRequestResult adRequestResult, AdView adView);
}
