/*
 * Tests the SDK's extras under Robolectric: the rate-app popup the Aggregator adds to the
 * activity's window, the per-network global_check common parameter, and the install-referrer
 * receiver. Common parameters take effect only after commitCache. Effects on the server are
 * checked by waiting for the matching request to reach the test server.
 */
package com.draviria.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.draviria.ads.service.InstallReferrerReceiver;
import com.draviria.extras.FiveStarView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest extends AdTestSupport {

    /**
     * Applies one named parameter through CommonParam.update; as the global-check test shows,
     * getString cannot read the value until commitCache runs.
     */
    private static void commonParam(AdPreferences prefs, String name, String value) {
        CommonParam param = new CommonParam();
        param.paramName = name;
        param.paramValue = value;
        param.update(prefs);
    }

    /** Creates the Aggregator with the popup's texts and waits for its assets; returns the popup. */
    private FiveStarView rateAppPopup(Aggregator[] aggregator) throws Exception {
        // The popup texts are committed before the Aggregator is made, since the popup is checked
        // for them right after it is built.
        AdPreferences prefs = configure(activity, "priority", new String[]{"mopub"}, "level_end:interstitial");
        commonParam(prefs, "rate_app_title", "Enjoying Candy Keno?");
        commonParam(prefs, "rate_app_message", "Tell us with five stars");
        commonParam(prefs, "rate_app_button_text", "OK");
        prefs.commitCache();
        aggregator[0] = new Aggregator(activity, new RecordingListener());
        // The popup lives in the window manager rather than the activity's layout, so it is looked
        // up among the shadow window manager's views.
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        FiveStarView popup = (FiveStarView) windowManager.getViews().stream().filter(v -> v instanceof FiveStarView).findFirst().get();
        // Polls showRateApp every 20 ms until it returns true, for at most 250 tries (about 5
        // seconds), before the assertions below.
        for (int i = 0; i < 250 && !aggregator[0].showRateApp(); i++) Thread.sleep(20);
        idle();
        assertTrue(popup.isPopupActive());
        assertEquals(View.VISIBLE, popup.getVisibility());
        // The popup's views are found by fixed ids: 1 is the title, 4 the submit button and 10 the
        // rating bar.
        assertEquals("Enjoying Candy Keno?", ((TextView) popup.findViewById(1)).getText().toString());
        assertEquals("OK", ((Button) popup.findViewById(4)).getText().toString());
        return popup;
    }

    /** Installs an app that opens the link. */
    private void opens(String link, String packageName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = "Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), app);
    }

    @Test
    public void fiveStarsOpenTheStoreOrWithoutItTheWebStoreAndFewerThankTheUser() throws Exception {
        Aggregator[] aggregator = new Aggregator[1];
        FiveStarView popup = rateAppPopup(aggregator);
        String web = "http://play.google.com/store/apps/details?id=com.galtefen.candykeno.gp";
        // At first only a browser can open the web link and nothing handles the market link, so
        // five stars lead to the web store page.
        opens(web, "com.android.browser");
        ((RatingBar) popup.findViewById(10)).setRating(5);
        popup.findViewById(4).performClick();
        idle();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());

        // Once an app handles the market link for the app's own package, the same five stars open
        // that link instead, and the popup closes.
        opens("market://details?id=" + aggregator[0].PACKAGE_NAME, "com.android.vending");
        assertTrue(aggregator[0].showRateApp());
        idle();
        ((RatingBar) popup.findViewById(10)).setRating(5);
        popup.findViewById(4).performClick();
        idle();
        assertEquals("market://details?id=com.galtefen.candykeno.gp", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(popup.isPopupActive());
        assertEquals(View.GONE, popup.getVisibility());
        assertTrue(server.awaitRequest("/log_event", "event=rate_app_clicked&detail=5.0", 5000));

        // Below five stars no store is opened: the user gets the thank-you toast, and the rating
        // is still logged.
        assertTrue(aggregator[0].showRateApp());
        idle();
        ((RatingBar) popup.findViewById(10)).setRating(3);
        popup.findViewById(4).performClick();
        idle();
        assertEquals("Thank You!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(popup.isPopupActive());
        assertTrue(server.awaitRequest("/log_event", "event=rate_app_clicked&detail=3.0", 5000));
    }

    @Test
    public void closeButtonClosesThePopupAsUserClosed() throws Exception {
        FiveStarView popup = rateAppPopup(new Aggregator[1]);
        // Clicks every Button in the title's layout other than submit (id 4); the test expects the
        // only such button to be the close button.
        ViewGroup layout = (ViewGroup) popup.findViewById(1).getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button && layout.getChildAt(i).getId() != 4)
                layout.getChildAt(i).performClick();
        }
        idle();
        assertFalse(popup.isPopupActive());
        assertTrue(server.awaitRequest("/log_event", "event=rate_app_closed&detail=user_closed", 5000));
    }

    @Test
    public void globalCheckFalseDisablesTheSupplierInEveryLocationOnceCommitted() {
        AdPreferences prefs = configure(activity, "priority", new String[]{"mopub_a", "mopub_b"},
                "level_end:interstitial", "menu:interstitial");
        // Before the commit the staged false is not yet in effect, so mopub_a, with order 1, is
        // still chosen at menu.
        commonParam(prefs, "mopub_a_global_check", "false");
        commonParam(prefs, "rate_app_title", "Rate us");
        assertNull(prefs.getString(AdConfig.getCommonParamKey("rate_app_title")));
        AdWrapper before = new AdWrapper("menu", prefs);
        new Aggregator(activity, new RecordingListener()).getAdFromSupplier(before);
        idle();
        assertEquals("mopub_a", before.getAdSupplier().getAdNetworkType().getSupplierName());

        // After the commit, a new Aggregator is expected to pass over mopub_a at both locations,
        // including level_end, which was never requested before.
        prefs.commitCache();
        assertEquals("Rate us", prefs.getString(AdConfig.getCommonParamKey("rate_app_title")));
        Aggregator aggregator = new Aggregator(activity, new RecordingListener());
        for (String location : new String[]{"level_end", "menu"}) {
            AdWrapper wrapper = new AdWrapper(location, prefs);
            aggregator.getAdFromSupplier(wrapper);
            idle();
            assertEquals("mopub_b", wrapper.getAdSupplier().getAdNetworkType().getSupplierName());
        }
    }

    public static class ForwardedReceiver extends BroadcastReceiver {
        /**
         * Static, so the test can see intents delivered to whatever instance receives the
         * forwarded broadcast. It is never cleared, so the size check of 1 holds only while this
         * is the single test that sends to it.
         */
        static final List<Intent> received = new ArrayList<Intent>();

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    }

    @Test
    public void installReferrerStoresUtmValuesSendsThemAndForwardsTheIntent() throws Exception {
        // Registers InstallReferrerReceiver with "forward" meta-data naming ForwardedReceiver, so
        // the receiver passes the very same intent on to it.
        ActivityInfo info = new ActivityInfo();
        info.packageName = activity.getPackageName();
        info.name = InstallReferrerReceiver.class.getName();
        info.metaData = new Bundle();
        info.metaData.putString("forward", ForwardedReceiver.class.getName());
        shadowOf(activity.getPackageManager()).addOrUpdateReceiver(info);

        Intent referral = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=candy_blog&utm_medium=banner&utm_campaign=winter");
        new InstallReferrerReceiver().onReceive(activity, referral);
        AdPreferences prefs = new AdPreferences(activity);
        assertEquals("candy_blog", prefs.getString("utm_source"));
        assertEquals("winter", prefs.getString("utm_campaign"));
        // The UTM values are stored, sent to /update_utm_details, and attached to the app_install
        // event checked below.
        assertTrue(server.awaitRequest("/update_utm_details", "utm_source=candy_blog&utm_campaign=winter&utm_medium=banner", 5000));
        assertTrue(server.awaitRequest("/log_event", "event=app_install", 5000));
        assertTrue(server.getRequests("/log_event").stream().anyMatch(
                r -> r.contains("event=app_install") && r.contains("utm_source=candy_blog")));
        assertEquals(1, ForwardedReceiver.received.size());
        assertSame(referral, ForwardedReceiver.received.get(0));

        // Any other action is logged as install_referrer_action_incorrect together with the
        // action, and its referrer is not stored, so utm_source keeps its earlier value.
        new InstallReferrerReceiver().onReceive(activity, new Intent("com.example.OTHER")
                .putExtra("referrer", "utm_source=elsewhere"));
        assertTrue(server.awaitRequest("/log_event", "comments=install_referrer_action_incorrect:com.example.OTHER", 5000));
        assertEquals("candy_blog", prefs.getString("utm_source"));
    }
}
