/*
 * Shows MoPub interstitial, banner and square ads through the shared supplier base. onCreate
 * builds two interstitials with the same key, a live one and a dummy used only for the eligibility
 * probe, and both report to the delegate. Banner and square MoPubViews are created lazily with
 * autorefresh off, loaded on the handler, and attached by showBannerAd or showSquareAd, which also
 * report success. Interstitials are cached: sendCacheRequest loads one when idle and not ready,
 * and displayAd shows only a ready one. onStop destroys the live interstitial and both views, and
 * onStart rebuilds the interstitial.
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
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

public class MopubAdSupplier extends BaseAdSupplier {

	private static String TAG = MopubAdSupplier.class.getName();
	/**
	 * The live interstitial; it is null between onStop and onStart.
	 */
	MoPubInterstitial mInterstitial;
	/**
	 * A separate instance, so probe loads never make mInterstitial ready; isDummyAd tells their
	 * callbacks apart.
	 */
	MoPubInterstitial dummyInterstitial;
	MoPubView bannerAd;
	MoPubView squareAd;
	/**
	 * Set by loadInterstitial and cleared through setIsCaching; while true, it blocks duplicate
	 * cache loads.
	 */
	boolean isCaching;

	public MopubAdSupplier(Activity activity,
			IAdSupplierListener adSupplierListener, AdPreferences adPreferences,
			AdNetworkType adNetworkType) {
		super(activity, adSupplierListener, adPreferences, adNetworkType);
		if(AdConfig.DEBUG)
		Log.d(TAG, "mopub adsupplier constructor called");
	}

	@Override
	protected CustomMopubDelegate getDelegate() {
		return (CustomMopubDelegate) supplierDelegate;
	}

	@Override
	protected void onCreate() {
		supplierDelegate = new CustomMopubDelegate(this, activity, adSupplierListener,
				prefs);

		String interstitialKey = prefs.getString(AdConfig
				.getAppIdentifierKey(adNetworkType.getSupplierName()));

		mInterstitial = new MoPubInterstitial(activity, interstitialKey);
		dummyInterstitial = new MoPubInterstitial(activity, interstitialKey);
		
		if(AdConfig.DEBUG)
		Log.d(TAG, "onCreate mopub - key used is: " + interstitialKey);
		// The delegate must implement MoPub's listener interface, or this cast throws a
		// ClassCastException.
		mInterstitial.setInterstitialAdListener((MoPubInterstitial.InterstitialAdListener) supplierDelegate);
		dummyInterstitial.setInterstitialAdListener((MoPubInterstitial.InterstitialAdListener) supplierDelegate);
	}

	@Override
	public void onPause() {
		if (bannerAd != null) {
			bannerAd.setVisibility(View.GONE);
		}
		if (squareAd != null) {
			squareAd.setVisibility(View.GONE);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		if(AdConfig.DEBUG)
        Log.d(TAG, "destroying the mopub object on exit");
		if (mInterstitial != null) {
			// Destroyed and nulled so that onStart knows it must rebuild the interstitial.
			mInterstitial.destroy();
			mInterstitial = null;
		}
		
		// Closing also destroys and nulls both views, so the next load creates new ones.
		closeBannerAd();
		closeSquareAd();
	}

	@Override
	public void onResume() {
		if (bannerAd != null) {
			bannerAd.setVisibility(View.VISIBLE);
		}
		if (squareAd != null) {
			squareAd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		if (mInterstitial == null) { // onStop destroyed it
			mInterstitial = new MoPubInterstitial(activity, prefs.getString(AdConfig.getAppIdentifierKey(adNetworkType.getSupplierName())));
			mInterstitial.setInterstitialAdListener(getDelegate());
		}
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onAdClosed(AdWrapper adWrapper) {
		// Only a wrapper whose view still exists gets a removal posted; the banner is checked
		// before the square.
		if (adWrapper.isBannerAd() && bannerAd != null) {
			handler.post(new Runnable() { //posting it in main thread since adSupplierListener.getBannerView().removeView(bannerAd) changes the UI and need to run on main thread
				@Override
				public void run() {
					try {
						adSupplierListener.getBannerView().removeView(bannerAd);				
						closeBannerAd();
					} catch (Exception e) {
						if(AdConfig.DEBUG)
							e.printStackTrace();
						EventManager.logExceptionEvent(e, false, 0);
					}
				}
			});
		} else if (adWrapper.isSquareAd() && squareAd != null) {
			handler.post(new Runnable() { //posting it in main thread since adSupplierListener.getSquareView().removeView(squareAd) changes the UI and need to run on main thread
				@Override
				public void run() {
					try {
						adSupplierListener.getSquareView().removeView(squareAd);				
						closeSquareAd();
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
		try {
			// Only a ready interstitial is shown; otherwise the failure is reported instead.
			if (mInterstitial.isReady()) {
				if(AdConfig.DEBUG)
					Log.d(TAG, "Cached ad available. Displaying cached ad");
				mInterstitial.show();
				// The wrapper is marked as shown before success is reported with the caller's
				// caching mode.
				getDelegate().getAdWrapper().setViewType(true);
				adSupplierListener.onAdLoadSuccessful(getDelegate().getAdWrapper(),
						cachingMode);
			} else {
				if(AdConfig.DEBUG)
					Log.d(TAG, "mopub Cached Ad not available - call adfetchfailed");
				adSupplierListener.onAdLoadFailed(getDelegate().getAdWrapper());
			}
		} catch (Exception e) {
			if(AdConfig.DEBUG)
				e.printStackTrace();
			EventManager.logExceptionEvent(e, false, 0);
		}
	}

	@Override
	public void requestIntegrationStatus() {
		if (prefs == null || !prefs.checkForEligibility(adNetworkType.getSupplierName()))
			return;
		if(AdConfig.DEBUG)
		Log.d(TAG, "still not in READY state, checking for eligibility");
		handler.post(new Runnable() { //eligibility check is run on the main thread
			@Override
			public void run() { //loading the dummy interstitial to check eligibility
				try {
					// The result of the dummy load arrives through the delegate, which is set as
					// its listener.
					dummyInterstitial.load();
				} catch (Exception e) {
					if(AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
				
			}
		});
	}

	@Override
	public boolean isAdCached(String location) {
		// A wrapper of a non-interstitial type always gives false; a null wrapper falls through to
		// the readiness check.
		if (getDelegate().getAdWrapper() != null
				&& !getDelegate().getAdWrapper().isInterstitialAd()) {
			if(AdConfig.DEBUG)
				Log.d(TAG, "Cached ad not present ");
			return false;
		}  else 
		{
			if (mInterstitial.isReady()) {
				if(AdConfig.DEBUG)
					Log.d(TAG, " isAdCached called: Cached ad present ");
			} else {
				if(AdConfig.DEBUG)
					Log.d(TAG, " isAdCached called: Cached ad not present ");
			}
			return mInterstitial.isReady();
		}
	}
	
	@Override
	public void closeBannerAd() {
		if (bannerAd != null) {
			bannerAd.setVisibility(View.GONE);
			bannerAd.destroy();
			bannerAd = null;
		}
	}

	@Override
	public void closeSquareAd() {
		if (squareAd != null) {
			squareAd.setVisibility(View.GONE);
			squareAd.destroy();
			squareAd = null;
		}
	}

	@Override
	public void refreshAd(final AdWrapper adWrapper) {
		// Either view is enough to proceed, but the wrapper type chooses which one reloads, so a
		// square wrapper with only a banner present creates a new square view.
		if (bannerAd != null || squareAd != null) {
			adSupplierListener.logNetworkRequested(adWrapper);
			onAdNetworkCall("refreshAd");
			final boolean isSquareAd = adWrapper.isSquareAd();
			final boolean isBannerAd = adWrapper.isBannerAd();
			handler.post(new Runnable() { //posting in handler because changing UI thereby modifying view
				@Override
				public void run() {
					try {
						if (isSquareAd) {
							loadSquare();
						} else if (isBannerAd) {
							loadBanner();
						}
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
	
	private void loadInterstitial() {
		if(AdConfig.DEBUG)
		Log.d(TAG, "mopub - loadInterstitial called");
		// The flag is set before load so that sendCacheRequest does not start a second load
		// meanwhile.
		isCaching = true;
		if(mInterstitial == null  && AdConfig.DEBUG)
		{
			Log.d(TAG, "Interstitial object is NULL in mopub");
		}
		mInterstitial.load();
		onAdNetworkCall("loadInterstitial");
	}


	private void loadBanner() {
		if(AdConfig.DEBUG)
		Log.d(TAG, "loading banner - initiating banner view");
		initBannerView();
		// initBannerView guarantees a non-null view before loadAd is called.
		bannerAd.loadAd();
		onAdNetworkCall("loadBanner");
	}

	private void loadSquare() {
		if(AdConfig.DEBUG)
		Log.d(TAG, "loading square - need to initiate square view");
		initSquareView();
		squareAd.loadAd();
		onAdNetworkCall("loadSquare");
	}
	

	protected void showBannerAd() {
		if(AdConfig.DEBUG){
			System.out.println("MOPUB:: showBannerAd()");
		}
		// The view is attached only if it is not already a child, and VISIBLE is set only in that
		// branch.
		if (bannerAd.getParent() != adSupplierListener.getBannerView()) {
			bannerAd.setVisibility(View.VISIBLE);
			adSupplierListener.getBannerView().addViewCustom(bannerAd);
		}
		// The wrapper is marked as shown, then success is reported with the delegate's caching
		// status.
		supplierDelegate.getAdWrapper().setViewType(true);
		adSupplierListener.onAdLoadSuccessful(getDelegate().getAdWrapper(),
				supplierDelegate.getCachingStatus());
	}
	
	protected void showSquareAd() {
		if(AdConfig.DEBUG){
			System.out.println("MOPUB:: showSquareAd()");
		}
		if (squareAd.getParent() != adSupplierListener.getSquareView()) {
			squareAd.setVisibility(View.VISIBLE);
			adSupplierListener.getSquareView().addViewCustom(squareAd);
		}
		supplierDelegate.getAdWrapper().setViewType(true);
		adSupplierListener.onAdLoadSuccessful(getDelegate().getAdWrapper(),
				supplierDelegate.getCachingStatus());
	}

	/*
	 * initializing banner ad view
	 */
	private void initBannerView() {
		if (bannerAd == null) {
			bannerAd = new MoPubView(context);
			// Banners use the signature key, squares use the aux key, and interstitials use the
			// identifier key.
			bannerAd.setAdUnitId(prefs.getString(AdConfig
					.getAppSignatureKey(adNetworkType.getSupplierName())));
			bannerAd.setBannerAdListener(getDelegate());
			// With autorefresh off, reloads happen only through loadAd or refreshAd.
			bannerAd.setAutorefreshEnabled(false);
		}

	}

	private void initSquareView() {
		if (squareAd == null) {
			squareAd = new MoPubView(context);
			String squareKey = prefs.getString(AdConfig
					.getAppNetworkKeyAuxKey(adNetworkType.getSupplierName()));
			if(AdConfig.DEBUG)
			Log.d(TAG, "square ad key is: " + squareKey);
			squareAd.setAdUnitId(prefs.getString(AdConfig
					.getAppNetworkKeyAuxKey(adNetworkType.getSupplierName())));
			squareAd.setBannerAdListener(getDelegate());
			squareAd.setAutorefreshEnabled(false);
		}
	}

	@Override
	protected void loadAd(AdWrapper adWrapper) {
		if(AdConfig.DEBUG)
		Log.d(TAG, "loadAd should be called in case of cache disabled");
		final boolean isBannerAd = adWrapper.isBannerAd();
		final boolean isSquareAd = adWrapper.isSquareAd();
		handler.post(new Runnable() { //posting in handler because changing UI thereby modifying view
			@Override
			public void run() {
				// The banner is checked first, then the square; any other wrapper is treated as an
				// interstitial.
				if (isBannerAd) { 
					if(AdConfig.DEBUG)
						Log.d(TAG, "loadBanner");
					loadBanner();
				} else if (isSquareAd) {
					if(AdConfig.DEBUG)
						Log.d(TAG, "loadSquare");
					loadSquare();
				} else {
					loadInterstitial();
				}
			}
		});
	}

	@Override
	protected boolean canPreload(boolean forBannerAd) {
		// Preloading is allowed only when the delegate's request wrapper is an interstitial.
		return getDelegate().getRequestWrapper(forBannerAd).isInterstitialAd();
	}

	@Override
	protected void sendCacheRequest(String placement, boolean isInterstitialAd) {
		// Skips the load when one is already running, when the interstitial was destroyed, or when
		// an ad is already ready.
		if (!isCaching && mInterstitial != null
				&& !mInterstitial.isReady()) {
			if(AdConfig.DEBUG)
				Log.i(TAG, "Loading interstitial on sendCacheRequest");
			loadInterstitial();
		}
	}

	@Override
	public void setIsCaching(boolean isCaching) {
		this.isCaching = isCaching;
	}

	protected void removeBannerFromView()
	{
		if (bannerAd != null && bannerAd.getParent() == adSupplierListener.getBannerView())
		{
			if(AdConfig.DEBUG)
				Log.d(TAG, "removing banner view in mopub");
			adSupplierListener.getBannerView().removeView(bannerAd);
		}
		else 
		{
			if(AdConfig.DEBUG)
				Log.d(TAG, "NOT removing banner view in mopub");
			if(bannerAd == null && AdConfig.DEBUG)
			{
				Log.d(TAG, "bannerAd is NULL, not removing banner from view");
			}
		}
		// closeBannerAd runs even when the view was not removed, so the banner is destroyed and
		// nulled either way.
		closeBannerAd();
	}
	protected void removeSquareFromView()
	{
		if (squareAd != null && squareAd.getParent() == adSupplierListener.getSquareView())
		{
			if(AdConfig.DEBUG)
				Log.d(TAG, "removing square view in mopub");
			adSupplierListener.getSquareView().removeView(squareAd);
		}
		else 
		{
			if(AdConfig.DEBUG)
				Log.d(TAG, "NOT removing square view in mopub");
			if(squareAd == null && AdConfig.DEBUG)
			{
				Log.d(TAG, "squareAd is NULL, not removing square from view");
			}
		}
		// As with the banner, the square view is destroyed and nulled whether or not it was
		// removed.
		closeSquareAd();
	}

	public boolean isDummyAd(MoPubInterstitial mopubAd) {
		// dummyInterstitial is set in onCreate and never nulled, so this compare needs onCreate to
		// have run.
		return dummyInterstitial.equals(mopubAd);
	}

	@Override
	public boolean isNativeAdNetwork() {
		return false;
	}
}
