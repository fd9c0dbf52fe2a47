/*
 * Serves the app's own cross-promotion campaigns as banner, square, interstitial or xpromo ads.
 * loadAd() works in a background download. It takes the stored campaign list, or fetches and
 * stores it once stale, then picks the first campaign whose package is not installed. It loads
 * that campaign's image from the asset folder or the server and posts show() to the main thread.
 * show() matches the result to a queued request, fills the content view for that request's kind
 * and displays it. show() and adFetchFailed() both release the fetch lock.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.draviria.ads.AdAsyncDownload;
import com.draviria.ads.AdConfig;
import com.draviria.ads.AdNetworkType;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdValidator;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.Aggregator;
import com.draviria.ads.AssetsAsyncDownloader;
import com.draviria.ads.BannerContentView;
import com.draviria.ads.ContentView;
import com.draviria.ads.DownloadHelper;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.InterstitialContentView;
import com.draviria.ads.InterstitialView;
import com.draviria.ads.ShowAdErrorType;
import com.draviria.ads.SquareContentView;
import com.draviria.ads.Utility;
import com.draviria.ads.XpromoContentView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raldalor's own house ads. Campaigns come from the server and are kept in the preferences;
 * a campaign's title, message and image show in the content view of the ad's kind.
 */
public class RaldalorAdSupplier extends BaseAdSupplier {
	private static final String PLATFORM = "android";

	private DownloadHelper downloadHelper;
	/**
	 * One overlay shared by interstitial and xpromo content. onBackPressed() and onAdClosed() act
	 * on whatever it shows.
	 */
	InterstitialView interstitialView;
	BannerContentView bannerContent;
	SquareContentView squareContent;
	InterstitialContentView interstitialContent;
	XpromoContentView xpromoContent;

	public RaldalorAdSupplier(Activity activity, IAdSupplierListener adSupplierListener,
			AdPreferences adPreferences, AdNetworkType adNetworkType) {
		super(activity, adSupplierListener, adPreferences, adNetworkType);
	}

	@Override
	protected BaseSupplierDelegate getDelegate() {
		return supplierDelegate;
	}

	@Override
	protected void onCreate() {
		// This supplier never caches. The delegate always reports CACHE_DISABLED and ignores
		// setCachingStatus(), so every result is handled as an answer to a request.
		supplierDelegate = new BaseSupplierDelegate() {
			private AdWrapper adWrapper;

			public void setAdWrapper(AdWrapper adWrapper) {
				this.adWrapper = adWrapper;
			}

			public AdWrapper getAdWrapper() {
				return adWrapper;
			}

			public CachingMode getCachingStatus() {
				return CachingMode.CACHE_DISABLED;
			}

			public void setCachingStatus(CachingMode cachingMode) {
			}
		};
		downloadHelper = new DownloadHelper(handler);
		interstitialView = new InterstitialView(activity, adSupplierListener);
		bannerContent = new BannerContentView(activity, adSupplierListener.getBannerView(), handler);
		squareContent = new SquareContentView(activity, adSupplierListener.getSquareView(), handler);
		interstitialContent = new InterstitialContentView(activity, interstitialView, handler);
		for (ContentView view : new ContentView[]{bannerContent, squareContent, interstitialContent}) {
			view.setInstallButtonClickListener();
		}
		// The cast requires the listener to be an Aggregator; any other listener makes onCreate(),
		// and so the constructor, throw ClassCastException.
		xpromoContent = new XpromoContentView(activity, (Aggregator) adSupplierListener);
	}

	protected String getCampaignsKey() {
		return "raldalor_campaigns";
	}

	protected String getRefreshTimeKey(String platform) {
		return "raldalor_refresh_time_" + platform;
	}

	protected String getAdCountKey(String platform) {
		return "raldalor_ad_count_" + platform;
	}

	/** seconds for which stored campaigns stay fresh */
	protected long getRefreshPeriod() {
		// Stored campaigns older than 3600 seconds are fetched again. Subclasses may override the
		// period and the keys.
		return 3600L;
	}

