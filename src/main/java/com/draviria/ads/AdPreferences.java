package com.draviria.ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's configuration, kept as strings in SharedPreferences. Values from the server are
 * first staged with cache() and written together by commitCache().
 */
public class AdPreferences {
	private static final String PREFS_NAME = "raldalor_ad_prefs";
	private final SharedPreferences prefs;
	private final Map<String, String> stagedValues = new HashMap<String, String>();

	public AdPreferences(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		return prefs.getString(key, null);
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}

	public void setString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public void setBoolean(String key, boolean value) {
		setString(key, String.valueOf(value));
	}

	public synchronized String getStringFromCache(String key) {
		return stagedValues.containsKey(key) ? stagedValues.get(key) : getString(key);
	}

	public synchronized void cache(String key, String value) {
		stagedValues.put(key, value);
	}

	public void cache(String key, boolean value) {
		cache(key, String.valueOf(value));
	}

	public synchronized void commitCache() {
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, String> e : stagedValues.entrySet()) {
			editor.putString(e.getKey(), e.getValue());
		}
		editor.apply();
		stagedValues.clear();
	}

	/**
	 * True while the network's eligibility check has not recorded a result.
	 */
	public boolean checkForEligibility(String supplierName) {
		return getString(AdConfig.getEligibilityKey(supplierName)) == null;
	}

	private long getLong(String key, long defaultValue) {
		String value = getString(key);
		return value == null ? defaultValue : Long.parseLong(value);
	}

	/** ms before the expire interval at which Timer looks for a cached ad; 0 turns Timer off */
	public long getAdrequestedTimerOffset() {
		return getLong("adrequest_timer_offset", 0);
	}

	/** ms after which an answer to an ad request is too late to show */
	public long getAdrequestedExpireInterval() {
		return getLong("adrequest_expire_interval", 30000);
	}

	public int getOptimizationPercentage() {
		return (int) getLong("optimization_percentage", 0);
	}

	public int getPollingPercentage() {
		return (int) getLong("polling_percentage", 0);
	}

	public int getKDDPercentage() {
		return (int) getLong("kdd_percentage", 0);
	}

	public void setOptimzationPercentage(int percentage) {
		setString("optimization_percentage", String.valueOf(percentage));
	}

	public void setPollingPercentage(int percentage) {
		setString("polling_percentage", String.valueOf(percentage));
	}

	public void setKDDPercentage(int percentage) {
		setString("kdd_percentage", String.valueOf(percentage));
	}
}
