/*
 * Drives the Aggregator through each ad network's supplier and checks what its listener records in
 * listener.events. Each test sets a placement's priority list, requests an ad, then plays the
 * network's own callbacks by calling the supplier's delegate directly and compares the events.
 * Failover is tested by making the first network fail and asserting that the next one in the list,
 * mopub, serves the ad. Logging is checked by waiting for /log_event requests on the test server
 * whose query contains the expected text.
 */
package com.draviria.ads.suppliers;

import static org.junit.Assert.*;

import android.app.Activity;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdTestSupport;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.Aggregator;
import com.draviria.ads.AppAdSupplier;
import com.mopub.mobileads.MoPubView;

import java.util.Arrays;

import jp.co.imobile.android.AdRequestResult;
import jp.co.imobile.android.AdRequestResultType;
import jp.co.imobile.android.AdView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import v2.com.playhaven.requests.content.PHContentRequest;

@RunWith(RobolectricTestRunner.class)
public class NetworksTest extends AdTestSupport {

    @Test
    public void imobileBannerIsShownAndItsClickResultIsAClick() {
        // The "home" placement is a banner served only by imobile, so the first child of the
        // banner view must be imobile's AdView.
        AdPreferences prefs = configure(activity, "priority", new String[]{"imobile"}, "home:banner");
        network(prefs, "imobile", "7", 1, 1);
        Aggregator aggregator = new Aggregator(activity, listener);
        AdWrapper wrapper = request(aggregator, prefs, "home");
        AdView adView = (AdView) aggregator.getBannerView().getChildAt(0);
        assertNotNull(adView);
        assertEquals(Arrays.asList("banner_display"), listener.events);

        ((ImobileAdSupplier) wrapper.getAdSupplier()).getDelegate()
                .onCompleted(new AdRequestResult(AdRequestResultType.SUCCEED_CLICK), adView);
        // A SUCCEED_CLICK result passed to the supplier's delegate counts as a banner click, so
        // after idle() the list grows from one entry to two.
        idle();
        assertEquals(Arrays.asList("banner_display", "banner_click"), listener.events);
    }

    @Test
    public void imobileEligibilityCheckRecordsItAndRemovesTheDummy() {
        AdPreferences prefs = configure(activity, "priority", new String[]{"imobile"}, "home:banner");
        network(prefs, "imobile", "7", 1, 1);
        Aggregator aggregator = new Aggregator(activity, listener);
        idle();
        // No request is made here. Constructing the Aggregator and idling must be enough to mark
        // imobile as not eligible, leave the banner view with no children and send no listener
        // events.
        assertFalse(prefs.checkForEligibility("imobile"));
        assertEquals(0, aggregator.getBannerView().getChildCount());
        assertTrue(listener.events.isEmpty());
    }

    @Test
    public void imobileFailureFailsOverToTheNextNetwork() {
        AdPreferences prefs = configure(activity, "priority", new String[]{"imobile", "mopub"}, "home:banner");
        network(prefs, "imobile", "7", 1, 1);
        // setAdAvailable is a static switch on AdView, so the finally block must restore it;
        // otherwise every later test in the same run would see imobile with no ad.
        AdView.setAdAvailable(false);
        try {
            Aggregator aggregator = new Aggregator(activity, listener);
            AdWrapper wrapper = request(aggregator, prefs, "home");
            // After failover the wrapper belongs to mopub, and the banner view holds exactly one
            // child, a MoPubView, so no imobile view is left behind.
            assertEquals("mopub", wrapper.getAdSupplier().getAdNetworkType().getSupplierName());
            assertEquals(1, aggregator.getBannerView().getChildCount());
            assertTrue(aggregator.getBannerView().getChildAt(0) instanceof MoPubView);
            assertEquals(Arrays.asList("banner_display"), listener.events);
        } finally {
            AdView.setAdAvailable(true);
        }
    }

    @Test
    public void tnkInterstitialShowsClosesOnClickAndFailsOver() throws Exception {
        AdPreferences prefs = configure(activity, "priority", new String[]{"tnk", "mopub"}, "level_end:interstitial");
        Aggregator aggregator = new Aggregator(activity, listener);
        AdWrapper wrapper = request(aggregator, prefs, "level_end");
        // The same delegate serves the later request on this aggregator, so its onClose is reused
        // below.
        CustomTnkDelegate tnk = ((TnkAdSupplier) wrapper.getAdSupplier()).getDelegate();
        assertEquals(Arrays.asList("interstitial_display"), listener.events);
        // onClose(0) adds only a dismiss. onClose(1) on the second showing adds a click before the
        // dismiss, which gives five events in total.
        tnk.onClose(0);
        assertEquals(Arrays.asList("interstitial_display", "interstitial_dismiss"), listener.events);
        request(aggregator, prefs, "level_end");
        tnk.onClose(1);
        assertEquals(Arrays.asList("interstitial_display", "interstitial_dismiss", "interstitial_display",
                "interstitial_click", "interstitial_dismiss"), listener.events);

        Activity second = activity();
        prefs = configure(second, "priority", new String[]{"tnk", "mopub"}, "level_end:interstitial");
        // A second activity with tnk configured by an empty value makes tnk fail, and the request
        // falls to mopub.
        network(prefs, "tnk", "", 1, 1);
        wrapper = request(new Aggregator(second, listener), prefs, "level_end");
        assertEquals("mopub", wrapper.getAdSupplier().getAdNetworkType().getSupplierName());
        // awaitRequest polls for up to 5000 ms. The failure is logged with this wrapper's request
        // id and fetch_retry=1.
        assertTrue(server.awaitRequest("/log_event", "event=failure&location=level_end&request_id="
                + wrapper.getAdRequestId() + "&network=tnk&fetch_retry=1&detail=tnk_fetch_failed", 5000));
    }

