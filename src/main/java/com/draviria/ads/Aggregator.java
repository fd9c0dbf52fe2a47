/*
 * Wires the SDK together in its constructor, then drives each ad request: it picks a supplier
 * through the configured selector, skips suppliers the validator rules out, checks validity and
 * starts the fetch on the main thread. Suppliers report back through the IAdSupplierListener
 * methods, which log events and call the game's listener by ad unit. A failed load feeds the
 * request back into selection until the selector returns null. Lifecycle calls are forwarded to
 * every supplier. The constructor reads network, selector and location settings once, so they must
 * already be in AdPreferences.
 */
package com.draviria.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.draviria.ads.events.EventManager;
import com.draviria.ads.suppliers.BaseAdSupplier;
import com.draviria.ads.suppliers.BaseSupplierDelegate;
import com.draviria.extras.FiveStarView;

import java.util.Map;

/**
 * The SDK's entry point: gets ads for the game from the configured networks and tells the
 * game's RaldaLorListener what they do. Write the configuration into AdPreferences before
 * creating it.
 */
public class Aggregator implements IAdSupplierListener {
	private static final String TAG = Aggregator.class.getSimpleName();

	/**
	 * The activity's package name, passed to updateUrls so logged URLs carry it.
	 */
	public String PACKAGE_NAME;
	private final Activity activity;
	private final RaldaLorListener raldaLorListener;
	private final AdPreferences adPreferences;
	/**
	 * Bound to the main looper, so getAdFromSupplier runs supplier calls on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BannerView bannerView;
	private final BannerView squareView;
	private final AdNetworkSupplier networkSupplier;
	private final AdNetworkValidator networkValidator;
	private final BaseSelector selector;
	private final FiveStarView fiveStarView;

	public Aggregator(Activity activity, RaldaLorListener raldaLorListener) {
		this.activity = activity;
		this.raldaLorListener = raldaLorListener;
		PACKAGE_NAME = activity.getPackageName();
		adPreferences = new AdPreferences(activity);
		Utility.setAssetDir(activity);
		EventManager.init(activity.getApplicationContext(), adPreferences);
		// URLs are rebuilt with the package name before any supplier is created, so no supplier
		// sees the empty-package URLs.
		AdConfig.updateUrls(PACKAGE_NAME);

		bannerView = new BannerView(activity, this);
		// Two containers are laid over the activity's content: banners at the bottom centre,
		// square ads centred.
		activity.addContentView(bannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		squareView = new BannerView(activity, this);
		activity.addContentView(squareView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		networkSupplier = new AdNetworkSupplier(activity, this, adPreferences);
		Map<AdNetworkType, BaseAdSupplier> adSupplierList = networkSupplier.getAdSupplierList();
		networkValidator = new AdNetworkValidator(adPreferences, adSupplierList, networkSupplier);
		// Any value other than "percentage" or "priority_algo", including none, falls back to the
		// priority-based selector.
		String selection = adPreferences.getString("ad_selector");
		if ("percentage".equals(selection))
			selector = new PercentageBasedSelector(adPreferences, adSupplierList, networkSupplier);
		else if ("priority_algo".equals(selection))
			selector = new PriorityAlgoBasedSelector(adPreferences, adSupplierList, networkSupplier);
		else
			selector = new PriorityBasedSelector(adPreferences, adSupplierList, networkSupplier);

		// Each supplier is asked for its integration status once, after the validator and selector
		// exist.
		for (BaseAdSupplier supplier : adSupplierList.values()) {
			supplier.requestIntegrationStatus();
		}
		fiveStarView = new FiveStarView(activity, this);
	}

	/**
	 * Shows the rate-app popup if its assets are ready; otherwise their download goes on.
	 * @return whether the popup is shown
	 */
	public boolean showRateApp() {
		if (!fiveStarView.arePopupAssetsReady())
			return false;
		fiveStarView.displayPopup();
		return true;
	}

	public String getAppOrientationAtRuntime() {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? "landscape" : "portrait";
	}

	public void onRateAppDisplayed() {
		EventManager.logEvent("rate_app_displayed", null);
	}

	public void onRateAppClicked(float rating) {
		EventManager.logEvent("rate_app_clicked", String.valueOf(rating));
	}

	public void onRateAppClosed(String status) {
		fiveStarView.exit(status);
		EventManager.logEvent("rate_app_closed", status);
	}

	public String getFiveStarTitle() {
		return adPreferences.getString(AdConfig.getCommonParamKey("rate_app_title"));
	}

