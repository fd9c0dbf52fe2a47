/*
 * Robolectric tests of the house-ad networks: raldalor's asset download, its campaign fetch and
 * cache, its banner, square, interstitial and xpromo views, click saving and store launch, and its
 * removal from a location when every campaign app is installed, plus kiwi's direct-ad campaign
 * keys. Tests start an Aggregator, wait with waitForAssets until the needed local asset files
 * exist, then call requestAndWait, which pumps the main looper until the request is served or
 * gives up. find searches the resulting view trees, and install registers fake packages with
 * Robolectric's package manager so that campaigns can count as installed.
 */
package com.draviria.ads.suppliers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdTestSupport;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.Aggregator;
import com.draviria.ads.AssetsAsyncDownloader;
import com.draviria.ads.Utility;
import com.raldalor.server.RaldalorServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest extends AdTestSupport {

    /**
     * Both files an interstitial needs; the first test deletes and checks these exact names.
     */
    private static final String[] INTERSTITIAL_ASSETS = {"background_interstitial.png", "green_button_interstitial.png"};

    /** Requests an ad and lets the main looper run until the request has ended. */
    private AdWrapper requestAndWait(Aggregator aggregator, AdPreferences prefs, String location) throws Exception {
        // Polls up to 250 × 20 ms, about 5 s, alternating idle() with sleeps, until an ad is
        // received or all networks were tried. The final idle() flushes work posted by the last
        // step.
        AdWrapper wrapper = new AdWrapper(location, prefs);
        aggregator.getAdFromSupplier(wrapper);
        for (int i = 0; i < 250 && !wrapper.isAdAlreadyReceived() && !wrapper.isAllAdnetworksTried(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        return wrapper;
    }

    /**
     * Waits up to 250 × 20 ms for every named asset's local file, then sleeps another 200 ms. It
     * returns without failing on timeout, so a missing file shows up only in the callers' later
     * assertions.
     */
    private static void waitForAssets(String... names) throws Exception {
        for (int i = 0; i < 250; i++) {
            boolean all = true;
            for (String n : names) all &= Utility.fileExists(AssetsAsyncDownloader.getLocalFileName(n));
            if (all) break;
            Thread.sleep(20);
        }
        Thread.sleep(200);
    }

    /**
     * Depth-first, pre-order search that checks root itself before its children and returns the
     * first view of the type, or null if none matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Each package gets both PackageInfo and ApplicationInfo names set before it is registered
     * with Robolectric's package manager.
     */
    private void install(String... packages) {
        for (String pkg : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void missingAssetsAreDownloadedAndAnAssetMissingOnTheServerFailsOver() throws Exception {
        AdPreferences prefs = configure(activity, "priority", new String[]{"raldalor", "mopub"}, "level_end:interstitial");
        new Aggregator(activity, listener);
        // The first aggregator downloads the assets. Their local copies are then deleted so that
        // the second aggregator has to download them again.
        waitForAssets(INTERSTITIAL_ASSETS);
        for (String n : INTERSTITIAL_ASSETS) {
            // delete() must return true, which confirms the local name is the asset name plus
            // ".al" inside the files directory.
            assertTrue(new File(activity.getFilesDir(), n + ".al").delete());
        }

        File data = Files.createTempDirectory("raldalor").toFile();
        new File(data, "assets").mkdirs();
        new File(data, "campaigns").mkdirs();
        // The partial server's data lacks green_button_interstitial.png, so one interstitial asset
        // cannot be downloaded.
        for (String f : new String[]{"assets/candy_farm.png", "assets/background_interstitial.png", "campaigns/raldalor.json"}) {
            Files.copy(new File("stubs/server", f).toPath(), new File(data, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Port 0 lets the server pick a free port, which getUrl then reports.
        RaldalorServer partial = new RaldalorServer(0, data);
        // Points raldalor traffic at the partial server. The finally block restores the shared
        // server's URL and stops the partial one, so that later tests are not affected.
        System.setProperty("raldalor.server", partial.getUrl());
        try {
            Activity second = activity();
            prefs = configure(second, "priority", new String[]{"raldalor", "mopub"}, "level_end:interstitial");
            Aggregator aggregator = new Aggregator(second, listener);
            waitForAssets("background_interstitial.png");
            AdWrapper wrapper = requestAndWait(aggregator, prefs, "level_end");
            // The asset missing on the server was never written locally, so raldalor fails over
            // and mopub serves, with raldalor first in the failed list.
            assertFalse(Utility.fileExists("green_button_interstitial.png.al"));
            assertEquals("mopub", wrapper.getAdSupplier().getAdNetworkType().getSupplierName());
            assertEquals("raldalor", wrapper.getFailedNetworkList().get(0).getAdNetworkType().getSupplierName());
        } finally {
            System.setProperty("raldalor.server", server.getUrl());
            partial.stop();
        }
    }

    @Test
    public void campaignsAreFetchedWhenMissingOrStaleAndKeptUnderTheSuppliersKeys() throws Exception {
        AdPreferences prefs = configure(activity, "priority", new String[]{"raldalor", "kiwi"}, "home:banner", "menu:banner");
        network(prefs, "kiwi", "", 3, 1);
        // The key "kiwi#menu" gives kiwi order 0 at menu only, so raldalor keeps home.
        prefs.setString(AdConfig.getAdOrderKey("kiwi#menu"), "0");
        Aggregator aggregator = new Aggregator(activity, listener);
        waitForAssets("background_banner.png", "green_button_banner.png");

        // No campaigns are stored yet, so the first home request fetches them. The stored JSON
        // includes Jelly Run and the count "2" as well as the served Candy Farm.
        assertEquals("Candy Farm", requestAndWait(aggregator, prefs, "home").getAdTitle());
        assertTrue(prefs.getString("raldalor_campaigns").contains("Jelly Run"));
        assertEquals("2", prefs.getString("raldalor_ad_count_android"));

        String fresh = "{\"campaigns\": [{\"id\": 3, \"campaign_id\": 103, \"title\": \"Stored Game\", \"image\": \"jelly_run.png\","
                + " \"package_name\": \"com.example.stored\", \"store_url\": \"market://details?id=com.example.stored\"}]}";
        // Replacing the stored campaigns with one fresh entry gets that entry served, which shows
        // a stored, non-stale list is used without a refetch.
        prefs.setString("raldalor_campaigns", fresh);
        assertEquals("Stored Game", requestAndWait(aggregator, prefs, "home").getAdTitle());
        install("com.example.stored");
        // The refresh time is in seconds since the epoch. Setting it to now/1000 − 3601 makes it
        // over an hour old, and with Stored Game's app installed the next request refetches and
        // serves Candy Farm.
        prefs.setString("raldalor_refresh_time_android", String.valueOf(System.currentTimeMillis() / 1000 - 3601));
        assertEquals("Candy Farm", requestAndWait(aggregator, prefs, "home").getAdTitle());

        // Kiwi's campaigns are stored under its own direct-ad keys, separate from raldalor's keys.
        assertEquals("Kiwi Match", requestAndWait(aggregator, prefs, "menu").getAdTitle());
        assertTrue(prefs.getString(AdConfig.kiwiDirectAdCampaignsKey()).contains("Kiwi Match"));
        assertEquals("1", prefs.getString(AdConfig.kiwiDirectAdCountKey("android")));
        assertNotNull(prefs.getString(AdConfig.kiwiDirectRefreshTimeKey("android")));
    }

    @Test
    public void campaignShowsInTheContentViewOfItsKind() throws Exception {
        AdPreferences prefs = configure(activity, "priority", new String[]{"raldalor"},
                "home:banner", "pause:square", "level_end:interstitial", "bonus:xpromo");
        // An interval of 100 lets the xpromo progress end well before the 600 ms wait below.
        prefs.setString("xpromo_display_interval", "100");
        Aggregator aggregator = new Aggregator(activity, listener);
        waitForAssets("background_banner.png", "green_button_banner.png", "background_square.png",
                "green_button_square.png", INTERSTITIAL_ASSETS[0], INTERSTITIAL_ASSETS[1]);

        RaldalorAdSupplier raldalor = (RaldalorAdSupplier) requestAndWait(aggregator, prefs, "home").getAdSupplier();
        // assertSame checks that the supplier's own banner content is the first child of the
        // aggregator's banner view, not a copy.
        assertSame(raldalor.bannerContent, aggregator.getBannerView().getChildAt(0));
        assertEquals("Candy Farm", raldalor.bannerContent.getTitle());
        assertEquals("Grow your own sweets", raldalor.bannerContent.getMessage());
        assertNotNull(raldalor.bannerContent.getimageBitmap());
        requestAndWait(aggregator, prefs, "pause");
        assertSame(raldalor.squareContent, aggregator.getSquareView().getChildAt(0));
        requestAndWait(aggregator, prefs, "level_end");
        assertTrue(raldalor.interstitialView.isShowing());
        assertEquals("Candy Farm", raldalor.interstitialContent.getTitle());
        assertEquals(Arrays.asList("banner_display", "square_display", "interstitial_display"), listener.events);

        AdWrapper xpromo = requestAndWait(aggregator, prefs, "bonus");
        assertSame(xpromo, raldalor.interstitialView.getActiveAdWrapper());
        assertNotNull(xpromo.getBitmap());
        // Right after display the xpromo has no close button; one appears only once the progress
        // ends.
        assertNull(find(raldalor.xpromoContent, ImageButton.class));
        Thread.sleep(600);
        idle();
        assertNotNull("close button shown when the progress bar ends", find(raldalor.xpromoContent, ImageButton.class));

        aggregator.onAdClosed(xpromo, "user_closed");
        // With the interval raised to 300, the next xpromo is closed before its progress can end.
        prefs.setString("xpromo_display_interval", "300");
        AdWrapper closedEarly = requestAndWait(aggregator, prefs, "bonus");
        aggregator.onAdClosed(closedEarly, "user_closed");
        Thread.sleep(600);
        idle();
        // After an early close, the close button never appears, even once the 600 ms have passed.
        assertNull("no close button once the ad is closed", find(raldalor.xpromoContent, ImageButton.class));
    }

    @Test
    public void overlappingRequestsAreServedByTheNewest() throws Exception {
        AdPreferences prefs = configure(activity, "priority", new String[]{"raldalor"}, "home:banner", "pause:square");
        Aggregator aggregator = new Aggregator(activity, listener);
        waitForAssets("background_banner.png", "green_button_banner.png", "background_square.png", "green_button_square.png");
        // This home request is not waited for, so it overlaps the pause request that follows.
        aggregator.getAdFromSupplier(new AdWrapper("home", prefs));
        RaldalorAdSupplier raldalor = (RaldalorAdSupplier) requestAndWait(aggregator, prefs, "pause").getAdSupplier();
        assertSame(raldalor.squareContent, aggregator.getSquareView().getChildAt(0));
        // Only the pause request's square display is recorded; the overlapped banner request never
        // reaches the listener.
        assertEquals(Arrays.asList("square_display"), listener.events);
    }

    @Test
    public void installClickIsSavedOnTheServerThenOpensTheStoreAndCloses() throws Exception {
        AdPreferences prefs = configure(activity, "priority", new String[]{"raldalor"}, "level_end:interstitial");
        Aggregator aggregator = new Aggregator(activity, listener);
        waitForAssets(INTERSTITIAL_ASSETS);
        RaldalorAdSupplier raldalor = (RaldalorAdSupplier) requestAndWait(aggregator, prefs, "level_end").getAdSupplier();

        // The first Button found in the interstitial content is taken as the install button.
        find(raldalor.interstitialContent, Button.class).performClick();
        idle();
        // The click is saved with network, location and the campaign's id 1 and campaign_id 101.
        assertTrue(server.awaitRequest("/save_click", "network=raldalor&location=level_end&id=1&campaign_id=101", 5000));
        // Polls up to about 5 s for the click and dismiss events that follow the display.
        for (int i = 0; i < 250 && listener.events.size() < 3; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(Arrays.asList("interstitial_display", "interstitial_click", "interstitial_dismiss"), listener.events);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.candyfarm", store.getDataString());
        assertFalse(raldalor.interstitialView.isShowing());
    }

    @Test
    public void allCampaignAppsInstalledTakesTheNetworkOutOfTheLocation() throws Exception {
        // Both campaign apps are installed before configure, so raldalor has nothing left to show.
        install("com.example.candyfarm", "com.example.jellyrun");
        AdPreferences prefs = configure(activity, "priority", new String[]{"raldalor", "mopub"}, "level_end:interstitial");
        network(prefs, "raldalor", "", 1, 5);
        Aggregator aggregator = new Aggregator(activity, listener);
        AdWrapper first = requestAndWait(aggregator, prefs, "level_end");
        assertEquals("mopub", first.getAdSupplier().getAdNetworkType().getSupplierName());
        // raldalor is logged as failing with detail raldalor_all_ads_installed and fetch_retry=1
        // while mopub serves.
        assertTrue(server.awaitRequest("/log_event", "request_id=" + first.getAdRequestId()
                + "&network=raldalor&fetch_retry=1&detail=raldalor_all_ads_installed", 5000));

        AdWrapper second = requestAndWait(aggregator, prefs, "level_end");
        assertEquals("mopub", second.getAdSupplier().getAdNetworkType().getSupplierName());
        assertTrue(server.awaitRequest("/log_event", "event=success&location=level_end&request_id=" + second.getAdRequestId(), 5000));
        // The extra 200 ms lets late logs arrive, so noneMatch confirms the second request never
        // tried raldalor at level_end.
        Thread.sleep(200);
        assertTrue(server.getRequests("/log_event").stream().noneMatch(
                r -> r.contains("request_id=" + second.getAdRequestId() + "&network=raldalor")));
    }
}
