/*
 * Runs as a background thread for interstitial requests only. It waits until a configured offset
 * before the request expires. If no ad has arrived by then and not every network has been tried,
 * it expires the original request with the aggregator and requests again with a forced copy that
 * can use a cached ad.
 */
package com.draviria.ads;

import android.content.Context;
import android.util.Log;

public class Timer extends Thread {

	private static final String TAG = Timer.class.getName();
	
	AdWrapper adWrapper;
	Aggregator aggregator;
	AdPreferences adPreferences;
	AdNetworkSupplier adNetworkSupplier;
	Context context;
	
	public Timer(AdWrapper adWrapper, Aggregator aggregator, AdPreferences adPreferences, AdNetworkSupplier adNetworkSupplier, Context context) {
		this.adWrapper = adWrapper;
		this.aggregator = aggregator;
		this.adPreferences = adPreferences;
		this.adNetworkSupplier = adNetworkSupplier;
		this.context = context;
	}
	
	@Override
	public void run() {
		// An offset of 0 disables the timer entirely.
		if(adPreferences.getAdrequestedTimerOffset() == 0) {
			if(AdConfig.DEBUG)
				Log.d(TAG, "Timer offset value is 0. Ending timer.");
			return;
		}

		// The sleep length is the expire interval minus the offset, e.g. 30000 − 5000 = 25000 ms;
		// zero or negative means the timer would fire at or after expiry, so it stops.
		long timeToStartTimer = adPreferences.getAdrequestedExpireInterval() - adPreferences.getAdrequestedTimerOffset();
		if (timeToStartTimer <= 0) {
			if(AdConfig.DEBUG)
				Log.d(TAG, "Timer offset value is more than or equal to expire interval. Time to start timer: " + timeToStartTimer + " ms. Shutting off Timer");
			return;
		}
			
		if(adWrapper.isInterstitialAd()) {
			try {
				if(AdConfig.DEBUG)
					Log.d(TAG, "sleeping for " + timeToStartTimer + " ms");
				sleep(timeToStartTimer);
				if(AdConfig.DEBUG)
					Log.d(TAG,"started ");
				// Checked only after waking, because the main request may have finished during the
				// sleep.
				if (adWrapper.isAdAlreadyReceived() || adWrapper.isAllAdnetworksTried()) {
					if(AdConfig.DEBUG)
						Log.d(TAG, "Timer ending as ad already fetched for main ad request");
					return;
				}
				if(AdConfig.DEBUG)
					Log.d(TAG, "Main ad is not fetched yet. Timer checking if cached ad is available");
				if(adNetworkSupplier.isCachedAdExistForLocation(adWrapper)) {
					Log.d(TAG, "Cached Ad exists. Ad will get displayed by timer");
					// The forced flag and the failed supplier are set on timerAdWrapper; adWrapper
					// is the one reported as expired before the new request starts.
					AdWrapper timerAdWrapper = adWrapper.clone();
					timerAdWrapper.setForcedAd(true);
					timerAdWrapper.addToFailedSuppliers(adWrapper.getAdSupplier(), adPreferences);
					aggregator.onAdRequestExpired(ShowAdErrorType.SUPPLIER_RESPONSE_EXPIRED.toString(), adWrapper, false);
					aggregator.getAdFromSupplier(timerAdWrapper);
				}else {
					if(AdConfig.DEBUG)
						Log.d(TAG, "Cached ad not available ");	
				}
			}catch(Exception e) {
				// An interrupt during the sleep, or any exception from the calls above, ends the
				// thread here.
				e.printStackTrace();
			}
		}
	}
}