	public String getFiveStarMessage() {
		return adPreferences.getString(AdConfig.getCommonParamKey("rate_app_message"));
	}

	public String getFiveStarButtonText() {
		return adPreferences.getString(AdConfig.getCommonParamKey("rate_app_button_text"));
	}

	/**
	 * Gets an ad for the request from the selected supplier, on the main thread.
	 */
	public void getAdFromSupplier(final AdWrapper adWrapper) {
		// Posting returns before selection starts, even on the main thread, so the retry from
		// onAdLoadFailed does not recurse on the caller's stack.
		handler.post(new Runnable() {
			@Override
			public void run() {
				fetchFromNextSupplier(adWrapper);
			}
		});
	}

	private void fetchFromNextSupplier(AdWrapper adWrapper) {
		// A wrapper without a supplier has never been through selection; only then may a Timer
		// start.
		boolean newRequest = adWrapper.getAdSupplier() == null;
		BaseAdSupplier supplier = selector.getAdSupplier(adWrapper);
		// Null means the selector has nothing left for this request: it is marked exhausted,
		// resetMaps is called, and the generic failure reason is used only when no supplier set a
		// specific one.
		if (supplier == null) {
			adWrapper.setAllAdnetworksTried(true);
			networkValidator.resetMaps(adWrapper);
			if (adWrapper.getFailureReason() == null)
				adWrapper.setFailureReason(ShowAdErrorType.AD_SUPPLIER_FETCH_FAILED.toString());
			if (AdConfig.DEBUG)
				Log.d(TAG, "no ad for " + adWrapper.getLocationCategory() + ": " + adWrapper.getFailureReason());
			EventManager.logAdEvent("request_failed", adWrapper, adWrapper.getFailureReason());
			return;
		}
		adWrapper.setAdSupplier(supplier);
		// A supplier the validator rules out joins the failed list, and selection repeats at once
		// on this thread without posting.
		if (networkValidator.shouldGetNextAdSupplier(adWrapper)) {
			adWrapper.addToFailedSuppliers(supplier, adPreferences);
			fetchFromNextSupplier(adWrapper);
			return;
		}
		// checkAdValidity must leave exactly NO_ERROR as the failure reason for the fetch to go
		// ahead; any other value, null included, goes to onAdLoadFailed.
		supplier.checkAdValidity(supplier.getAdNetworkType(), adWrapper, adPreferences);
		if (!ShowAdErrorType.NO_ERROR.toString().equals(adWrapper.getFailureReason())) {
			onAdLoadFailed(adWrapper);
			return;
		}
		// Only fresh, non-forced interstitial requests get a Timer; a retry after failure already
		// has a supplier, so it starts no second Timer.
		if (newRequest && adWrapper.isInterstitialAd() && !adWrapper.isForcedAd())
			new Timer(adWrapper, this, adPreferences, networkSupplier, activity).start();
		// The supplier answers later through onAdLoadSuccessful or onAdLoadFailed.
		supplier.fetchAd(adWrapper);
	}

	@Override
	public void onAdLoadFailed(AdWrapper adWrapper) {
		// Limits and retry counts are updated first, so the skip check below sees this failure.
		networkValidator.updateAdLimitExceed(adWrapper);
		networkValidator.updateAdFetchRetry(adWrapper);
		logAdFetchFailed(adWrapper.getFailureReason(), adWrapper);
		if (networkValidator.shouldGetNextAdSupplier(adWrapper))
			adWrapper.addToFailedSuppliers(adWrapper.getAdSupplier(), adPreferences);
		// Re-enters the posted selection loop with the same wrapper, keeping its supplier and
		// failure reason.
		getAdFromSupplier(adWrapper);
	}

	@Override
	public void onAdLoadSuccessful(AdWrapper adWrapper, BaseSupplierDelegate.CachingMode cachingMode) {
		// Marked received before the game's listener runs.
		adWrapper.setAdAlreadyReceived(true);
		logAdFetchSuccessfull(ShowAdErrorType.NO_ERROR.toString(), adWrapper, cachingMode);
		// Null and "xpromo" units fall through to the interstitial callback.
		if (adWrapper.isBannerAd())
			raldaLorListener.onBannerAdDisplay();
		else if (adWrapper.isSquareAd())
			raldaLorListener.onSquareAdDisplay();
		else
			raldaLorListener.onInterstitialAdDisplay();
	}

