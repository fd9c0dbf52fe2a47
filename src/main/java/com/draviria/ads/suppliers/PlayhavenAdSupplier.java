/*
 * Serves PlayHaven interstitials through CustomPlayHavenDelegate, which receives both the content
 * and the open-request callbacks. loadAd() and sendCacheRequest() both preload a PHContentRequest
 * for the placement. locPHrequestMap, exposed through getLocPHrequestMap(), is what isAdCached()
 * checks and what displayAd() consumes when it sends the stored request. The banner, square and
 * refresh calls do nothing here.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;

import com.draviria.ads.AdNetworkType;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.IAdSupplierListener;

import java.util.HashMap;
import java.util.Map;

import v2.com.playhaven.requests.content.PHContentRequest;
import v2.com.playhaven.requests.open.PHOpenRequest;

/**
 * PlayHaven interstitials. A content request is preloaded for the placement; its content is
 * shown when it arrives, or, while caching, kept per placement until the placement asks for an ad.
 */
public class PlayhavenAdSupplier extends BaseAdSupplier {

	private Map<String, PHRequestedData> locPHrequestMap;

	public PlayhavenAdSupplier(Activity activity, IAdSupplierListener adSupplierListener,
			AdPreferences adPreferences, AdNetworkType adNetworkType) {
		super(activity, adSupplierListener, adPreferences, adNetworkType);
	}

	@Override
	protected CustomPlayHavenDelegate getDelegate() {
		return (CustomPlayHavenDelegate) supplierDelegate;
	}

	@Override
	protected void onCreate() {
		// Created here rather than in a field initializer, because the base constructor calls
		// onCreate() before subclass initializers run.
		locPHrequestMap = new HashMap<String, PHRequestedData>();
		supplierDelegate = new CustomPlayHavenDelegate(activity, adSupplierListener, prefs, this);
	}

	Map<String, PHRequestedData> getLocPHrequestMap() {
		return locPHrequestMap;
	}

	@Override
	public void onStart() {
	}

	/**
	 * An ad that dismissed itself took the user out of the app: back here, that counts as a click.
	 */
	@Override
	public void onResume() {
		// The flag is cleared before reporting, so a second onResume() does not count the same
		// click twice.
		if (prefs.getBoolean("playhaven_ad_self_dismiss_flag")) {
			prefs.setBoolean("playhaven_ad_self_dismiss_flag", false);
			getDelegate().onAdClicked();
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onAdClosed(AdWrapper adWrapper) {
	}

	@Override
	public void requestIntegrationStatus() {
		if (prefs == null || !prefs.checkForEligibility(adNetworkType.getSupplierName()))
			return;
		PHOpenRequest openRequest = new PHOpenRequest();
		openRequest.setOpenRequestListener(getDelegate());
		openRequest.send(activity);
	}

	@Override
	public boolean isAdCached(String location) {
		return locPHrequestMap.containsKey(location);
	}

	@Override
	public void closeBannerAd() {
	}

	@Override
	public void closeSquareAd() {
	}

	@Override
	public void refreshAd(AdWrapper adWrapper) {
	}

	@Override
	protected void loadAd(AdWrapper adWrapper) {
		sendContentRequest(adWrapper.getLocationCategory());
	}

	private void sendContentRequest(String placement) {
		PHContentRequest request = new PHContentRequest(activity, placement);
		request.setOnContentListener(getDelegate());
		request.preload(activity);
		onAdNetworkCall("preload");
	}

	@Override
	protected boolean canPreload(boolean forBannerAd) {
		return true;
	}

	@Override
	protected void sendCacheRequest(String placement, boolean isInterstitialAd) {
		// A placement that already holds a stored request is not requested again, so repeated
		// preloads cost one network call.
		if (!locPHrequestMap.containsKey(placement))
			sendContentRequest(placement);
	}

	@Override
	protected void displayAd(String location, BaseSupplierDelegate.CachingMode cachingMode) {
		// remove() makes each stored request single-use: after display, isAdCached() is false for
		// that placement until a new request is stored.
		PHRequestedData cached = locPHrequestMap.remove(location);
		// The title goes onto the current request wrapper, which fetchAd() set on the delegate
		// before calling this.
		getDelegate().getAdWrapper().setTitle(cached.adTitle);
		cached.pHContentRequest.send(activity);
		onAdNetworkCall("displayAd");
	}

	@Override
	public void setIsCaching(boolean isCaching) {
	}

	@Override
	public boolean isNativeAdNetwork() {
		return false;
	}
}