	/**
	 * The stored campaigns while they are younger than getRefreshPeriod(), else null.
	 */
	private String getFreshCampaigns() {
		String stored = prefs.getString(getCampaignsKey());
		String refreshTime = prefs.getString(getRefreshTimeKey(PLATFORM));
		// Times are epoch seconds. Example: stored at 1000 with period 3600; at 4600 the check
		// 4600 >= 4600 keeps the campaigns fresh, and at 4601 they are stale. A non-numeric stored
		// time throws NumberFormatException.
		return stored != null && refreshTime != null
				&& Long.parseLong(refreshTime) + getRefreshPeriod() >= System.currentTimeMillis() / 1000 ? stored : null;
	}

	/**
	 * The stored campaigns, fetched again from the server when there are none or they are stale.
	 */
	private JSONArray getCampaigns() throws Exception {
		String stored = getFreshCampaigns();
		// Taken before the download, so the stored refresh time marks when the fetch began.
		long now = System.currentTimeMillis() / 1000;
		if (stored != null)
			return new JSONObject(stored).getJSONArray("campaigns");
		String fetched = DownloadHelper.readFromUrl(AdConfig.CAMPAIGNS_URL + adNetworkType.getSupplierName() + ".json",
				prefs.getString("game_tag"));
		// Parsed before anything is stored, so a malformed response throws and leaves the old
		// campaigns, time and count untouched.
		JSONArray campaigns = new JSONObject(fetched).getJSONArray("campaigns");
		prefs.setString(getCampaignsKey(), fetched);
		prefs.setString(getRefreshTimeKey(PLATFORM), String.valueOf(now));
		prefs.setString(getAdCountKey(PLATFORM), String.valueOf(campaigns.length()));
		return campaigns;
	}

	/**
	 * The first campaign whose app is not installed, or null.
	 */
	private JSONObject pickCampaign(JSONArray campaigns) throws JSONException {
		for (int i = 0; i < campaigns.length(); i++) {
			JSONObject campaign = campaigns.getJSONObject(i);
			try {
				// getPackageInfo throws NameNotFoundException for an absent package, which marks
				// the campaign as worth showing. Example: with A installed and B and C not, B is
				// returned.
				activity.getPackageManager().getPackageInfo(campaign.getString("package_name"), 0);
			} catch (PackageManager.NameNotFoundException notInstalled) {
				return campaign;
			}
		}
		return null;
	}

	@Override
	public AdWrapper checkAdValidity(AdNetworkType adNetworkType, AdWrapper adWrapper, AdPreferences adPreferences) {
		adWrapper.setFailureReason(ShowAdErrorType.NO_ERROR.toString());
		String stored = getFreshCampaigns();
		try {
			// Only fresh stored campaigns are checked. With none stored, or with stale ones, the
			// request stays valid and loadAd() fetches. If every app is installed, the
			// all-installed error is set; unparsable stored JSON sets fetch-failed.
			if (stored != null && pickCampaign(new JSONObject(stored).getJSONArray("campaigns")) == null)
				adWrapper.setFailureReason(AdValidator.getAllAdInstalledError(adNetworkType));
		} catch (JSONException e) {
			adWrapper.setFailureReason(AdValidator.getFetchFailed(adNetworkType));
		}
		return adWrapper;
	}

	@Override
	protected void loadAd(final AdWrapper adWrapper) {
		downloadHelper.asyncDownload(new AdAsyncDownload() {
			// Stays null unless no campaign is left, in which case adFetchFailed() substitutes the
			// generic fetch-failed reason.
			private String failureReason;

			@Override
			public void request() throws Exception {
				final JSONObject campaign = pickCampaign(getCampaigns());
				if (campaign == null) {
					failureReason = AdValidator.getAllAdInstalledError(adNetworkType);
					// Ends the request as failed, carrying the reason set just above to
					// onFailure().
					throw new IllegalStateException(failureReason);
				}
				String image = campaign.getString("image");
				String localName = AssetsAsyncDownloader.getLocalFileName(image);
				final Bitmap bitmap = Utility.fileExists(localName) ? Utility.getBitMapFromFile(localName)
						: downloadHelper.getBitmapFromUrl(AdConfig.ASSETS_URL + image, localName, 3);
				// Views are touched only on the main thread, so display is posted to the
				// supplier's handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						show(campaign, bitmap);
					}
				});
			}

