package com.galtefen.candykeno.gp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torletor.Google.GoogleLeaderboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts Candy Keno as Android would, then plays the native engine's calls.
 * Run with: mvn -q test -Dtest=StartMainActivity
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        // Sends Log output to standard out so it appears in the test run.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // Runs whatever startup posted to the main looper before the engine's calls below.
        shadowOf(Looper.getMainLooper()).idle();

        // the engine's calls
        GoogleLeaderboard.sendScore(4200);
        GoogleLeaderboard.showLeaderboard();
        MainActivity.updateAchievement("first_win", 100);
        // Runs anything the engine's calls posted before the activity is torn down.
        shadowOf(Looper.getMainLooper()).idle();

        app.pause().stop().destroy();
    }
}
