/*
 * Builds failure-reason strings by suffixing a network's supplier name, so the reason records
 * which network failed; network "tnk" over its limit gives "tnk_limit_exceeded".
 */
package com.draviria.ads;

/**
 * Failure reasons that a supplier gives an ad request.
 */
public class AdValidator {

	public static String getFetchFailed(AdNetworkType adNetworkType) {
		return adNetworkType.getSupplierName() + "_fetch_failed";
	}

	public static String getLimitExceedError(AdNetworkType adNetworkType) {
		return adNetworkType.getSupplierName() + "_limit_exceeded";
	}

	public static String getLifetimeLimitExceedError(AdNetworkType adNetworkType) {
		return adNetworkType.getSupplierName() + "_lifetime_limit_exceeded";
	}

	public static String getAllAdInstalledError(AdNetworkType adNetworkType) {
		return adNetworkType.getSupplierName() + "_all_ads_installed";
	}
}
