/*
 * Receives MoPub interstitial and banner callbacks and turns them into calls on the supplier
 * listener, posting most of the work to the supplier's handler. Load callbacks take the matching
 * request wrapper from the supplier's request queue, ignore it when it is null or expired, report
 * success or failure, and release the supplier's fetch lock with that outcome. Interstitial click
 * and dismiss may preload a replacement, then close the current wrapper and clear the shared
 * adWrapper field, so a dismiss after such a click finds null and returns. The caching mode, set
 * from outside, decides whether a loaded interstitial is kept for later or shown at once.
 */
package com.draviria.ads.suppliers;

import static com.draviria.ads.AdConfig.DEBUG;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdValidator;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.ShowAdErrorType;
import com.draviria.ads.Utility;
import com.draviria.ads.events.EventManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

public class CustomMopubDelegate extends BaseSupplierDelegate implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener{
	/**
	 * Wrapper of the ad now on screen, set through setAdWrapper and cleared when an interstitial
	 * closes; banner callbacks read it to choose between banner and square handling.
	 */
	private AdWrapper adWrapper;
	private static final String TAG = CustomMopubDelegate.class.getName();
	private Context context;
	private IAdSupplierListener adSupplierListener;
	private AdPreferences prefs;
	
	/**
	 * Stores the supplier in the inherited mAdSupplier field; getAdSupplier casts it back to
	 * MopubAdSupplier to reach the interstitial and the banner and square display calls.
	 */
	public CustomMopubDelegate(MopubAdSupplier adSupplier, Context context, IAdSupplierListener adSupplierListener, AdPreferences prefs) {
		this.mAdSupplier = adSupplier;
		this.context = context;
		this.adSupplierListener = adSupplierListener;
		this.prefs = prefs;
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		mAdSupplier.onAdNetworkCall("onInterstitialClicked");
		mAdSupplier.handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					adSupplierListener.onAdClicked(adWrapper);
					mAdSupplier.setCacheWrapper(adWrapper);
					// A replacement is preloaded only when the supplier allows preloading and
					// caching is enabled for this wrapper's location category.
					if (mAdSupplier.canPreload(true) && mAdSupplier.isCachingEnabled(adWrapper.getLocationCategory()) ) {
						if (DEBUG) Log.d(TAG, "interstitial ad clicked, Caching enabled for location - " + adWrapper.getLocationCategory() + ", preloading the ad for next time");
						adSupplierListener.preloadAd(adWrapper.getLocationCategory());
					}
					else {
						if (DEBUG) Log.d(TAG, "interstitial ad clicked, Caching status- " + mAdSupplier.isCachingEnabled(adWrapper.getLocationCategory()) + ", NOT preloading the ad for next time, canPreloadStatus: "+mAdSupplier.canPreload(true)+", location fetched from AdWrapper: "+adWrapper.getLocationCategory());
					}
					// Because && binds before ||, the wrapper is closed when it is neither banner
					// nor square, or whenever it is an xpromo unit; a plain banner stays open, a
					// banner that is also xpromo is closed.
					if(!adWrapper.isBannerAd() && !adWrapper.isSquareAd() || adWrapper.isXpromoUnitAd()){
						adWrapper.setFailureReason(ShowAdErrorType.NO_ERROR.toString());
						adSupplierListener.onAdClosed(adWrapper, "user_closed");
						// Clearing the field here is what makes the later dismiss callback stop at
						// its null check.
						adWrapper = null;
					}
						
				} catch (Exception e) {
					if (DEBUG) e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
				
			}
		});
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		mAdSupplier.handler.post(new Runnable() {
			@Override
			public void run() {
				if (adWrapper == null)
					return; // a click already closed it
				try {
					if (mAdSupplier.canPreload(true) && mAdSupplier.isCachingEnabled(adWrapper.getLocationCategory())) {
						if (DEBUG) Log.d(TAG, "interstitial ad dismissed, Caching enabled for location - " + adWrapper.getLocationCategory() + ", preloading the ad for next time");
						adSupplierListener.preloadAd(adWrapper.getLocationCategory());
					}
					else {
						if (DEBUG) Log.d(TAG, "interstitial ad clicked, Caching status- " + mAdSupplier.isCachingEnabled(adWrapper.getLocationCategory()) + ", NOT preloading the ad for next time, canPreloadStatus: "+mAdSupplier.canPreload(true)+", location fetched from AdWrapper: "+adWrapper.getLocationCategory());
					}
					if(!adWrapper.isBannerAd() && !adWrapper.isSquareAd() || adWrapper.isXpromoUnitAd()){
						adWrapper.setFailureReason(ShowAdErrorType.NO_ERROR.toString());
						adSupplierListener.onAdClosed(adWrapper, "user_closed");
						adWrapper = null;
					}
				} catch (Exception e) {
					if (DEBUG) e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
		mAdSupplier.onAdNetworkCall("InterstitialDismissed");
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial,
			MoPubErrorCode errorCode) {
		if (DEBUG) Log.d(TAG, "interstitial load failed for mopub");
		mAdSupplier.onAdNetworkCall("onInterstitialFailed");
		// Dummy ads stop after the network call is recorded, so they touch no request, no lock and
		// no caching flag.
		if (getAdSupplier().isDummyAd(interstitial))
			return;
		final String errorString = errorCode.toString();
		mAdSupplier.handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// A failure during a preload is reported to the supplier first; any waiting
					// live request is still failed below.
					if (getCachingStatus() == CachingMode.BEING_CACHED)
						mAdSupplier.preloadAdFailed();
					AdWrapper tAdWrapper = adSupplierListener.fetchFailedExpiryValidation(mAdSupplier.getAdRequestQueue());
					// Only a live request is told about the failure, with the MoPub error code
					// appended to the reason; the fetch lock is released either way.
					if(tAdWrapper != null && !tAdWrapper.isExpired()) {
						tAdWrapper.setFailureReason(AdValidator.getFetchFailed(mAdSupplier.getAdNetworkType()) + ", MoPub error code: " + errorString);
						adSupplierListener.onAdLoadFailed(tAdWrapper);
					}
					getAdSupplier().releaseAdFetchLock(false);
				} catch (Exception e) {
					if (DEBUG) e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
		// Runs on the callback thread straight away, not inside the posted task.
		mAdSupplier.setIsCaching(false);
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		if (DEBUG) Log.d(TAG, "interstitial load SUCCEEDED for mopub");
		mAdSupplier.onAdNetworkCall("onReceiveAd");
		// Eligibility is updated before the dummy check, so a dummy load also counts as the first
		// successful load; prefs may be null, which skips the update.
		if (prefs != null && prefs.checkForEligibility(mAdSupplier.getAdNetworkType().getSupplierName())) {
			adSupplierListener.updateEligibility(mAdSupplier.getAdNetworkType(), true);
			if (DEBUG) Log.d(TAG,"on first successful load: update eligibility for this adnetwork - mopub");
		}
		if (getAdSupplier().isDummyAd(interstitial))
			return;
		
		mAdSupplier.setIsCaching(false);
		mAdSupplier.handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// In caching mode the loaded ad stays in the supplier's interstitial for a
					// later show; readiness is only reported by a toast.
					if (getCachingStatus() == BaseSupplierDelegate.CachingMode.BEING_CACHED) {
						if(getInterstitial().isReady()) {
							if (DEBUG) Log.d(TAG, "Successfully cached the ad");
							String toastStr = mAdSupplier.adNetworkType.getSupplierName() + ": caching ad successfully";
							Utility.toastMsg((Activity)context,  toastStr);
						}
						else {
							if (DEBUG) Log.d(TAG, "FAILED to cache the ad");
							String toastStr = mAdSupplier.adNetworkType.getSupplierName() + ": caching ad FAILED";
							Utility.toastMsg((Activity)context,  toastStr);
						}
					}
					else {
						// Not caching: the ad is shown at once, but only if a live request is
						// still waiting and the interstitial reports ready.
						AdWrapper tAdWrapper = adSupplierListener.fetchSuccessfullExpiryValidation(mAdSupplier.getAdRequestQueue(), getCachingStatus());
						if(tAdWrapper != null && !tAdWrapper.isExpired()){
							tAdWrapper.setViewType(true);
							adSupplierListener.onAdLoadSuccessful(tAdWrapper, getCachingStatus());
							if (DEBUG) Log.d(TAG, "Showing the received ad. Not caching");
							if (getInterstitial().isReady()) {
								getInterstitial().show();
							}
						}
					}
					// Released as a success in both branches, even when no live request was found.
					getAdSupplier().releaseAdFetchLock(true);
				} catch (Exception e) {
					if (DEBUG) e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
	}

	/**
	 * Uses the supplier's stored interstitial rather than the instance passed to the callback.
	 */
	protected MoPubInterstitial getInterstitial() {
		return getAdSupplier().mInterstitial;
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
		mAdSupplier.onAdNetworkCall("onInterstitalShown");
		if (DEBUG)
			Log.d(TAG, "Successfully displayed MoPub ad");
		String toastStr = mAdSupplier.adNetworkType.getSupplierName() + ": shown ad successfully";
		// Runs without posting to the handler; the constructor's context must be an Activity or
		// this cast throws.
		Utility.toastMsg((Activity)context,  toastStr);
	}
	
	@Override
	public void setAdWrapper(AdWrapper adWrapper) {
		this.adWrapper = adWrapper;
	}

	@Override
	public AdWrapper getAdWrapper() {
		return adWrapper;
	}

	@Override
	public CachingMode getCachingStatus() {
		return cachingMode;
	}

	@Override
	public void setCachingStatus(CachingMode cachingMode) {
		this.cachingMode = cachingMode;
	}

	@Override
	public void onBannerLoaded(MoPubView banner) {
		mAdSupplier.onAdNetworkCall("onBannerLoaded");
		mAdSupplier.handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The queue wrapper only gates whether anything is shown; the banner or square
					// choice below uses this delegate's adWrapper field.
					AdWrapper tAdWrapper = adSupplierListener.fetchSuccessfullExpiryValidation(mAdSupplier.getAdRequestQueue(), getCachingStatus());
					if (tAdWrapper == null || tAdWrapper.isExpired()) {
						if (DEBUG) Log.d(TAG, "Banner answer serves no live request, not shown");
					}
					else if(getAdWrapper().isBannerAd()) {
						if (DEBUG) {
							Log.d(TAG, "Banner ad loaded successfully in mopub");
							String toastStr = mAdSupplier.adNetworkType.getSupplierName() + ": banner Ad loaded";
							Utility.toastMsg((Activity)mAdSupplier.context,  toastStr);
						}
						getAdSupplier().showBannerAd();
					}
					else if(getAdWrapper().isSquareAd()) {
						if (DEBUG) {
							Log.d(TAG, "Square ad loaded successfully in mopub");
							String toastStr = mAdSupplier.adNetworkType.getSupplierName() + ": Square Ad loaded";
							Utility.toastMsg((Activity)mAdSupplier.context,  toastStr);
						}
						getAdSupplier().showSquareAd();
					}
					else if (DEBUG) 
						Log.e(TAG, "onBannerLoaded called in delegate: Ad is neither Square nor Banner");
					
					getAdSupplier().releaseAdFetchLock(true);
				} catch (Exception e) {
					if (DEBUG) e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
	}

	@Override
	public void onBannerFailed(final MoPubView banner, MoPubErrorCode errorCode) {
		mAdSupplier.onAdNetworkCall("onBanerFailed");
		mAdSupplier.handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					AdWrapper tAdWrapper = adSupplierListener.fetchFailedExpiryValidation(mAdSupplier.getAdRequestQueue());
					// The failure is reported only when the caching check for this wrapper passes
					// and the wrapper is present and not expired.
					if(getCachingStatusForAdWrapper(tAdWrapper) && tAdWrapper != null && !tAdWrapper.isExpired()){
						tAdWrapper.setFailureReason(AdValidator.getFetchFailed(mAdSupplier.getAdNetworkType()));
						adSupplierListener.onAdLoadFailed(tAdWrapper);
					}
					// The failed view is removed by type even when the request has expired, so a
					// stale banner or square slot is still cleared.
					if (tAdWrapper != null && tAdWrapper.isBannerAd()) {
						getAdSupplier().removeBannerFromView();
						if (DEBUG) {
							Log.d(TAG, "Banner ad FAiled to load in mopub");
							String toastStr = mAdSupplier.adNetworkType.getSupplierName() + (": bannerAd load FAILED");
							Utility.toastMsg((Activity)mAdSupplier.context,  toastStr);
						}
					}
					else if (tAdWrapper != null && tAdWrapper.isSquareAd()) {
						getAdSupplier().removeSquareFromView();
						if (DEBUG) {
							Log.d(TAG, "SquareAd FAiled to load in mopub");
							String toastStr = mAdSupplier.adNetworkType.getSupplierName() + ": squareAd load FAILED";
							Utility.toastMsg((Activity)mAdSupplier.context,  toastStr);
						}
					}
					else if (DEBUG) 
						Log.e(TAG, "onBannerFailed called: neither bannerAd nor SquareAd");
					// Released as a failure on every path through the try block.
					getAdSupplier().releaseAdFetchLock(false);
				} catch (Exception e) {
					if (DEBUG) e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
	}

	@Override
	public void onBannerClicked(MoPubView banner) {
		mAdSupplier.handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Unlike an interstitial click, a banner click neither closes the wrapper nor
					// clears the field, so the banner keeps running.
					adSupplierListener.onAdClicked(adWrapper);
					if (DEBUG) {
						Log.d(TAG, "Banner ad clicked in mopub");
						String toastStr = mAdSupplier.adNetworkType.getSupplierName() + ": banner Ad Clicked";
						Utility.toastMsg((Activity)mAdSupplier.context,  toastStr);
					}
				} catch (Exception e) {
					if (DEBUG) e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
		
	}

	/**
	 * Expand and collapse need no handling here.
	 */
	@Override
	public void onBannerExpanded(MoPubView banner) {
	}

	@Override
	public void onBannerCollapsed(MoPubView banner) {
	}
	
	private MopubAdSupplier getAdSupplier() {
		return (MopubAdSupplier)mAdSupplier;
	}

}
