/*
 * Receives i-mobile ad view request results and routes them to ImobileAdSupplier and
 * IAdSupplierListener. While the supplier's static dummy flag is set, a result only decides
 * eligibility (completion makes the network eligible, failure leaves it as is); the flag is then
 * cleared and dummyAdCallbackhandling is posted. Otherwise a completion whose result name contains
 * SUCCEED_CLICK is a click, and any other completion is a load that shows the validated queued
 * wrapper and releases the fetch lock. Failures report the failed wrapper, release the lock with
 * false and remove the banner. Listener work is posted to the supplier's handler, so it runs on
 * that handler's thread rather than on the SDK callback thread.
 */
package com.draviria.ads.suppliers;

import android.content.Context;
import android.util.Log;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdValidator;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.events.EventManager;

import jp.co.imobile.android.AdRequestResult;
import jp.co.imobile.android.AdView;
import jp.co.imobile.android.AdViewRequestListener;

public class CustomIMobileDelegate extends BaseSupplierDelegate implements
		AdViewRequestListener {

	/**
	 * Matched by substring against the result enum's name, so any result whose name contains it is
	 * treated as a click.
	 */
	private static final String CLICK_RESULT = "SUCCEED_CLICK";
	/**
	 * The wrapper reported on a click; load results instead take their wrapper from the supplier's
	 * request queue.
	 */
	public AdWrapper adWrapper;
	private static final String TAG = CustomIMobileDelegate.class.getName();
	private Context context;
	private IAdSupplierListener adSupplierListener;
	private AdPreferences adPreferences;

	public CustomIMobileDelegate(ImobileAdSupplier adSupplier, Context context, IAdSupplierListener listener, AdPreferences preferences) {
		this.context = context;
		adSupplierListener = listener;
		adPreferences = preferences;
		// Stored in the base class field; getAdSupplier casts it back to ImobileAdSupplier.
		mAdSupplier = adSupplier;
	}

	/** {@inheritDoc} */
	@Override
	public void setAdWrapper(AdWrapper adWrapper) {
		this.adWrapper = adWrapper;

	}

	/** {@inheritDoc} */
	@Override
	public AdWrapper getAdWrapper() {
		return this.adWrapper;
	}

	/** {@inheritDoc} */
	@Override
	public CachingMode getCachingStatus() {
		return this.cachingMode;
	}
	
	/** {@inheritDoc} */
	@Override
	public void setCachingStatus(CachingMode cachingMode) {
		this.cachingMode = cachingMode;
	}
	
	/// AdViewRequestListener Implementation

	@Override
	public void onCompleted(AdRequestResult adRequestResult,
			final AdView adView) {
		// The dummy flag is static and shared, and it is cleared below so that later results take
		// the normal path.
		if (ImobileAdSupplier.isDummyAdActive()) {
			if (AdConfig.DEBUG) {
				Log.d(TAG, "Imobile Dummy Ad Request Completed, hence making the Ad Supplier Eligible");
			}
			// Eligibility is updated at once on the callback thread, before the posted handling
			// runs.
			this.adSupplierListener.updateEligibility(getAdSupplier().getAdNetworkType(), true);
			ImobileAdSupplier.setDummyAdStatus(false);
			getAdSupplier().handler.post(new Runnable() {

				@Override
				public void run() {
					getAdSupplier().dummyAdCallbackhandling();
				}
			});

		} else {
			if (AdConfig.DEBUG) {
				Log.i(TAG, "IMobile Ad Request Completed, Request Result is: "+ adRequestResult.getResult().name());
			}
			if (adRequestResult.getResult().name().contains(CLICK_RESULT)) {
				getAdSupplier().onAdNetworkCall("onBannerClick");
				getAdSupplier().handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							adSupplierListener.onAdClicked(adWrapper);
						} catch (Exception e) {
							if (AdConfig.DEBUG) {
								e.printStackTrace();
							}
							EventManager.logExceptionEvent(e, false, 0);
						}
					}
				});
			} else {
				getAdSupplier().onAdNetworkCall("onCompleted");
				getAdSupplier().handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							// Uses the current caching mode; a null or expired wrapper is neither
							// reported nor shown, but the fetch lock is still released with true
							// afterwards inside the same try.
							AdWrapper tAdWrapper = adSupplierListener.fetchSuccessfullExpiryValidation(getAdSupplier().getAdRequestQueue(), getCachingStatus());
							if (tAdWrapper != null && !tAdWrapper.isExpired()) {
								tAdWrapper.setViewType(true);
								adSupplierListener.onAdLoadSuccessful(tAdWrapper, getCachingStatus());
								if (AdConfig.DEBUG) {
									Log.d(TAG,"Showing the received ad. Not caching");
								}
								getAdSupplier().displayAd(tAdWrapper.getLocationCategory(),getCachingStatus());
							}
							// Release the ad fetch lock
							getAdSupplier().releaseAdFetchLock(true);
						} catch (Exception e) {
							if (AdConfig.DEBUG) {
								e.printStackTrace();
							}
							EventManager.logExceptionEvent(e, false, 0);
						}
					}

				});

			}

		}
	}

	@Override
	public void onFailed(AdRequestResult adRequestResult, AdView adView) {
		if (ImobileAdSupplier.isDummyAdActive()) {
			if (AdConfig.DEBUG) {
				Log.d(TAG,"Imobile Dummy Ad Request Failed, hence not updating its eligibility");
			}
			ImobileAdSupplier.setDummyAdStatus(false);
			getAdSupplier().handler.post(new Runnable() {

				@Override
				public void run() {
					getAdSupplier().dummyAdCallbackhandling();
				}
			});
		} else {
			if (AdConfig.DEBUG) {
				Log.i(TAG, "IMobile Ad Request Failed, Request Result is: "+ adRequestResult.getResult().name());
			}
			getAdSupplier().onAdNetworkCall("onFailed");
			getAdSupplier().handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						AdWrapper tAdWrapper = adSupplierListener.fetchFailedExpiryValidation(getAdSupplier().getAdRequestQueue());
						// Failure is reported only when the base class's caching check passes and
						// the wrapper is present and not expired.
						if (getCachingStatusForAdWrapper(tAdWrapper) && tAdWrapper != null && !tAdWrapper.isExpired()) {
							tAdWrapper.setFailureReason(AdValidator.getFetchFailed(getAdSupplier().getAdNetworkType()));
							adSupplierListener.onAdLoadFailed(tAdWrapper);
						}
						// Release the ad fetch lock
						getAdSupplier().releaseAdFetchLock(false);
						// Runs after the lock is released, on every failure that is not a dummy
						// probe.
						getAdSupplier().removeBannerFromView();
					} catch (Exception e) {
						if (AdConfig.DEBUG) {
							e.printStackTrace();
						}
						EventManager.logExceptionEvent(e, false, 0);
					}
				}
			});
		}

	}
	
	/**
	 * Returns null only if mAdSupplier is null; the callbacks above dereference the result without
	 * checking.
	 */
	public ImobileAdSupplier getAdSupplier() {
		if(super.mAdSupplier != null) {
			return (ImobileAdSupplier) mAdSupplier;
		}
		
		return null;
	}
	

}
