/*
 * Holds the build flag, the banner size and, in mutable statics, the server endpoint URLs, along
 * with builders for preference keys. The static block fills the URLs with an empty package name,
 * so LOG_EVENT_URL and SAVE_CLICK_URL carry "package_name=&" until updateUrls runs again with the
 * real package; Aggregator's constructor does that. Each key builder only joins a fixed prefix or
 * suffix to its argument, so within one builder different arguments give different keys.
 */
package com.draviria.ads;

import com.raldalor.sdk.BuildConfig;

/**
 * SDK settings, preference keys and server URLs. Every URL is built from the server's base URL,
 * which the system property "raldalor.server" overrides.
 */
public class AdConfig {
	public static final boolean DEBUG = BuildConfig.DEBUG;

	public static final int BANNER_WIDTH = 320;
	public static final int BANNER_HEIGHT = 50;
	public static final String DUMMY_NATIVEX_AD_TITLE = "nativex_dummy_ad";
	/** seconds after which a location's priority order is worked out again */
	public static final long PRIORITY_UPDATE_INTERVAL = 3600;

	/**
	 * Set only by updateUrls; each call replaces all five together, so read them after the package
	 * name has been applied.
	 */
	public static String UPDATE_UTM_DETAILS_URL;
	public static String LOG_EVENT_URL;
	public static String CAMPAIGNS_URL;
	public static String SAVE_CLICK_URL;
	public static String ASSETS_URL;

	static {
		updateUrls("");
	}

	public static String getServerUrl() {
		// The property is read on every call, so changing "raldalor.server" later only affects the
		// URLs after the next updateUrls.
		return System.getProperty("raldalor.server", "http://api.raldalor.example");
	}

	public static void updateUrls(String pkgName) {
		// The trailing slash joins base and path; for package "com.game", LOG_EVENT_URL ends in
		// "log_event?package_name=com.game&", so callers append more parameters directly.
		String base = getServerUrl() + "/";
		UPDATE_UTM_DETAILS_URL = base + "update_utm_details?";
		LOG_EVENT_URL = base + "log_event?package_name=" + pkgName + "&";
		CAMPAIGNS_URL = base + "campaigns/";
		SAVE_CLICK_URL = base + "save_click?package_name=" + pkgName + "&";
		ASSETS_URL = base + "assets/";
	}

	/**
	 * The argument is the id from AppAdSupplier.getSupplierId: the supplier id, '#', then the
	 * trigger id.
	 */
	public static String getAdDisableKey(String supplierIdForLocation) {
		return "ad_disable_" + supplierIdForLocation;
	}

	public static String getAdOrderKey(String supplierIdForLocation) {
		return "ad_order_" + supplierIdForLocation;
	}

	public static String getAdAllocationKey(String supplierIdForLocation) {
		return "ad_allocation_" + supplierIdForLocation;
	}

	public static String getCachingEnabledKey(String supplierIdForLocation) {
		return "caching_enabled_" + supplierIdForLocation;
	}

	public static String getFetchRetryKey(String supplierName) {
		return "fetch_retry_" + supplierName;
	}

	public static String getEligibilityKey(String supplierName) {
		return "eligible_" + supplierName;
	}

	public static String getCommonParamKey(String paramName) {
		return "common_param_" + paramName;
	}

	public static String getSupplierIdKey(String supplierName) {
		return "supplier_id_" + supplierName;
	}

	public static String getTriggerIdKey(String location) {
		return "trigger_id_" + location;
	}

	public static String getAdUnitKey(String location) {
		return "ad_unit_" + location;
	}

	/**
	 * These three put the name first, unlike the other builders, which prefix their argument.
	 */
	public static String getAppIdentifierKey(String supplierName) {
		return supplierName + "_app_id";
	}

	public static String getAppSignatureKey(String supplierName) {
		return supplierName + "_app_signature";
	}

	public static String getAppNetworkKeyAuxKey(String supplierName) {
		return supplierName + "_network_key_aux";
	}

	public static String kiwiDirectAdCampaignsKey() {
		return "kiwi_direct_campaigns";
	}

	/**
	 * Keyed per platform, so each platform's refresh time and ad count are stored apart.
	 */
	public static String kiwiDirectRefreshTimeKey(String platform) {
		return "kiwi_direct_refresh_time_" + platform;
	}

	public static String kiwiDirectAdCountKey(String platform) {
		return "kiwi_direct_ad_count_" + platform;
	}
}
