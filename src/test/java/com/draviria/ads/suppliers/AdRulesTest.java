/*
 * Robolectric tests of how the Aggregator chooses a network for a location under the "percentage",
 * "priority" and "priority_algo" rules, and how it handles retries, limits, expiry, a timer
 * fallback, caching and an eligibility check. Each test builds preferences with configure, adjusts
 * per-network keys through set, runs requests, and checks three things: the name of the network
 * that served, the listener's event list, and the /log_event requests the test server received.
 * The set helper must run after configure, because it resolves each supplier id from the
 * preferences that configure has filled.
 */
package com.draviria.ads.suppliers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdNetworkSupplier;
import com.draviria.ads.AdNetworkValidator;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdTestSupport;
import com.draviria.ads.AdValidator;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.Aggregator;
import com.draviria.ads.AppAdSupplier;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdRulesTest extends AdTestSupport {

    /**
     * Reads the supplier name of the network that served the wrapper; a wrapper without a supplier
     * throws NullPointerException here.
     */
    private static String network(AdWrapper wrapper) {
        return wrapper.getAdSupplier().getAdNetworkType().getSupplierName();
    }

    /**
     * Writes one per-network, per-location setting. It first resolves the supplier id from network
     * and location, so the key follows the id scheme of AppAdSupplier, for example set(prefs,
     * "mopub_b", "level_end", "true", "disable") stores "true" under the disable key of mopub_b's
     * level_end id.
     */
    private static void set(AdPreferences prefs, String network, String location, String value, String key) {
        String id = AppAdSupplier.getSupplierId(prefs, network, location);
        // "order", "allocation" and "disable" pick their own keys; any other word, such as
        // "caching", falls through to the caching-enabled key.
        String fullKey = key.equals("order") ? AdConfig.getAdOrderKey(id) : key.equals("allocation")
                ? AdConfig.getAdAllocationKey(id) : key.equals("disable") ? AdConfig.getAdDisableKey(id)
                : AdConfig.getCachingEnabledKey(id);
        prefs.setString(fullKey, value);
    }

    @Test
    public void percentageGivesADisabledNetworksShareToTheOthersAndNoneToOneWithoutAllocation() {
        // Allocations are a 20, b 30 (disabled), c 50 and d empty, so only a and c may serve. The
        // assertions check only that c beats a over 40 requests, not exact shares, so the test
        // does not depend on how the draw is made.
        AdPreferences prefs = configure(activity, "percentage",
                new String[]{"mopub_a", "mopub_b", "mopub_c", "mopub_d"}, "level_end:interstitial");
        set(prefs, "mopub_a", "level_end", "20", "allocation");
        set(prefs, "mopub_b", "level_end", "30", "allocation");
        set(prefs, "mopub_b", "level_end", "true", "disable");
        set(prefs, "mopub_c", "level_end", "50", "allocation");
        set(prefs, "mopub_d", "level_end", "", "allocation");
        Aggregator aggregator = new Aggregator(activity, listener);
        Map<String, Integer> counts = new HashMap<String, Integer>();
        // merge starts each network at 1 and adds 1 per hit, so a network that never served has no
        // entry, which is what assertNull relies on.
        for (int i = 0; i < 40; i++) {
            counts.merge(network(request(aggregator, prefs, "level_end")), 1, Integer::sum);
        }
        assertNull(counts.get("mopub_b"));
        assertNull(counts.get("mopub_d"));
        assertNotNull(counts.get("mopub_a"));
        assertTrue(counts.get("mopub_c") > counts.get("mopub_a"));
        // Forty requests must give forty listener events, so none of them ended without a display.
        assertEquals(40, listener.events.size());
    }

    @Test
    public void priorityPicksTheLowestOrder() {
        // The lower order wins: mopub_b with order 1 is chosen over mopub_a with order 2.
        AdPreferences prefs = configure(activity, "priority",
                new String[]{"mopub_a", "mopub_b"}, "level_end:interstitial");
        set(prefs, "mopub_a", "level_end", "2", "order");
        set(prefs, "mopub_b", "level_end", "1", "order");
        assertEquals("mopub_b", network(request(new Aggregator(activity, listener), prefs, "level_end")));
    }

    @Test
    public void priorityAlgoPutsKiwiFirstInKddStatesAndDropsTheThousandsInEvenStates() {
        // Index i of the three arrays belongs together. For example, "0#100#0" puts every request
        // in the polling state, where mopub_a with order 1001 must win over mopub_b with order 2,
        // while "0#0#100" (kdd) must give kiwi.
        String[] percentages = {"100#0#0", "0#100#0", "0#0#100"};
        String[] expected = {"mopub_b", "mopub_a", "kiwi"};
        String[] purposes = {"optimization", "polling", "kdd"};
        for (int state = 0; state < 3; state++) {
            Activity host = activity();
            AdPreferences prefs = priorityAlgo(host, percentages[state]);
            AdWrapper wrapper = request(new Aggregator(host, listener), prefs, "level_end");
            assertEquals(expected[state], network(wrapper));
            assertEquals(purposes[state], wrapper.getImpressionPurpose());
        }
    }

    /** mopub_a's order is 1001, mopub_b's 2, with kiwi; percentages are "optimization#polling#kdd". */
    private static AdPreferences priorityAlgo(Activity host, String percentages) {
        AdPreferences prefs = configure(host, "priority_algo",
                new String[]{"mopub_a", "mopub_b", "kiwi"}, "level_end:interstitial");
        set(prefs, "mopub_a", "level_end", "1001", "order");
        set(prefs, "mopub_b", "level_end", "2", "order");
        // The parts are read in the fixed order optimization, polling, kdd, and each must parse as
        // an int or parseInt throws.
        String[] shares = percentages.split("#");
        prefs.setOptimzationPercentage(Integer.parseInt(shares[0]));
        prefs.setPollingPercentage(Integer.parseInt(shares[1]));
        prefs.setKDDPercentage(Integer.parseInt(shares[2]));
        return prefs;
    }

    @Test
    public void priorityAlgoOrdersEachRequestForItsOwnState() {
        // Half optimization and half polling, with one aggregator shared by all 20 requests,
        // checks that the order is chosen per request from its own purpose rather than carried
        // over from the previous one.
        AdPreferences prefs = priorityAlgo(activity, "50#50#0");
        Aggregator aggregator = new Aggregator(activity, listener);
        for (int i = 0; i < 20; i++) {
            AdWrapper wrapper = request(aggregator, prefs, "level_end");
            String purpose = wrapper.getImpressionPurpose();
            // The purpose is used as the assertion message, so a failure shows which state was
            // mismatched.
            assertEquals(purpose, purpose.equals("polling") ? "mopub_a" : "mopub_b", network(wrapper));
        }
    }

    @Test
    public void limitCheckOfARequestWithoutSupplierOrWithANetworkUnknownAtItsLocationFindsNoLimit() {
        AdPreferences prefs = configure(activity, "priority", new String[]{"mopub"}, "level_end:interstitial");
        AdNetworkSupplier networks = new AdNetworkSupplier(activity, new Aggregator(activity, listener), prefs);
        // The validator gets the supplier map directly, so its limit check is tested without
        // running a request.
        AdNetworkValidator validator = new AdNetworkValidator(prefs, networks.getAdSupplierList(), networks);
        // The wrapper has no supplier, and the limit check answers false.
        assertFalse(validator.updateAdLimitExceed(new AdWrapper("level_end", prefs)));
        AdWrapper elsewhere = new AdWrapper("menu", prefs);
        // The first configured supplier is attached to a "menu" wrapper, but only level_end is
        // configured, so the network is unknown at that location and the check still finds no
        // limit.
        elsewhere.setAdSupplier(networks.getAdSupplierList().values().iterator().next());
        assertFalse(validator.updateAdLimitExceed(elsewhere));
    }

    @Test
    public void failingNetworkIsTriedItsRetryCountThenSkipped() throws Exception {
        AdPreferences prefs = configure(activity, "priority",
                new String[]{"mopub_a", "mopub_b"}, "level_end:interstitial");
        // The test below expects exactly three failure logs for mopub_a before mopub_b serves.
        network(prefs, "mopub_a", "", 1, 3);
        AdWrapper wrapper = request(new Aggregator(activity, listener), prefs, "level_end");
        assertEquals("mopub_b", network(wrapper));
        assertEquals(Arrays.asList("interstitial_display"), listener.events);
        // The trailing "&" after mopub_a stops the match from also counting networks whose names
        // merely start with "mopub_a".
        String failure = "event=failure&location=level_end&request_id=" + wrapper.getAdRequestId() + "&network=mopub_a&";
        assertTrue(server.awaitRequest("/log_event", "event=success&location=level_end&request_id="
                + wrapper.getAdRequestId(), 5000));
        // Polls up to 100 × 20 ms, about 2 s, for the third failure log. The fixed sleep that
        // follows lets any extra log arrive, so the equality also catches more than three.
        for (int i = 0; i < 100 && count(failure) < 3; i++) Thread.sleep(20);
        Thread.sleep(100);
        assertEquals(3, count(failure));
    }

    @Test
    public void requestWithNoNetworkLeftLetsTheNextRequestTryThemAgain() {
        AdPreferences prefs = configure(activity, "priority", new String[]{"mopub"}, "home:banner");
        // An empty signature leaves the only network unable to serve, so the first request ends
        // with every network tried and no display.
        prefs.setString(AdConfig.getAppSignatureKey("mopub"), "");
        Aggregator aggregator = new Aggregator(activity, listener);
        assertTrue(request(aggregator, prefs, "home").isAllAdnetworksTried());
        // With a signature restored, the same aggregator serves again, showing that the earlier
        // "all tried" outcome is not kept between requests.
        prefs.setString(AdConfig.getAppSignatureKey("mopub"), "unit");
        assertFalse(request(aggregator, prefs, "home").isAllAdnetworksTried());
        assertEquals(Arrays.asList("banner_display"), listener.events);
    }

    /**
     * Counts each /log_event request that contains the text once, however many times the text
     * appears in it.
     */
    private int count(String text) {
        int n = 0;
        for (String r : server.getRequests("/log_event")) {
            if (r.contains(text)) n++;
        }
        return n;
    }

    @Test
    public void limitExceededTakesTheNetworkOutOfThatLocationOnly() {
        AdPreferences prefs = configure(activity, "priority",
                new String[]{"mopub_a", "mopub_b"}, "level_end:interstitial", "menu:interstitial");
        network(prefs, "mopub_a", "unit-a", 1, 5);
        Aggregator aggregator = new Aggregator(activity, listener);
        AdWrapper limited = request(aggregator, prefs, "level_end");
        // mopub_a is served first at level_end before any limit is hit.
        assertEquals("mopub_a", network(limited));

        // A limit-exceeded failure is faked on the already served wrapper and reported to the
        // aggregator. After idle() the same wrapper has moved to mopub_b.
        limited.setFailureReason(AdValidator.getLimitExceedError(limited.getAdSupplier().getAdNetworkType()));
        aggregator.onAdLoadFailed(limited);
        idle();
        assertEquals("mopub_b", network(limited));
        // From then on, level_end requests skip mopub_a, but a request at menu can still get it,
        // so the limit applies to one location only.
        assertEquals("mopub_b", network(request(aggregator, prefs, "level_end")));
        assertEquals("mopub_a", network(request(aggregator, prefs, "menu")));
    }

    @Test
    public void lateAnswerIsExpiredAndNotShown() throws Exception {
        AdPreferences prefs = configure(activity, "priority", new String[]{"mopub"}, "level_end:interstitial");
        // The wrapper is created, then 100 ms pass before it is requested, which is longer than
        // the interval of 50 set here, so its answer arrives expired.
        prefs.setString("adrequest_expire_interval", "50");
        Aggregator aggregator = new Aggregator(activity, listener);
        AdWrapper wrapper = new AdWrapper("level_end", prefs);
        Thread.sleep(100);
        aggregator.getAdFromSupplier(wrapper);
        idle();
        assertTrue(wrapper.isExpired());
        assertTrue(listener.events.isEmpty());
        // An expired answer is still logged as a success, with fetch_retry=0 and detail
        // SUPPLIER_RESPONSE_EXPIRED, but nothing reaches the listener.
        assertTrue(server.awaitRequest("/log_event", "event=success&location=level_end&request_id="
                + wrapper.getAdRequestId() + "&network=mopub&fetch_retry=0&detail=SUPPLIER_RESPONSE_EXPIRED", 5000));
    }

    /** mopub_a is asked first and answers only when the test lets it; mopub_b has an ad cached. */
    private MopubAdSupplier timerScenario(String timerOffset) throws Exception {
        AdPreferences prefs = configure(activity, "priority",
                new String[]{"mopub_a", "mopub_b"}, "level_end:interstitial");
        // The expiry of 3000 is kept above the 2900 offset used by one caller, so the request has
        // not expired when the timer acts.
        prefs.setString("adrequest_expire_interval", "3000");
        prefs.setString("adrequest_timer_offset", timerOffset);
        set(prefs, "mopub_b", "level_end", "true", "caching");
        Aggregator aggregator = new Aggregator(activity, listener);
        // Preloading before the request gives mopub_b a cached ad that the timer can fall back to.
        aggregator.preloadAd("level_end");
        idle();

        AdWrapper wrapper = new AdWrapper("level_end", prefs);
        aggregator.getAdFromSupplier(wrapper);
        // Runs exactly one main-looper task to start the request. The 500 ms sleep and idle() then
        // give the timer or the answer time to act.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Thread.sleep(500);
        idle();
        // The cast assumes the wrapper's supplier is a MopubAdSupplier; any other supplier throws
        // ClassCastException.
        return (MopubAdSupplier) wrapper.getAdSupplier();
    }

    @Test
    public void timerShowsAnotherNetworksCachedAdWhenTheAnswerIsLate() throws Exception {
        MopubAdSupplier first = timerScenario("2900");
        assertEquals(Arrays.asList("interstitial_display"), listener.events);
        // With offset 2900 the cached ad of mopub_b is displayed, and mopub_a's ad is still loaded
        // and unshown.
        assertTrue("the late answer was not shown", first.mInterstitial.isReady());
    }

    @Test
    public void timerOffsetOfZeroDoesNothing() throws Exception {
        MopubAdSupplier first = timerScenario("0");
        assertEquals(Arrays.asList("interstitial_display"), listener.events);
        // With offset 0 no fallback happens: the one display is mopub_a's own answer, so its
        // interstitial is no longer ready.
        assertFalse("the answer was shown", first.mInterstitial.isReady());
    }

    @Test
    public void closedAdIsPreloadedAndTheNextRequestShowsItWithoutALoad() {
        AdPreferences prefs = configure(activity, "priority", new String[]{"mopub"}, "level_end:interstitial");
        set(prefs, "mopub", "level_end", "true", "caching");
        Aggregator aggregator = new Aggregator(activity, listener);
        // The first request displays the ad it loaded, so nothing is cached yet.
        MopubAdSupplier mopub = (MopubAdSupplier) request(aggregator, prefs, "level_end").getAdSupplier();
        assertFalse(mopub.mInterstitial.isReady());

        // Simulating a dismiss triggers the reload that fills the cache and shows the caching
        // toast.
        mopub.getDelegate().onInterstitialDismissed(mopub.mInterstitial);
        idle();
        assertTrue("preloaded", mopub.mInterstitial.isReady());
        assertEquals("mopub: caching ad successfully", ShadowToast.getTextOfLatestToast());

        AdWrapper next = new AdWrapper("level_end", prefs);
        aggregator.getAdFromSupplier(next);
        // A single looper task is enough for the next request to show the cached ad, with no new
        // load.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse("shown from the cache at once", mopub.mInterstitial.isReady());
        assertEquals(Arrays.asList("interstitial_display", "interstitial_dismiss", "interstitial_display"), listener.events);
    }

    @Test
    public void pendingNetworkRunsItsIntegrationCheckAtStartAndIsRecordedEligible() {
        // mopub starts out pending an eligibility check. The request runs that check on a dummy
        // interstitial, while the real interstitial serves the request.
        AdPreferences prefs = configure(activity, "priority", new String[]{"mopub", "mopub_b"}, "level_end:interstitial");
        assertTrue(prefs.checkForEligibility("mopub"));
        AdWrapper probe = request(new Aggregator(activity, listener), prefs, "level_end");
        MopubAdSupplier mopub = (MopubAdSupplier) probe.getAdSupplier();
        assertTrue("dummy interstitial loaded", mopub.dummyInterstitial.isReady());
        assertFalse("the request got the real ad", mopub.mInterstitial.isReady());
        // After the check the network is no longer pending, and its eligibility key holds true.
        assertFalse(prefs.checkForEligibility("mopub"));
        assertTrue(prefs.getBoolean(AdConfig.getEligibilityKey("mopub")));
    }
}
