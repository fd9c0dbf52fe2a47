/*
 * Static bridge that forwards leaderboard calls to MainActivity's static game-services methods.
 * initLeaderboard must run first: it stores the activity and starts sign-in, and every other call
 * returns early while the stored activity is null. A score goes either to the single id from
 * setLeaderId or to an id chosen by position from the list built by addLeaderId.
 */
package com.torletor.Google;

import android.app.Activity;
import android.util.Log;

import com.galtefen.candykeno.gp.MainActivity;

import java.util.ArrayList;

public class GoogleLeaderboard
{
	private static final String  TAG = "GoogleLeaderboard";
	/**
	 * Stays empty, and is sent as is by sendScore, until setLeaderId is called.
	 */
	protected static String        leaderId = "";
	protected static ArrayList<String>        leaderIds = null;
	protected static Activity      s_activity = null;
	protected static int mState = 0;

    public static void setLeaderId(String _leaderId)
    {
		Log.v(TAG, "setLeaderId() is called... leaderId = " + _leaderId);
		leaderId = _leaderId;
	}
	public static void addLeaderId(String _leaderId)
	{
		Log.v(TAG, "addLeaderId() is called... leaderId = " + _leaderId);
		// The list is created on first use and keeps insertion order, so sendScores' index is the
		// position of the add call.
		if (leaderIds == null) {
			leaderIds = new ArrayList<String>();
		}
		leaderIds.add(_leaderId);
	}

    public static void sendScore(long score)
    {
        Log.v(TAG, String.format("sendScore(%d)", score));
        if(s_activity == null)
        {
            Log.e(TAG, "sendScore is null");
            return;
        }
        try {
			// The cast keeps the low 32 bits, so 3000000000 becomes -1294967296.
			MainActivity.updateTopScoreLeaderboard(leaderId, (int) score);

        } catch (Exception e) {
			Log.e("MainActivity", "exception eee");
        }
    }
	public static void sendScores(int leaderIdx, long score)
	{
		Log.v(TAG, String.format(">>> sendScores(%d, %d)", leaderIdx, score));
		if(s_activity == null)
		{
			Log.e(TAG, "sendScore is null");
			return;
		}

		String _leaderId = "";
		// The index must be in 0..size-1. With two ids added, an index of 2 logs and returns
		// without sending.
		if (leaderIds != null && leaderIdx>=0 && leaderIdx<=leaderIds.size()-1) {
			_leaderId = leaderIds.get(leaderIdx);
		}
		else {
			Log.v(TAG, String.format(">>> getLeaderId failed", leaderIdx, score));
			return;
		}

		try {
			MainActivity.updateTopScoreLeaderboard(_leaderId, (int) score);

		} catch (Exception e) {
			Log.e("MainActivity", "exception eee");
		}
	}
	public static void showLeaderboard()
	{
		Log.v(TAG, "showLeaderboard()");
		if(s_activity == null)
		{
			Log.e(TAG, "sendScore is null");
			return;
		}
		try {
			MainActivity.showLeaderboards();

		} catch (Exception e) {
			Log.e("MainActivity", "exception eee");
		}
	}

	public static void initLeaderboard(Activity activity)
	{
		Log.v(TAG, "initLeaderboard");
		s_activity = activity;
		// A sign-in exception is only logged, and the activity is already stored, so later calls
		// still go through.
		try {
			MainActivity.gameServicesSignIn();

		} catch (Exception e) {
			Log.e("MainActivity", "exception eee");
		}

	}
}
