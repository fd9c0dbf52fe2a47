/*
 * Base for each ad network supplier. It holds the shared context, listener and preferences, plus
 * one request queue per supplier. fetchAd() either shows a cached ad at once, or queues the
 * request and starts loadAd() under a fetch lock, so only one fetchAd() load runs at a time. A
 * subclass must call releaseAdFetchLock() when its load ends, or later fetches only queue.
 * Preloading goes through preload() and sendCacheRequest(). The delegate's caching mode tells the
 * load callbacks whether a result fills the cache or answers a request.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdNetworkType;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdRequestQueue;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.AppAdSupplier;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.ShowAdErrorType;

/**
 * One ad network. The SDK fetches an ad through fetchAd(); the network's answers come back
 * through the supplier's delegate.
 */
public abstract class BaseAdSupplier {
	private static final String TAG = BaseAdSupplier.class.getSimpleName();

	protected Activity activity;
	protected Context context;
	protected IAdSupplierListener adSupplierListener;
	protected AdPreferences prefs;
	protected AdNetworkType adNetworkType;
	protected Handler handler;
	protected BaseSupplierDelegate supplierDelegate;
	/**
	 * Wrapper of the ad being cached. The delegate falls back to it when no request wrapper is
	 * set, and preloadAdFailed() clears it.
	 */
	AdWrapper cacheWrapper;
	private final AdRequestQueue adRequestQueue;
	/**
	 * takeAdFetchLock() sets this and releaseAdFetchLock() clears it. Both synchronize on this
	 * supplier, so the test and the set cannot interleave.
	 */
	private boolean adFetchLock = false;

	protected BaseAdSupplier(Activity activity, IAdSupplierListener adSupplierListener,
			AdPreferences prefs, AdNetworkType adNetworkType) {
		this.activity = activity;
		this.context = activity;
		this.adSupplierListener = adSupplierListener;
		this.prefs = prefs;
		this.adNetworkType = adNetworkType;
		this.handler = new Handler(Looper.getMainLooper());
		this.adRequestQueue = new AdRequestQueue(adSupplierListener, prefs);
		// Called last, after every base field is set, so a subclass can build its delegate and
		// views from these fields. Subclass field initializers have not run yet at this point, so
		// subclass state must be created inside onCreate().
		onCreate();
	}

	public AdNetworkType getAdNetworkType() {
		return adNetworkType;
	}

	public AdRequestQueue getAdRequestQueue() {
		return adRequestQueue;
	}

	/**
	 * Fetches an ad for the request: shows a cached ad at once, or queues the request and loads
	 * an ad unless a load is already under way, whose answer then serves the newest request.
	 */
	public void fetchAd(AdWrapper adWrapper) {
		// The delegate learns the current request first, so both the cached-display path and the
		// load callbacks see it.
		getDelegate().setAdWrapper(adWrapper);
		String location = adWrapper.getLocationCategory();
		if (isAdCached(location)) {
			displayAd(location, BaseSupplierDelegate.CachingMode.BEING_CACHED);
			return;
		}
		// Queued even when the lock is held. The running load's result is later matched against
		// this queue.
		adRequestQueue.add(adWrapper);
		// Example: two fetches in a row for one location. The second only queues, because the
		// first holds the lock until its load ends.
		if (!takeAdFetchLock())
			return;
		// Marks the load as not caching, so the delegate treats its outcome as an answer to a
		// request.
		getDelegate().setCachingStatus(BaseSupplierDelegate.CachingMode.CACHE_DISABLED);
		adSupplierListener.logNetworkRequested(adWrapper);
		loadAd(adWrapper);
	}

	private synchronized boolean takeAdFetchLock() {
		if (adFetchLock)
			return false;
		adFetchLock = true;
		return true;
	}

	void releaseAdFetchLock(boolean success) {
		synchronized (this) {
			adFetchLock = false;
		}
		if (AdConfig.DEBUG)
			Log.d(TAG, adNetworkType + ": fetch ended, success: " + success);
	}

	/**
	 * Starts caching an ad for the location.
	 */
	public void preload(String location, boolean isInterstitialAd) {
		getDelegate().setCachingStatus(BaseSupplierDelegate.CachingMode.BEING_CACHED);
		sendCacheRequest(location, isInterstitialAd);
	}

	void preloadAdFailed() {
		getDelegate().setCachingStatus(BaseSupplierDelegate.CachingMode.CACHE_DISABLED);
		cacheWrapper = null;
	}

	void setCacheWrapper(AdWrapper adWrapper) {
		cacheWrapper = adWrapper;
	}

	/**
	 * Whether ads are preloaded at the location.
	 */
	public boolean isCachingEnabled(String location) {
		return prefs.getBoolean(AdConfig.getCachingEnabledKey(
				AppAdSupplier.getSupplierId(prefs, adNetworkType.getSupplierName(), location)));
	}

	protected void onAdNetworkCall(String callbackName) {
		if (AdConfig.DEBUG)
			Log.d(TAG, adNetworkType + ": " + callbackName);
	}

	public boolean isSaveClickEnabled() {
		return false;
	}

	public void saveClickOnServer(AdWrapper adWrapper) {
	}

	/**
	 * Checks whether this supplier can serve the request; sets its failure reason.
	 */
	public AdWrapper checkAdValidity(AdNetworkType adNetworkType, AdWrapper adWrapper, AdPreferences adPreferences) {
		adWrapper.setFailureReason(ShowAdErrorType.NO_ERROR.toString());
		return adWrapper;
	}

	/**
	 * True for a request that Timer forced while this supplier has no cached ad.
	 */
	public boolean isRequestFromTimerButCachedAdNotAvailable(AdWrapper adWrapper) {
		return adWrapper.isForcedAd() && !isAdCached(adWrapper.getLocationCategory());
	}

	public void onStop() {
		// Only the queue is marked closed here; the fetch lock and the cache are left as they are.
		adRequestQueue.setClosed(true);
	}

	protected abstract BaseSupplierDelegate getDelegate();

	protected abstract void onCreate();

	public abstract void onStart();

	public abstract void onResume();

	public abstract void onPause();

	public abstract boolean onBackPressed();

	public abstract void onAdClosed(AdWrapper adWrapper);

	public abstract void requestIntegrationStatus();

	public abstract boolean isAdCached(String location);

	public abstract void closeBannerAd();

	public abstract void closeSquareAd();

	public abstract void refreshAd(AdWrapper adWrapper);

	protected abstract void loadAd(AdWrapper adWrapper);

	protected abstract boolean canPreload(boolean forBannerAd);

	protected abstract void sendCacheRequest(String placement, boolean isInterstitialAd);

	protected abstract void displayAd(String location, BaseSupplierDelegate.CachingMode cachingMode);

	public abstract void setIsCaching(boolean isCaching);

	public abstract boolean isNativeAdNetwork();
}
