/*
 * Callbacks for the display, click and dismiss of square, interstitial and banner ads.
 */
package com.draviria.ads;

public interface RaldaLorListener {

    void onSquareAdDisplay();
    void onSquareAdClick();
    void onSquareAdDismiss();


    void onInterstitialAdDisplay();
    void onInterstitalAdClick();
    void onInterstitialAdDismiss();

    void onBannerAdDisplay();
    void onBannerAdClick();
    void onBannerAdDismiss();

}
