package com.draviria.ads.suppliers;

import com.draviria.ads.AdWrapper;

/**
 * Receives an ad network's callbacks for a supplier and reports them to the SDK.
 */
public abstract class BaseSupplierDelegate {

	public enum CachingMode {
		BEING_CACHED,
		CACHE_DISABLED
	}

	protected BaseAdSupplier mAdSupplier;
	protected CachingMode cachingMode;

	public abstract void setAdWrapper(AdWrapper adWrapper);

	public abstract AdWrapper getAdWrapper();

	public abstract CachingMode getCachingStatus();

	public abstract void setCachingStatus(CachingMode cachingMode);

	/**
	 * True when a failure is to be reported for the wrapper, i.e. the delegate is not caching.
	 */
	boolean getCachingStatusForAdWrapper(AdWrapper adWrapper) {
		return getCachingStatus() != CachingMode.BEING_CACHED;
	}

	/**
	 * The wrapper of the current request, or of the cached ad when no request is current.
	 */
	AdWrapper getRequestWrapper(boolean forBannerAd) {
		return getAdWrapper() != null ? getAdWrapper() : mAdSupplier.cacheWrapper;
	}
}
