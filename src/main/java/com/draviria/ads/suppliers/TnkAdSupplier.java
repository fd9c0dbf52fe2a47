/*
 * Adapts the TnkSession library to the BaseAdSupplier lifecycle used by the ad aggregator.
 * onCreate starts the session with a publisher id read from preferences, prepares the featured ad
 * and builds the CustomTnkDelegate that later receives the library's callbacks. Both loadAd and
 * displayAd end in TnkSession.showCpcFeaturedAd, so nothing is ever cached or preloaded here.
 * requestIntegrationStatus asks the library for the publish state and reports the outcome to the
 * listener. Most lifecycle, caching and banner hooks are empty.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;
import android.content.Context;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdNetworkType;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.IAdSupplierListener;
import com.tnkfactory.ad.ServiceCallback;
import com.tnkfactory.ad.TnkSession;

public class TnkAdSupplier extends BaseAdSupplier {

    private String publisherId;

    public TnkAdSupplier(Activity activity, IAdSupplierListener adSupplierListener, AdPreferences prefs,
            AdNetworkType adNetworkType) {

        super(activity, adSupplierListener, prefs, adNetworkType);
    }

    @Override
    protected CustomTnkDelegate getDelegate() {
        return (CustomTnkDelegate) supplierDelegate;
    }

    @Override
    protected void onCreate() {

        TnkSession.enableLogging(true);
        // The preference key is derived from the network's supplier name, so the publisher id
        // depends on adNetworkType being set by the base constructor before onCreate runs.
        this.publisherId = prefs.getString(AdConfig.getAppIdentifierKey(adNetworkType.getSupplierName()));

        TnkSession.initInstance(activity, publisherId);
        TnkSession.applicationStarted(activity);

        // The session is initialised and marked started before this call, because the featured ad
        // is prepared against that session.
        TnkSession.prepareCpcFeaturedAd(activity, "Today's Apps");

        // The delegate is built last, after the session exists; until onCreate runs, getDelegate
        // casts a null field and returns null.
        supplierDelegate = new CustomTnkDelegate(this, activity, adSupplierListener, prefs, handler);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onAdClosed(AdWrapper ad) {

    }

    @Override
    public void requestIntegrationStatus() {
        TnkSession.queryPublishState(activity, false, new ServiceCallback() {
            @Override
            public void onReturn(Context context, Object params) {
                // The callback's params are cast straight to Integer. States 0, 1 and 2 count as
                // integrated and mark the network eligible. Any other state only logs a failure
                // call and leaves eligibility untouched.
                int state = ((Integer) params).intValue();
                switch (state) {
                case 0:
                case 1:
                case 2:
                    onAdNetworkCall("requestIntegrationStatusSuccess");
                    adSupplierListener.updateEligibility(adNetworkType, true);
                    break;
                default:
                    onAdNetworkCall("requestIntegrationStatusFailure");
                }
            }
        });
    }

    @Override
    public boolean isAdCached(String location) {
        // Always false, together with canPreload returning false and the empty sendCacheRequest,
        // so every display goes straight to the network.
        return false;
    }

    @Override
    public void closeBannerAd() {

    }

    @Override
    public void closeSquareAd() {

    }

    @Override
    public void refreshAd(AdWrapper ad) {

    }

    @Override
    protected void loadAd(AdWrapper adToLoad) {
        if (AdConfig.DEBUG)
            System.out.println("jordan: from loadAd");
        loadInterstitial();
    }

    private void loadInterstitial() {

        // Posting to handler runs the show call on that handler's thread, whereas displayAd calls
        // the same method directly on the caller's thread.
        this.handler.post(new Runnable() {
            public void run() {
                if (AdConfig.DEBUG)
                    System.out.println("jordan: from loadInterstitial");
                TnkSession.showCpcFeaturedAd(activity, getDelegate());
                onAdNetworkCall("loadInterstitial");
            }
        });

    }

    @Override
    protected boolean canPreload(boolean isLevelRelated) {
        return false;
    }

    @Override
    protected void sendCacheRequest(String placement, boolean isInterstitialAd) {

    }

    @Override
    protected void displayAd(String location, BaseSupplierDelegate.CachingMode cachingMode) {
        if (AdConfig.DEBUG)
            System.out.println("jordan: from displayAd");
        TnkSession.showCpcFeaturedAd(activity, getDelegate());
        onAdNetworkCall("displayAd");
    }

    @Override
    public void setIsCaching(boolean isCaching) {

    }

    @Override
    public boolean isNativeAdNetwork() {
        return false;
    }

}
