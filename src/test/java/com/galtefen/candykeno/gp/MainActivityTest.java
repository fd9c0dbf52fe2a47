/*
 * Checks MainActivity's start-up, lifecycle and Google Play Games calls under Robolectric, reading
 * results from the SDK classes' static query methods, from ShadowLog and from the activities the
 * activity started for a result. setUp runs the activity to resumed and then idles the main
 * looper, because the Play services client posts its connect result there; sign-in callbacks run
 * only after that idle. Tests that reconnect or fail a connection idle again before asserting.
 * Leaderboard and achievement tests call the activity's static entry points the way the game does
 * and check the stored scores and steps.
 */
package com.galtefen.candykeno.gp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;
import com.chartboost.sdk.Chartboost;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.torletor.Google.GoogleIAP;
import com.torletor.Google.GoogleLeaderboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches a message exactly, not as a substring, in any log line under the tag.
     */
    private boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) return true;
        }
        return false;
    }

    @Test
    public void startInitialisesServicesAndStopDestroyRelease() {
        // After setup, every SDK reports that it was initialised and Chartboost's last lifecycle
        // call is onResume. GoogleIAP accepts request 10001 while the activity lives and refuses
        // it after destroy.
        assertTrue(AppLovinSdk.isInitialized());
        assertTrue(FacebookSdk.isInitialized());
        assertTrue(AppEventsLogger.isActivated());
        assertEquals("candykeno-chartboost-app-id", Chartboost.getAppId());
        assertEquals("onResume", Chartboost.getState());
        assertTrue(GoogleIAP.onActivityResult(10001, Activity.RESULT_OK, null));
        assertTrue(MainActivity.isClientSigned());

        controller.pause().stop();
        // Stopping alone clears the signed-in flag; destroy is not needed for that.
        assertFalse(MainActivity.isClientSigned());
        controller.destroy();
        assertEquals("onDestroy", Chartboost.getState());
        assertFalse(GoogleIAP.onActivityResult(10001, Activity.RESULT_OK, null));
    }

    @Test
    public void signInSucceedsAndGreetsThePlayer() {
        assertTrue(logged("BaseGameActivity", "sign-in succeeded"));
        // The greeting takes the display name of the current player from Games.Players.
        assertTrue(logged("MainActivity", "Hello, Local Player"));
    }

    @Test
    public void userSignInThatNeedsConsentStartsItsResolutionThenSucceeds() {
        Intent consent = new Intent("consent");
        // The connect failure applies once. gameServicesSignIn's connect then reports a failure
        // whose resolution is the consent intent, and the activity must start that intent for a
        // result.
        GoogleApiClient.failNextConnect(new ConnectionResult(consent));
        MainActivity.gameServicesSignIn();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertSame(consent, started.intent);

        // Clearing the log ensures that the success checked below comes from the reconnect after
        // RESULT_OK and not from setUp.
        ShadowLog.clear();
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("BaseGameActivity", "sign-in succeeded"));
    }

    @Test
    public void connectionFailureIsResolvedOnceAndSignInErrorsAreShown() {
        Intent resolution = new Intent("resolve");
        activity.onConnectionFailed(new ConnectionResult(resolution));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A failure with a resolution starts it with request code 9001, and a second failure
        // before the result arrives starts nothing.
        assertEquals(9001, started.requestCode);
        assertSame(resolution, started.intent);

        // while resolving, a second failure is ignored
        activity.onConnectionFailed(new ConnectionResult(resolution));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A cancelled resolution ends the attempt with an alert showing signin_other_error.
        activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.signin_other_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void leaderboardSubmitsScoresAndShowsOnceSignedIn() {
        GoogleLeaderboard.sendScore(1200);
        // Both calls submit to "candykeno-top-score", and only a higher score replaces the best,
        // so 1500 replaces 1200.
        assertEquals(Long.valueOf(1200), Games.Leaderboards.getBestScore("candykeno-top-score"));
        MainActivity.updateTopScoreLeaderboard(1500);
        assertEquals(Long.valueOf(1500), Games.Leaderboards.getBestScore("candykeno-top-score"));

        GoogleLeaderboard.addLeaderId("weekly");
        GoogleLeaderboard.addLeaderId("daily");
        // Ids are indexed in the order they were added: weekly is 0, daily is 1. So index 1
        // reaches daily, while indexes 2 and -1 neither throw nor touch weekly.
        GoogleLeaderboard.sendScores(1, 300);
        assertEquals(Long.valueOf(300), Games.Leaderboards.getBestScore("daily"));
        GoogleLeaderboard.sendScores(2, 999);
        GoogleLeaderboard.sendScores(-1, 999);
        assertNull(Games.Leaderboards.getBestScore("weekly"));

        GoogleLeaderboard.showLeaderboard();
        // Showing a leaderboard or achievements while signed in starts an activity with request
        // code 5001.
        assertEquals(5001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void achievementsKeepTheirProgressUnlockAtAHundredAndShowOnlyWhenSignedIn() {
        MainActivity.updateAchievement("first_win", 25);
        // Steps are kept as a maximum, not summed: two updates of 25 leave 25 steps and the
        // achievement locked. Only 100 unlocks it.
        MainActivity.updateAchievement("first_win", 25);
        assertFalse(Games.Achievements.isUnlocked("first_win"));
        assertEquals(25, Games.Achievements.getSteps("first_win"));
        MainActivity.updateAchievement("first_win", 100);
        assertTrue(Games.Achievements.isUnlocked("first_win"));

        MainActivity.showAchievements();
        assertEquals(5001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        controller.pause().stop();
        // After stop the client is no longer signed in, so showAchievements starts nothing.
        MainActivity.showAchievements();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void backPressFinishesWhenChartboostShowsNoAd() {
        // Chartboost reports that no ad handled the back press, so the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
