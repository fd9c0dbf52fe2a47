/*
 * Before each test, every test gets the shared server and a fresh Robolectric activity. configure
 * and network write the preference keys the SDK reads, and request drives one ad request through
 * the Aggregator, draining the main looper so posted callbacks have run before any assertion.
 */
package com.draviria.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.raldalor.server.RaldalorServer;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SDK tests: the ad server stand-in, a host activity, an SDK configuration, and a
 * listener that records its events.
 */
public abstract class AdTestSupport {
    /**
     * Static, so later calls to server() return the server already started instead of opening
     * another.
     */
    private static RaldalorServer sharedServer;
    protected RaldalorServer server;
    protected Activity activity;
    protected RecordingListener listener = new RecordingListener();

    @Before
    public void startServerAndActivity() throws IOException {
        server = server();
        activity = activity();
    }

    public static void idle() {
        // Runs the tasks due on the main looper, so work the SDK posted there, such as listener
        // callbacks, is done before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks the Aggregator for an ad and runs the main looper once. */
    public static AdWrapper request(Aggregator aggregator, AdPreferences prefs, String location) {
        AdWrapper wrapper = new AdWrapper(location, prefs);
        aggregator.getAdFromSupplier(wrapper);
        idle();
        return wrapper;
    }

    /** Starts the server stand-in once and points the SDK at it. */
    public static RaldalorServer server() throws IOException {
        if (sharedServer == null) {
            sharedServer = new RaldalorServer(0, new File("stubs/server"));
            // Set only with the first start, and left in place for every later test.
            System.setProperty("raldalor.server", sharedServer.getUrl());
        }
        return sharedServer;
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Writes the networks and locations (name:unit, e.g. "home:banner") with the selector setting. */
    public static AdPreferences configure(Activity activity, String selector, String[] networks, String... locations) {
        AdPreferences prefs = new AdPreferences(activity);
        prefs.setString("ad_selector", selector);
        prefs.setString("network_list", String.join("#", networks));
        List<String> names = new ArrayList<String>();
        for (String location : locations) {
            // Each entry needs a colon: "home:banner" gives name "home" and unit "banner", while
            // an entry without one throws ArrayIndexOutOfBoundsException at nameUnit[1].
            String[] nameUnit = location.split(":");
            names.add(nameUnit[0]);
            // The trigger id is the location name itself, so with the supplier id network()
            // writes, getSupplierId yields ids such as "mopub#home".
            prefs.setString(AdConfig.getTriggerIdKey(nameUnit[0]), nameUnit[0]);
            prefs.setString(AdConfig.getAdUnitKey(nameUnit[0]), nameUnit[1]);
        }
        // This must be written before the loop below, because network() reads location_list to
        // find the locations whose order and allocation it sets.
        prefs.setString("location_list", String.join("#", names));
        for (int i = 0; i < networks.length; i++) {
            // Networks get orders 1, 2, ... in the order given, with one retry each; {"mopub_a",
            // "mopub_b"} gives mopub_a order 1 and mopub_b order 2.
            network(prefs, networks[i], "unit-" + networks[i], i + 1, 1);
        }
        return prefs;
    }

    /** Configures a network's unit ids (the same for every ad kind), order, allocation and retries. */
    public static void network(AdPreferences prefs, String name, String unitId, int order, int retries) {
        prefs.setString(AdConfig.getSupplierIdKey(name), name);
        prefs.setString(AdConfig.getAppIdentifierKey(name), unitId);
        prefs.setString(AdConfig.getAppSignatureKey(name), unitId);
        prefs.setString(AdConfig.getAppNetworkKeyAuxKey(name), unitId);
        prefs.setString(AdConfig.getFetchRetryKey(name), String.valueOf(retries));
        // If location_list has not been written, getString returns null and split throws a
        // NullPointerException.
        for (String location : prefs.getString("location_list").split("#")) {
            String id = AppAdSupplier.getSupplierId(prefs, name, location);
            prefs.setString(AdConfig.getAdOrderKey(id), String.valueOf(order));
            prefs.setString(AdConfig.getAdAllocationKey(id), "50");
        }
    }

    /** Records the listener's events as "interstitial_display", "banner_click", ... */
    public static class RecordingListener implements RaldaLorListener {
        /**
         * Events are appended in call order, so a test can assert the exact sequence.
         */
        public final List<String> events = new ArrayList<String>();

        public void onSquareAdDisplay() { events.add("square_display"); }
        public void onSquareAdClick() { events.add("square_click"); }
        public void onSquareAdDismiss() { events.add("square_dismiss"); }
        public void onInterstitialAdDisplay() { events.add("interstitial_display"); }
        public void onInterstitalAdClick() { events.add("interstitial_click"); }
        public void onInterstitialAdDismiss() { events.add("interstitial_dismiss"); }
        public void onBannerAdDisplay() { events.add("banner_display"); }
        public void onBannerAdClick() { events.add("banner_click"); }
        public void onBannerAdDismiss() { events.add("banner_dismiss"); }
    }
}
