/*
 * Carries one ad request through the selection loop. A process-wide counter gives each request its
 * id, the request time drives expiry, and flags record the outcome. Aggregator sets the current
 * supplier and failure reason on it, adds suppliers to skip to the failed list, and reads the
 * ad-unit string to choose banner, square or interstitial handling. getFailedNetworkList hands out
 * the live list; only clone gives a copy its own list.
 */
package com.draviria.ads;

import android.graphics.Bitmap;

import com.draviria.ads.suppliers.BaseAdSupplier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One ad request for a location, and what happened to it on its way through the suppliers.
 */
public class AdWrapper implements Cloneable {
	/**
	 * Shared by all instances; getAndIncrement keeps ids distinct across threads, starting at 1.
	 */
	private static final AtomicLong nextRequestId = new AtomicLong(1);

	private long adRequestId;
	/**
	 * Fixed at construction; canExpireRequest measures the wait from this moment.
	 */
	private long requestTime;
	private int id;
	private int campaignId;
	private String adTitle;
	private String locationCategory;
	private String location;
	/**
	 * Null when no ad unit is configured for the location, which makes isInterstitialAd true.
	 */
	private String adUnit;
	private BaseAdSupplier adSupplier;
	private String failureReason;
	private int fetchRetry;
	private ArrayList<BaseAdSupplier> failedNetworkList = new ArrayList<BaseAdSupplier>();
	private boolean closed, expired, viewType, adAlreadyReceived, allAdnetworksTried, forcedAd, postProbabilisticTest;
	private String impressionPurpose;
	private Bitmap bitmap;

	/**
	 * A new request for a location. Its ad unit ("banner", "square", "interstitial" or "xpromo")
	 * is configured under AdConfig.getAdUnitKey(location).
	 */
	public AdWrapper(String locationCategory, AdPreferences adPreferences) {
		this.adRequestId = nextRequestId.getAndIncrement();
		this.requestTime = System.currentTimeMillis();
		this.locationCategory = locationCategory;
		this.location = locationCategory;
		this.adUnit = adPreferences.getString(AdConfig.getAdUnitKey(locationCategory));
	}

	/**
	 * Keeps the given request id instead of drawing a new one, and leaves adUnit null, so a
	 * wrapper built here counts as interstitial.
	 */
	public AdWrapper(long adRequestId, int id, int campaignId, String adTitle, BaseAdSupplier adSupplier, String location) {
		this.adRequestId = adRequestId;
		this.requestTime = System.currentTimeMillis();
		this.id = id;
		this.campaignId = campaignId;
		this.adTitle = adTitle;
		this.adSupplier = adSupplier;
		this.locationCategory = location;
		this.location = location;
	}

	@Override
	public AdWrapper clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly; the failed list is copied so that failures added to
		// the copy leave the original's list unchanged, while supplier and bitmap stay shared.
		AdWrapper copy = (AdWrapper) super.clone();
		copy.failedNetworkList = new ArrayList<BaseAdSupplier>(failedNetworkList);
		return copy;
	}

	public long getAdRequestId() { return adRequestId; }
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getCampaignId() { return campaignId; }
	public void setCampaignId(int campaignId) { this.campaignId = campaignId; }
	public String getAdTitle() { return adTitle; }
	public void setTitle(String adTitle) { this.adTitle = adTitle; }
	public String getLocationCategory() { return locationCategory; }
	public String getLocation() { return location; }
	public BaseAdSupplier getAdSupplier() { return adSupplier; }
	public void setAdSupplier(BaseAdSupplier adSupplier) { this.adSupplier = adSupplier; }
	public String getFailureReason() { return failureReason; }
	public void setFailureReason(String failureReason) { this.failureReason = failureReason; }
	public int getFetchRetry() { return fetchRetry; }
	public void setFetchretry(int fetchRetry) { this.fetchRetry = fetchRetry; }
	public List<BaseAdSupplier> getFailedNetworkList() { return failedNetworkList; }

	public void addToFailedSuppliers(BaseAdSupplier supplier, AdPreferences adPreferences) {
		// Null and already-listed suppliers are ignored, so each supplier appears at most once.
		if (supplier != null && !failedNetworkList.contains(supplier))
			failedNetworkList.add(supplier);
	}

	public boolean isClosed() { return closed; }
	public void setClosed(boolean closed) { this.closed = closed; }
	public boolean isExpired() { return expired; }
	public void setIsExpired(boolean expired) { this.expired = expired; }

	/** True once the request has waited longer than the expire interval for its answer. */
	public boolean canExpireRequest(AdPreferences adPreferences) {
		// With the default 30000 ms interval, a request made at t=1000 becomes expirable once the
		// clock passes 31000; exactly 31000 does not count.
		return System.currentTimeMillis() - requestTime > adPreferences.getAdrequestedExpireInterval();
	}

	public void setViewType(boolean viewType) { this.viewType = viewType; }
	public boolean isBannerAd() { return "banner".equals(adUnit); }
	public boolean isSquareAd() { return "square".equals(adUnit); }
	public boolean isXpromoUnitAd() { return "xpromo".equals(adUnit); }
	/**
	 * Anything that is not banner or square, including "xpromo" and a missing unit, is treated as
	 * interstitial.
	 */
	public boolean isInterstitialAd() { return !isBannerAd() && !isSquareAd(); }
	public boolean isAdAlreadyReceived() { return adAlreadyReceived; }
	public void setAdAlreadyReceived(boolean received) { this.adAlreadyReceived = received; }
	public boolean isAllAdnetworksTried() { return allAdnetworksTried; }
	public void setAllAdnetworksTried(boolean tried) { this.allAdnetworksTried = tried; }
	public boolean isForcedAd() { return forcedAd; }
	public void setForcedAd(boolean forcedAd) { this.forcedAd = forcedAd; }
	public String getImpressionPurpose() { return impressionPurpose; }
	public void setImpressionPurpose(String purpose) { this.impressionPurpose = purpose; }
	public boolean isPostProbabilisticTest() { return postProbabilisticTest; }
	public void setPostProbabilisticTest(boolean done) { this.postProbabilisticTest = done; }
	public Bitmap getBitmap() { return bitmap; }
	public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
}
