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

		/**
		 * Keeps the larger score for every leaderboard, whereas Play Games follows each
		 * leaderboard's own order.
		 */
		public static void submitScore(GoogleApiClient apiClient, String id, long score) {
			Long old = best.get(id);
			if (old == null || score > old) {
				best.put(id, score);
			}
		}

		public static Long getBestScore(String id) {
			return best.get(id);
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}
	}

	public static final class Achievements {
		private static final Set<String> unlocked = new HashSet<String>();
		private static final Map<String, Integer> steps = new HashMap<String, Integer>();

		public static void unlock(GoogleApiClient apiClient, String id) {
			unlocked.add(id);
		}

		/**
		 * Reaching any count never unlocks the achievement here, unlike Play Games, where reaching
		 * its total steps unlocks it.
		 */
		public static void setSteps(GoogleApiClient apiClient, String id, int numSteps) {
			steps.put(id, Math.max(getSteps(id), numSteps));
		}

		public static boolean isUnlocked(String id) {
			return unlocked.contains(id);
		}

		public static int getSteps(String id) {
			Integer stored = steps.get(id);
			return stored == null ? 0 : stored;
		}

		public static Intent getAchievementsIntent(GoogleApiClient apiClient) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}
	}

	public static final class Players {
		public static Player getCurrentPlayer(GoogleApiClient apiClient) {
			return new Player() {
				@Override
				public String getDisplayName() {
					return "Local Player";
				}
			};
		}
	}
}
