/*
 * The configuration is built by hand rather than through AdTestSupport. The single network gets a
 * different unit id for each ad kind and order 1 at each placement. Each placement is then
 * requested in turn, with the main looper drained after each request, and the run ends after
 * waiting for the server to log the last placement's success.
 */
package com.draviria.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.raldalor.server.RaldalorServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK example: gets an interstitial, a banner and a square from MoPub and prints the listener's events.
 * Run with: mvn -q test -Dtest=AdsExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {

    @Test
    public void run() throws Exception {
        RaldalorServer server = new RaldalorServer(0, new File("stubs/server"));
        System.setProperty("raldalor.server", server.getUrl());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // configuration: one MoPub network, three placements
        AdPreferences prefs = new AdPreferences(activity);
        prefs.setString("ad_selector", "priority");
        prefs.setString("network_list", "mopub");
        prefs.setString("location_list", "level_end#home#pause");
        // Supplier id "11" together with each placement's trigger id (its own name) forms the
        // suffix of its order key, e.g. "11#home".
        prefs.setString(AdConfig.getSupplierIdKey("mopub"), "11");
        prefs.setString(AdConfig.getAppIdentifierKey("mopub"), "interstitial-unit");
        prefs.setString(AdConfig.getAppSignatureKey("mopub"), "banner-unit");
        prefs.setString(AdConfig.getAppNetworkKeyAuxKey("mopub"), "square-unit");
        prefs.setString(AdConfig.getFetchRetryKey("mopub"), "2");
        String[][] placements = {{"level_end", "interstitial"}, {"home", "banner"}, {"pause", "square"}};
        for (String[] placement : placements) {
            prefs.setString(AdConfig.getTriggerIdKey(placement[0]), placement[0]);
            prefs.setString(AdConfig.getAdUnitKey(placement[0]), placement[1]);
            // This must come after the trigger id is written two lines above, since getSupplierId
            // reads that key; swapped, the id would end in "null".
            prefs.setString(AdConfig.getAdOrderKey(AppAdSupplier.getSupplierId(prefs, "mopub", placement[0])), "1");
        }

        Aggregator aggregator = new Aggregator(activity, new RaldaLorListener() {
            public void onSquareAdDisplay() { System.out.println("listener: square ad displayed"); }
            public void onSquareAdClick() { System.out.println("listener: square ad clicked"); }
            public void onSquareAdDismiss() { System.out.println("listener: square ad dismissed"); }
            public void onInterstitialAdDisplay() { System.out.println("listener: interstitial ad displayed"); }
            public void onInterstitalAdClick() { System.out.println("listener: interstitial ad clicked"); }
            public void onInterstitialAdDismiss() { System.out.println("listener: interstitial ad dismissed"); }
            public void onBannerAdDisplay() { System.out.println("listener: banner ad displayed"); }
            public void onBannerAdClick() { System.out.println("listener: banner ad clicked"); }
            public void onBannerAdDismiss() { System.out.println("listener: banner ad dismissed"); }
        });
        // Drains whatever the Aggregator's constructor posted to the main looper before the first
        // request is made.
        shadowOf(Looper.getMainLooper()).idle();

        for (String[] placement : placements) {
            System.out.println("requesting an ad for " + placement[0] + " (" + placement[1] + ")");
            aggregator.getAdFromSupplier(new AdWrapper(placement[0], prefs));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // pause is the last placement requested. The boolean from awaitRequest is not checked, so
        // even if that event never arrives, the example still prints whatever requests did.
        server.awaitRequest("/log_event", "event=success&location=pause", 5000);
        for (String event : server.getRequests("/log_event")) {
            System.out.println("server got: " + event);
        }
        // This server was made for this run alone, not the shared one of AdTestSupport, so it is
        // stopped here.
        server.stop();
    }
}
