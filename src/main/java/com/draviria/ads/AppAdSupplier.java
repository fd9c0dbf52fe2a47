package com.draviria.ads;

public class AppAdSupplier {

	/**
	 * Returns the id of a supplier at a location: the suffix of its disable, order and allocation keys.
	 */
	public static String getSupplierId(AdPreferences adPreferences, String supplierName, String location) {
		return adPreferences.getString(AdConfig.getSupplierIdKey(supplierName))
				+ "#"
				+ adPreferences.getString(AdConfig.getTriggerIdKey(location));
	}
}