			@Override
			public void onFailure() {
				adFetchFailed(failureReason);
			}
		});
		onAdNetworkCall("loadAd");
	}

	private void show(JSONObject campaign, Bitmap bitmap) {
		try {
			// the newest queued request, which fetchSuccessfullExpiryValidation returns
			AdWrapper adWrapper = getAdRequestQueue().peekLast();
			String message = campaign.optString("message");
			String storeUrl = campaign.getString("store_url");
			// The view follows the newest queued request. Banner and square get their own views,
			// and interstitials get interstitialContent. Xpromo requests, or an empty queue, get
			// null, which leads to showXpromo() below.
			ContentView content = adWrapper == null ? null : adWrapper.isBannerAd() ? bannerContent
					: adWrapper.isSquareAd() ? squareContent : adWrapper.isXpromoUnitAd() ? null : interstitialContent;
			// A missing image, or a content view that is not ready, fails the fetch before the
			// listener is asked which request to serve.
			if (bitmap == null || (content != null && !content.isReady())) {
				adFetchFailed(null);
				return;
			}
			// A null or expired result shows nothing, yet the lock is still released below.
			adWrapper = adSupplierListener.fetchSuccessfullExpiryValidation(getAdRequestQueue(), getDelegate().getCachingStatus());
			if (adWrapper != null && !adWrapper.isExpired()) {
				// The id, campaign id and title are stored on the wrapper so saveClickOnServer()
				// can send them and the content can show the title.
				adWrapper.setId(campaign.getInt("id"));
				adWrapper.setCampaignId(campaign.getInt("campaign_id"));
				adWrapper.setTitle(campaign.getString("title"));
				if (content != null)
					content.populateContentView(adWrapper.getAdTitle(), message, bitmap);
				if (adWrapper.isBannerAd())
					adSupplierListener.getBannerView().show(content, adWrapper, storeUrl);
				else if (adWrapper.isSquareAd())
					adSupplierListener.getSquareView().show(content, adWrapper, storeUrl);
				else if (content != null)
					interstitialView.show(content, adWrapper, storeUrl);
				else
					showXpromo(adWrapper, bitmap, storeUrl);
				adWrapper.setViewType(true);
				adSupplierListener.onAdLoadSuccessful(adWrapper, getDelegate().getCachingStatus());
			}
			// Released on every path that reaches here, including when no live request was served,
			// so the next fetchAd() can load.
			releaseAdFetchLock(true);
		} catch (JSONException e) {
			adFetchFailed(null);
		}
	}

	private void showXpromo(final AdWrapper adWrapper, Bitmap bitmap, String storeUrl) {
		adWrapper.setBitmap(bitmap);
		xpromoContent.initContentView(new LinearLayout.LayoutParams(Utility.deviceWidth(activity), Utility.deviceHeight(activity)));
		xpromoContent.populateContentView(adWrapper);
		xpromoContent.setupCloseButtonTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts on ACTION_UP only. Returning true takes the whole gesture, so the view
				// keeps receiving it through to the up event.
				if (event.getAction() == MotionEvent.ACTION_UP)
					adSupplierListener.onAdClosed(adWrapper, "user_closed");
				return true;
			}
		});
		xpromoContent.setupImgTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// A tap saves the click first. The spinner blocks further taps until
					// saveClickOnServer() calls afterClickHandling(), which opens the store.
					saveClickOnServer(adWrapper);
					interstitialView.playAnimationTillResponse();
				}
				return true;
			}
		});
		interstitialView.show(xpromoContent, adWrapper, storeUrl);
		String interval = prefs.getString("xpromo_display_interval");
		// xpromo_display_interval, when set, replaces the 10000 given to the progress loader; a
		// non-numeric value throws NumberFormatException.
		xpromoContent.startProgressLoader(interval == null ? 10000 : Long.parseLong(interval));
	}

	private void adFetchFailed(String failureReason) {
		// The listener picks the queued request the failure belongs to. An absent or expired one
		// gets no callback, but the lock is released either way.
		AdWrapper tAdWrapper = adSupplierListener.fetchFailedExpiryValidation(getAdRequestQueue());
		if (tAdWrapper != null && !tAdWrapper.isExpired()) {
			tAdWrapper.setFailureReason(failureReason != null ? failureReason : AdValidator.getFetchFailed(adNetworkType));
			adSupplierListener.onAdLoadFailed(tAdWrapper);
		}
		releaseAdFetchLock(false);
	}

	@Override
	public boolean isSaveClickEnabled() {
		return true;
	}

	/**
	 * Saves the click on the server, then lets the ad's view open the store link.
	 */
	@Override
	public void saveClickOnServer(final AdWrapper adWrapper) {
		final String url = AdConfig.SAVE_CLICK_URL + "network=" + adNetworkType.getSupplierName()
				+ "&location=" + adWrapper.getLocationCategory() + "&id=" + adWrapper.getId()
				+ "&campaign_id=" + adWrapper.getCampaignId();
		// Interstitial and xpromo clicks both go to interstitialView, which holds the store link
		// from its show().
		final Runnable afterClick = new Runnable() {
			@Override
			public void run() {
				if (adWrapper.isBannerAd())
					adSupplierListener.getBannerView().afterClickHandling();
				else if (adWrapper.isSquareAd())
					adSupplierListener.getSquareView().afterClickHandling();
				else
					interstitialView.afterClickHandling();
			}
		};
		downloadHelper.asyncDownload(new AdAsyncDownload() {
			@Override
			public void request() throws Exception {
				DownloadHelper.readFromUrl(url, prefs.getString("game_tag"));
				// The store opens only after the save request returns, posted back to the main
				// thread.
				handler.post(afterClick);
			}

			@Override
			public void onFailure() {
				// A failed save still completes the click, so the store opens anyway.
				afterClick.run();
			}
		});
		onAdNetworkCall("saveClickOnServer");
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
		xpromoContent.onResume();
	}

	@Override
	public void onPause() {
		xpromoContent.onPause();
	}

	@Override
	public boolean onBackPressed() {
		// Back is taken only while the overlay shows an ad, which is then closed as user_closed.
		// Banners and squares never take it.
		AdWrapper shown = interstitialView.getActiveAdWrapper();
		if (shown == null)
			return false;
		adSupplierListener.onAdClosed(shown, "user_closed");
		return true;
	}

	@Override
	public void onAdClosed(AdWrapper adWrapper) {
		if (adWrapper.isBannerAd())
			closeBannerAd();
		else if (adWrapper.isSquareAd())
			closeSquareAd();
		else {
			xpromoContent.killProgressThread();
			interstitialView.close();
		}
	}

	@Override
	public void requestIntegrationStatus() {
		if (prefs == null || !prefs.checkForEligibility(adNetworkType.getSupplierName()))
			return;
		adSupplierListener.updateEligibility(adNetworkType, true);
	}

	@Override
	public boolean isAdCached(String location) {
		// Nothing is cached, so fetchAd() always queues and loads, and the preload methods below
		// do nothing.
		return false;
	}

	@Override
	public void closeBannerAd() {
		adSupplierListener.getBannerView().resetContainer(null, false);
	}

	@Override
	public void closeSquareAd() {
		adSupplierListener.getSquareView().resetContainer(null, false);
	}

	@Override
	public void refreshAd(AdWrapper adWrapper) {
		// Reloads through loadAd() directly, without queueing the wrapper or taking the fetch
		// lock.
		loadAd(adWrapper);
	}

	@Override
	protected boolean canPreload(boolean forBannerAd) {
		return false;
	}

	@Override
	protected void sendCacheRequest(String placement, boolean isInterstitialAd) {
	}

	@Override
	protected void displayAd(String location, BaseSupplierDelegate.CachingMode cachingMode) {
	}

	@Override
	public void setIsCaching(boolean isCaching) {
	}

	@Override
	public boolean isNativeAdNetwork() {
		return true;
	}
}
