/*
 * Shows i-mobile banner ads through the shared supplier base, using one AdView built from three
 * numeric ids read from preferences. onCreate parses the ids and creates the delegate. loadAd and
 * refreshAd post their work to the handler, where initBannerView creates or reattaches the view
 * before start() is called. A refresh moves the live view into previousBannerAd and stops it, and
 * displayAd later hides that old view. A static dummy flag marks the integration-status probe so
 * that initBannerView does not make the probe banner visible; caching and preloading are not
 * supported.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdNetworkType;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.events.EventManager;

import jp.co.imobile.android.AdView;

public class ImobileAdSupplier extends BaseAdSupplier {

	private static final String TAG = ImobileAdSupplier.class.getName();
	/**
	 * bannerAd is the view being started or shown; previousBannerAd holds the view stopped by the
	 * last refresh until displayAd or onAdClosed drops it.
	 */
	private AdView bannerAd, previousBannerAd;
	/**
	 * These ids stay 0 when parsing fails, and areAdKeysAvailable treats 0 as a missing key.
	 */
	private int mediaIdInt;
	private int spotIdInt;
	private int publisherIdInt;
	/**
	 * Static, so every instance shares it; requestIntegrationStatus sets it and loadAd clears it.
	 */
	private static boolean dummyAdActive = false;

	public ImobileAdSupplier(Activity activity,
			IAdSupplierListener adSupplierListener, AdPreferences adPreferences,
			AdNetworkType adNetworkType) {
		super(activity, adSupplierListener, adPreferences, adNetworkType);
	}

	@Override
	protected CustomIMobileDelegate getDelegate() {
		return (CustomIMobileDelegate) supplierDelegate;
	}

	@Override
	protected void onCreate() {
		String publisherId = prefs.getString(AdConfig
				.getAppIdentifierKey(adNetworkType.getSupplierName()));
		String mediaId = prefs.getString(AdConfig
				.getAppSignatureKey(adNetworkType.getSupplierName()));
		String spotId = prefs.getString(AdConfig
				.getAppNetworkKeyAuxKey(adNetworkType.getSupplierName()));

		if(AdConfig.DEBUG)
			Log.d(TAG, "IMobile publisherId: " + publisherId
					+ " mediaId: " + mediaId + " spotId: " + spotId);
		// The delegate is created before parsing, so it exists even when an id is malformed.
		supplierDelegate = new CustomIMobileDelegate(this, activity,
				adSupplierListener, prefs);
		// Parsing stops at the first failure, so later ids keep their old value; on a fresh
		// instance, a mediaId of "abc" leaves all three ids at 0.
		try {
			mediaIdInt = Integer.parseInt(mediaId);
			spotIdInt = Integer.parseInt(spotId);
			publisherIdInt = Integer.parseInt(publisherId);
		} catch (Exception e) {
			if(AdConfig.DEBUG)
			{
				Log.d(TAG, "Exception ocurred while converting String to Integer");
				e.printStackTrace();
			}
			EventManager.logExceptionEvent(e, false, 0);
		}

	}
	

	private boolean areAdKeysAvailable()
	{
		// All three ids must be positive; for example ids 5, 12 and 0 give false, so no view is
		// created.
		return ( publisherIdInt > 0  && mediaIdInt > 0 && spotIdInt > 0 ? true :false);
	}
	
	/**
	 * isFromRefresh skips onAdNetworkCall because refreshAd has already reported the call before
	 * posting.
	 */
	private void loadBanner(final boolean isFromRefresh) {

		initBannerView();
		if(AdConfig.DEBUG)
			Log.d(TAG, "Imobile :: calling adView.start(), before that setting the parent of BannerView as ImobileWindowLayout");
		adSupplierListener.getBannerView().changeParentToImobileLayout();
		bannerAd.start();
		
		if(!isFromRefresh) {
			onAdNetworkCall("loadBanner");
		}
	}

	/*
	 * initializing banner ad view
	 */
	private void initBannerView() {
		// The view is created only once; later calls only reattach it and show it.
		if (bannerAd == null) {
			if(!areAdKeysAvailable())
			{
				if(AdConfig.DEBUG)
					Log.d(TAG, "Ad Keys not available for Imobile hence not creating bannerAd Object");
				return;
			}
			if(AdConfig.DEBUG)
				Log.d(TAG, "Creating Imobile AdView now");
			bannerAd = AdView.create(context, publisherIdInt, mediaIdInt, spotIdInt);
			bannerAd.setOnRequestListener(getDelegate());
		}
		
		//Adding the view to AdContainer only if not added already
		if (bannerAd.getParent() != adSupplierListener.getBannerView()) {
			adSupplierListener.getBannerView().addViewCustom(bannerAd);
		}
		
		//if dummy Ad is active then visibility is not set to VISIBLE
		if(!isDummyAdActive()) {
			bannerAd.setVisibility(View.VISIBLE);
		}
	}
	
	public boolean isAdViewAvailable() 
	{
		return (bannerAd != null);
	}

	@Override
	public void onPause() {
		if (bannerAd != null) {
			bannerAd.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
		if (bannerAd != null) {
			bannerAd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}


	public boolean isBannerAd(AdView currentAdView) {
		// Lets callers tell the current banner apart from the previous one; the result is false
		// when no banner exists.
		return bannerAd != null ? bannerAd.equals(currentAdView) : false;
	}

	@Override
	public void onAdClosed(final AdWrapper adWrapper) {
		// Only banner wrappers are handled; other ad types are ignored here.
		if (adWrapper.isBannerAd()){
			handler.post(new Runnable() { //posting it in main thread since adSupplierListener.getBannerView().removeView(bannerAd) changes the UI and need to run on main thread
				@Override
				public void run() {
					try {
						if (bannerAd != null && bannerAd.getParent() == adSupplierListener.getBannerView())
							adSupplierListener.getBannerView().removeView(bannerAd);
						if (previousBannerAd != null && previousBannerAd.getParent() == adSupplierListener.getBannerView())
							adSupplierListener.getBannerView().removeView(previousBannerAd);
						// Both views are stopped before their references are cleared, so a later
						// refreshAd finds bannerAd null and reports a failure.
						closeBannerAd();
						bannerAd = null;
						previousBannerAd = null;
					} catch (Exception e) {
						if(AdConfig.DEBUG)
							e.printStackTrace();
						EventManager.logExceptionEvent(e, false, 0);
					}
				}
			});
		} 
	}

	@Override
	protected void displayAd(String location, BaseSupplierDelegate.CachingMode cachingMode) {
		hidePreviousBanner(); //on refresh current banner has already been assigned to previous banner and is being loaded
	}

	private void hidePreviousBanner() {
		// Clearing the reference means a second displayAd call does nothing.
		if (previousBannerAd != null) {
			previousBannerAd.setVisibility(View.GONE);
			previousBannerAd = null;
		}
	}

	@Override
	protected boolean canPreload(boolean toCache) {
		// This supplier never preloads; ads are loaded only on demand through loadAd.
		return false;
	}
	
	@Override
	public void requestIntegrationStatus() {
		// Returns without probing when preferences are missing or the supplier is not eligible.
		if (prefs == null || !prefs.checkForEligibility(adNetworkType.getSupplierName()))
			return;
		handler.post(new Runnable() { //posting in handler because changing UI thereby modifying view
			@Override
			public void run() {
				try {
					// The flag is set before initBannerView so that the probe view is not made
					// visible.
					setDummyAdStatus(true);
					adSupplierListener.getBannerView().resetContainer(null, false); 
						//fix for "The specified child already has a parent. You must call removeView() on the child's parent first."
					initBannerView();
					if (bannerAd != null) {
						if(AdConfig.DEBUG)
							Log.d(TAG, "Imobile :: Requesting Integration Status. Calling adView.start() for " +
								"Dummy Banner Ad, before that setting the parent of BannerView as ImobileWindowLayout");
						adSupplierListener.getBannerView().changeParentToImobileLayout();
						bannerAd.start();
					}
				} catch (Exception e) {
					if(AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
				
			}
		});
	}

	public static boolean isDummyAdActive() {
		return dummyAdActive;
	}

	public static void setDummyAdStatus(boolean active) {
		dummyAdActive  = active;
	}

	@Override
	protected void sendCacheRequest(String placement, boolean isInterstitialAd) {
		
	}
	
	@Override
	public boolean isAdCached(String location) {
		return false;
	}

	@Override
	public void setIsCaching(boolean isCaching) {
		
	}


	/**
	 * Removes and stops the probe view and drops it, so the next loadBanner builds a fresh AdView.
	 */
	public void dummyAdCallbackhandling() {
		adSupplierListener.getBannerView().removeView(bannerAd);
		closeBannerAd();
		bannerAd = null;
	}

	@Override
	public void closeBannerAd() {
		// The views are stopped and hidden, but the references are kept; callers decide whether to
		// null them.
		if (bannerAd != null) {
			bannerAd.stop();
			bannerAd.setVisibility(View.GONE);
		}
		if (previousBannerAd != null) {
			previousBannerAd.stop();
			previousBannerAd.setVisibility(View.GONE);
		}
	}

	@Override
	public void closeSquareAd() {
		
	}
	
	@Override
	public void refreshAd(final AdWrapper adWrapper) {
		// A refresh needs a live view; without one, the failure is reported straight to the
		// listener.
		if (bannerAd != null) {
			adSupplierListener.logNetworkRequested(adWrapper);
			onAdNetworkCall("refreshAd");
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if(AdConfig.DEBUG)
							Log.d(TAG, "Refreshing Imobile Banner Ad by calling stop and start");
						resetBannerAd();
					} catch (Exception e) {
						if(AdConfig.DEBUG)
							e.printStackTrace();
						EventManager.logExceptionEvent(e, false, 0);
					}
					
				}
			});
		} else if (adSupplierListener != null) {
			adSupplierListener.onAdLoadFailed(adWrapper);
		}
	}

	/**
	 * The order matters: the current view is saved and stopped before bannerAd is nulled, so
	 * loadBanner builds a new AdView while the old one waits for displayAd to hide it.
	 */
	private void resetBannerAd() {
		previousBannerAd = bannerAd;
		if(previousBannerAd != null)
		{
			previousBannerAd.stop();
		}
		bannerAd = null;
		loadBanner(true);
		
	}

	@Override
	protected void loadAd(final AdWrapper adWrapper) {
		// A real load clears the probe flag, so initBannerView makes the new view visible.
		setDummyAdStatus(false);
		final boolean isBanner = adWrapper.isBannerAd();
		handler.post(new Runnable() { //posting in handler because changing UI thereby modifying view
			@Override
			public void run() {
				try {
					 // Non-banner wrappers do nothing here.
					 if (isBanner) loadBanner(false);
				} catch (Exception e) {
					if(AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
				
			}
		});
	}
	
	protected void removeBannerFromView()
	{
		// The parent check keeps this from touching a view held by another container.
		if (bannerAd != null && bannerAd.getParent() == adSupplierListener.getBannerView())
		{
			adSupplierListener.getBannerView().removeView(bannerAd);
		}
	}

	@Override
	public boolean isNativeAdNetwork() {
		return false;
	}

}
