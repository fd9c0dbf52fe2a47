/*
 * Callback contract between each ad supplier and the SDK. Suppliers report eligibility, clicks,
 * closes and load results through it, ask it which queued request a finished load belongs to,
 * reach the shared banner and square views, and log network events.
 */
package com.draviria.ads;

import com.draviria.ads.suppliers.BaseSupplierDelegate;

/**
 * What a supplier reports to, and asks of, the SDK.
 */
public interface IAdSupplierListener {
	void updateEligibility(AdNetworkType adNetworkType, boolean eligible);
	void onAdClicked(AdWrapper adWrapper);
	void onAdClosed(AdWrapper adWrapper, String reason);
	void onAdLoadSuccessful(AdWrapper adWrapper, BaseSupplierDelegate.CachingMode cachingMode);
	void onAdLoadFailed(AdWrapper adWrapper);
	/**
	 * Returns the queued request that a successful load should serve. The caller in
	 * RaldalorAdSupplier treats null or an expired wrapper as nothing to show.
	 */
	AdWrapper fetchSuccessfullExpiryValidation(AdRequestQueue adRequestQueue, BaseSupplierDelegate.CachingMode cachingMode);
	AdWrapper fetchFailedExpiryValidation(AdRequestQueue adRequestQueue);
	void preloadAd(String location);
	void setAdDismissedUnexpectedly(int count);
	BannerView getBannerView();
	BannerView getSquareView();
	void logNetworkRequested(AdWrapper adWrapper);
	void logAdFetchFailed(String error, AdWrapper adWrapper);
	void logAdFetchSuccessfull(String error, AdWrapper adWrapper, BaseSupplierDelegate.CachingMode cachingMode);
	void onAdRequestExpired(String error, AdWrapper adWrapper);
}
