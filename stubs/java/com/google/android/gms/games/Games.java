// Stand-in for Google Play Games: keeps the best score per leaderboard and the achievements'
// progress in memory, and answers with plain Intents and a local player.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
	public static final Object API = "Games.API";
	public static final Object SCOPE_GAMES = "https://www.googleapis.com/auth/games";

	public static final class Leaderboards {
		private static final Map<String, Long> best = new HashMap<String, Long>();

		public static void submitScore(GoogleApiClient c, String id, long score) {
			Long old = best.get(id);
			if (old == null || score > old) {
				best.put(id, score);
			}
		}

		public static Long getBestScore(String id) {
			return best.get(id);
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient c) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}
	}

	public static final class Achievements {
		private static final Set<String> unlocked = new HashSet<String>();
		private static final Map<String, Integer> steps = new HashMap<String, Integer>();

		public static void unlock(GoogleApiClient c, String id) {
			unlocked.add(id);
		}

		public static void setSteps(GoogleApiClient c, String id, int numSteps) {
			steps.put(id, Math.max(getSteps(id), numSteps));
		}

		public static boolean isUnlocked(String id) {
			return unlocked.contains(id);
		}

		public static int getSteps(String id) {
			Integer s = steps.get(id);
			return s == null ? 0 : s;
		}

		public static Intent getAchievementsIntent(GoogleApiClient c) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}
	}

	public static final class Players {
		public static Player getCurrentPlayer(GoogleApiClient c) {
			return new Player() {
				@Override
				public String getDisplayName() {
					return "Local Player";
				}
			};
		}
	}
}
