/*
 * Robolectric tests of MoPub-backed suppliers driven through the Aggregator. They cover
 * interstitial display, click and dismiss together with the matching server log events, serving
 * again after the activity stops and starts, banner and square placement, a failed startup
 * identifier, failover between two MoPub networks, and the failure reason once every network
 * fails. Supplier callbacks are called directly through getDelegate(), and the main looper is
 * idled so that the listener events they post are recorded.
 */
package com.draviria.ads.suppliers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdTestSupport;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.Aggregator;
import com.mopub.mobileads.MoPubView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MopubAggregatorTest extends AdTestSupport {

    @Test
    public void interstitialIsShownThenClickedOrDismissedAndEventsReachTheServer() throws Exception {
        AdPreferences prefs = configure(activity, "priority", new String[]{"mopub"}, "level_end:interstitial");
        Aggregator aggregator = new Aggregator(activity, listener);

        // The request loads and shows the interstitial at once, so the supplier's interstitial is
        // no longer ready.
        AdWrapper wrapper = request(aggregator, prefs, "level_end");
        MopubAdSupplier mopub = (MopubAdSupplier) wrapper.getAdSupplier();
        assertEquals(Arrays.asList("interstitial_display"), listener.events);
        assertFalse("the loaded ad was shown", mopub.mInterstitial.isReady());

        // A click alone yields both a click and a dismiss event.
        mopub.getDelegate().onInterstitialClicked(mopub.mInterstitial);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("interstitial_display", "interstitial_click", "interstitial_dismiss"), listener.events);

        // A second request adds a display (four events), and its dismiss makes the fifth.
        request(aggregator, prefs, "level_end");
        mopub.getDelegate().onInterstitialDismissed(mopub.mInterstitial);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("interstitial_dismiss", listener.events.get(listener.events.size() - 1));
        assertEquals(5, listener.events.size());

        // All four log events are checked against the first wrapper's request id, so the click and
        // close logged after the first display belong to that request.
        String id = "request_id=" + wrapper.getAdRequestId() + "&";
        for (String event : new String[]{"request", "success", "click", "close"}) {
            assertTrue(event, server.awaitRequest("/log_event", "event=" + event + "&location=level_end&" + id, 5000));
        }
    }

    @Test
    public void interstitialIsServedAgainAfterTheActivityStopsAndStarts() {
        AdPreferences prefs = configure(activity, "priority", new String[]{"mopub"}, "level_end:interstitial");
        Aggregator aggregator = new Aggregator(activity, listener);
        request(aggregator, prefs, "level_end");
        // Stopping and starting the aggregator must not stop the next interstitial from loading
        // and displaying.
        aggregator.onStop();
        aggregator.onStart();
        request(aggregator, prefs, "level_end");
        assertEquals(Arrays.asList("interstitial_display", "interstitial_display"), listener.events);
    }

    @Test
    public void bannerAndSquareAreAddedToTheirViews() {
        AdPreferences prefs = configure(activity, "priority", new String[]{"mopub"}, "home:banner", "pause:square");
        Aggregator aggregator = new Aggregator(activity, listener);

        request(aggregator, prefs, "home");
        // Banner and square each get a MoPubView as the first child of their own container.
        assertTrue(aggregator.getBannerView().getChildAt(0) instanceof MoPubView);
        request(aggregator, prefs, "pause");
        assertTrue(aggregator.getSquareView().getChildAt(0) instanceof MoPubView);
        assertEquals(Arrays.asList("banner_display", "square_display"), listener.events);
    }

    @Test
    public void failedStartupCheckAndShownBannerDoNotAnswerLaterRequests() {
        AdPreferences prefs = configure(activity, "priority", new String[]{"mopub", "mopub_b"}, "home:banner", "level_end:interstitial");
        // An empty app identifier for mopub still lets mopub serve the banner, while the
        // interstitial request goes to mopub_b.
        prefs.setString(AdConfig.getAppIdentifierKey("mopub"), "");
        Aggregator aggregator = new Aggregator(activity, listener);
        AdWrapper banner = request(aggregator, prefs, "home");
        AdWrapper interstitial = request(aggregator, prefs, "level_end");
        assertEquals("mopub", banner.getAdSupplier().getAdNetworkType().getSupplierName());
        assertEquals("mopub_b", interstitial.getAdSupplier().getAdNetworkType().getSupplierName());
        assertEquals(Arrays.asList("banner_display", "interstitial_display"), listener.events);
    }

    @Test
    public void failingNetworkFailsOverAndAllFailingEndsWithTheReason() throws Exception {
        AdPreferences prefs = configure(activity, "priority", new String[]{"mopub", "mopub_b"}, "level_end:interstitial");
        // With mopub made to fail, mopub_b serves and the failed list holds exactly the one failed
        // network.
        network(prefs, "mopub", "", 1, 1);
        Aggregator aggregator = new Aggregator(activity, listener);

        AdWrapper wrapper = request(aggregator, prefs, "level_end");
        assertEquals("mopub_b", wrapper.getAdSupplier().getAdNetworkType().getSupplierName());
        assertEquals(1, wrapper.getFailedNetworkList().size());
        assertEquals(Arrays.asList("interstitial_display"), listener.events);
        assertTrue(server.awaitRequest("/log_event", "event=failure&location=level_end&request_id="
                + wrapper.getAdRequestId() + "&network=mopub&", 5000));

        Activity second = activity();
        prefs = configure(second, "priority", new String[]{"mopub", "mopub_b"}, "level_end:interstitial");
        network(prefs, "mopub", "", 1, 1);
        // A new activity and a new listener keep the first half's events apart, and now both
        // networks fail.
        network(prefs, "mopub_b", "", 2, 1);
        RecordingListener secondListener = new RecordingListener();
        wrapper = request(new Aggregator(second, secondListener), prefs, "level_end");
        assertTrue(wrapper.isAllAdnetworksTried());
        // The wrapper keeps the reason of the last failing network, and no event reaches the
        // listener.
        assertEquals("mopub_b_fetch_failed, MoPub error code: MISSING_AD_UNIT_ID", wrapper.getFailureReason());
        assertTrue(secondListener.events.isEmpty());
    }
}