	@Override
	public void onAdClicked(AdWrapper adWrapper) {
		EventManager.logAdEvent("click", adWrapper, null);
		if (adWrapper.isBannerAd())
			raldaLorListener.onBannerAdClick();
		else if (adWrapper.isSquareAd())
			raldaLorListener.onSquareAdClick();
		else
			raldaLorListener.onInterstitalAdClick();
	}

	@Override
	public void onAdClosed(AdWrapper adWrapper, String reason) {
		EventManager.logAdEvent("close", adWrapper, reason);
		// The supplier is told before the game's listener; the wrapper must carry a supplier by
		// now.
		adWrapper.getAdSupplier().onAdClosed(adWrapper);
		if (adWrapper.isBannerAd())
			raldaLorListener.onBannerAdDismiss();
		else if (adWrapper.isSquareAd())
			raldaLorListener.onSquareAdDismiss();
		else
			raldaLorListener.onInterstitialAdDismiss();
	}

	@Override
	public void updateEligibility(AdNetworkType adNetworkType, boolean eligible) {
		// Stored as "true" or "false"; once written, checkForEligibility returns false for that
		// network.
		adPreferences.setBoolean(AdConfig.getEligibilityKey(adNetworkType.getSupplierName()), eligible);
	}

	@Override
	public AdWrapper fetchSuccessfullExpiryValidation(AdRequestQueue adRequestQueue, BaseSupplierDelegate.CachingMode cachingMode) {
		return adRequestQueue.fetchSuccessfullExpiryValidation(cachingMode);
	}

	@Override
	public AdWrapper fetchFailedExpiryValidation(AdRequestQueue adRequestQueue) {
		return adRequestQueue.fetchFailedExpiryValidation();
	}

	/**
	 * Starts caching the next ad for the location in each of its suppliers that caches there.
	 */
	@Override
	public void preloadAd(String location) {
		// This wrapper only reads the location's ad unit; building it still uses up a request id.
		boolean isInterstitialAd = new AdWrapper(location, adPreferences).isInterstitialAd();
		// A location missing from "location_list" gets no suppliers, so nothing preloads.
		for (BaseAdSupplier supplier : networkSupplier.getAdSupplierListForLocation(location).values()) {
			if (supplier.isCachingEnabled(location))
				supplier.preload(location, isInterstitialAd);
		}
	}

	@Override
	public void setAdDismissedUnexpectedly(int count) {
		EventManager.logExceptionWithComments("ad_dismissed_unexpectedly", count);
	}

	@Override
	public BannerView getBannerView() {
		return bannerView;
	}

	@Override
	public BannerView getSquareView() {
		return squareView;
	}

	@Override
	public void logNetworkRequested(AdWrapper adWrapper) {
		EventManager.logAdEvent("request", adWrapper, null);
	}

	@Override
	public void logAdFetchFailed(String error, AdWrapper adWrapper) {
		EventManager.logAdEvent("failure", adWrapper, error);
	}

	@Override
	public void logAdFetchSuccessfull(String error, AdWrapper adWrapper, BaseSupplierDelegate.CachingMode cachingMode) {
		EventManager.logAdEvent("success", adWrapper, error);
	}

	@Override
	public void onAdRequestExpired(String error, AdWrapper adWrapper) {
		// The listener form always logs the expiry event.
		onAdRequestExpired(error, adWrapper, true);
	}

	/**
	 * Marks the request expired, so that a late answer is not shown.
	 */
	public void onAdRequestExpired(String error, AdWrapper adWrapper, boolean logEvent) {
		// Set whether or not the event is logged.
		adWrapper.setIsExpired(true);
		if (logEvent)
			EventManager.logAdEvent("expired", adWrapper, error);
	}

	public void onStart() {
		for (BaseAdSupplier supplier : networkSupplier.getAdSupplierList().values()) {
			supplier.onStart();
		}
	}

	public void onResume() {
		for (BaseAdSupplier supplier : networkSupplier.getAdSupplierList().values()) {
			supplier.onResume();
		}
	}

	public void onPause() {
		for (BaseAdSupplier supplier : networkSupplier.getAdSupplierList().values()) {
			supplier.onPause();
		}
	}

	public void onStop() {
		for (BaseAdSupplier supplier : networkSupplier.getAdSupplierList().values()) {
			supplier.onStop();
		}
	}

	/**
	 * @return true if a supplier handled the back press
	 */
	public boolean onBackPressed() {
		boolean handled = false;
		for (BaseAdSupplier supplier : networkSupplier.getAdSupplierList().values()) {
			// The |= keeps asking every supplier even after one has handled the press, so none
			// misses it.
			handled |= supplier.onBackPressed();
		}
		return handled;
	}
}