    @Test
    public void playhavenContentIsShownWithItsTitleAndEachDismissEndsAsTheDelegateSays() throws Exception {
        AdPreferences prefs = configure(activity, "priority", new String[]{"playhaven"}, "level_end:interstitial");
        Aggregator aggregator = new Aggregator(activity, listener);
        AdWrapper wrapper = request(aggregator, prefs, "level_end");
        CustomPlayHavenDelegate playhaven = ((PlayhavenAdSupplier) wrapper.getAdSupplier()).getDelegate();
        PHContentRequest shown = new PHContentRequest(activity, "level_end");
        assertEquals(Arrays.asList("interstitial_display"), listener.events);
        // The title comes from the content that PlayHaven returned for the "level_end" placement.
        assertEquals("Featured game for level_end", wrapper.getAdTitle());

        // CloseButton ends the showing with a dismiss at index 1, right after the first display.
        playhaven.onDismissedContent(shown, PHContentRequest.PHDismissType.CloseButton);
        idle();
        assertEquals("interstitial_dismiss", listener.events.get(1));

        request(aggregator, prefs, "level_end");
        // ApplicationBackgrounded also ends in a dismiss, at index 3 of four events, and it logs
        // detail=application_backgrounded.
        playhaven.onDismissedContent(shown, PHContentRequest.PHDismissType.ApplicationBackgrounded);
        idle();
        assertEquals(4, listener.events.size());
        assertEquals("interstitial_dismiss", listener.events.get(3));
        assertTrue(server.awaitRequest("/log_event", "detail=application_backgrounded", 5000));

        AdWrapper selfDismissed = request(aggregator, prefs, "level_end");
        // AdSelfDismiss adds no dismiss, so only the third display is added and the count reaches
        // 5. Instead, the wrapper is saved in prefs as "requestId,0,0,title…" and an unexpected
        // dismissal is logged.
        playhaven.onDismissedContent(shown, PHContentRequest.PHDismissType.AdSelfDismiss);
        idle();
        assertEquals(5, listener.events.size());
        assertTrue(prefs.getString("playhaven_adwrapper_info").startsWith(selfDismissed.getAdRequestId() + ",0,0,Featured game"));
        assertTrue(server.awaitRequest("/log_event", "comments=ad_dismissed_unexpectedly&count=2", 5000));

        // On resume, the saved self-dismissed wrapper is completed as a click then a dismiss,
        // events 5 and 6. A close with detail=user_clicked is logged under that wrapper's request
        // id.
        aggregator.onResume();
        idle();
        assertEquals(Arrays.asList("interstitial_click", "interstitial_dismiss"), listener.events.subList(5, 7));
        assertTrue(server.awaitRequest("/log_event", "event=close&location=level_end&request_id="
                + selfDismissed.getAdRequestId() + "&network=playhaven&fetch_retry=0&detail=user_clicked", 5000));
    }

    @Test
    public void playhavenKeepsContentReceivedWhileCachingAndShowsItOnTheNextRequest() {
        AdPreferences prefs = configure(activity, "priority", new String[]{"playhaven"}, "level_end:interstitial");
        // Caching is enabled only for this supplier at this placement, so content dismissed while
        // caching is kept rather than dropped.
        prefs.setBoolean(AdConfig.getCachingEnabledKey(AppAdSupplier.getSupplierId(prefs, "playhaven", "level_end")), true);
        Aggregator aggregator = new Aggregator(activity, listener);
        PlayhavenAdSupplier playhaven = (PlayhavenAdSupplier) request(aggregator, prefs, "level_end").getAdSupplier();
        playhaven.getDelegate().onDismissedContent(new PHContentRequest(activity, "level_end"),
                PHContentRequest.PHDismissType.CloseButton);
        idle();
        // The kept content is stored in the location map under "level_end".
        assertTrue(playhaven.getLocPHrequestMap().containsKey("level_end"));

        AdWrapper next = request(aggregator, prefs, "level_end");
        // The next request takes the kept content out of the map, and the new wrapper shows its
        // title. The events are display, dismiss, display.
        assertTrue(playhaven.getLocPHrequestMap().isEmpty());
        assertEquals("Featured game for level_end", next.getAdTitle());
        assertEquals(Arrays.asList("interstitial_display", "interstitial_dismiss", "interstitial_display"), listener.events);
    }
}
