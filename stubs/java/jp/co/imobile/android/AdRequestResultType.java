// Stand-in for the i-mobile SDK: the outcome of an ad view's request.
package jp.co.imobile.android;

public enum AdRequestResultType {
	SUCCEED_SHOW,
	SUCCEED_CLICK,
	FAILED_NO_AD
}
