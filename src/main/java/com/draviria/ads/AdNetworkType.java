/*
 * Wraps a supplier name as a network identity, equal and hashed by that name alone, and parses the
 * configured network list from preferences. AdNetworkSupplier keys its supplier map by these
 * objects, so two instances with the same name find the same entry.
 */
package com.draviria.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad network, known by its supplier name ("mopub", "raldalor", "kiwi", ...).
 */
public class AdNetworkType {
	private final String supplierName;

	AdNetworkType(String supplierName) {
		this.supplierName = supplierName;
	}

	public String getSupplierName() {
		return supplierName;
	}

	/**
	 * The networks configured under "network_list", '#'-separated.
	 */
	public static List<AdNetworkType> getAdNetworks(AdPreferences adPreferences) {
		List<AdNetworkType> networks = new ArrayList<AdNetworkType>();
		String networkList = adPreferences.getString("network_list");
		if (networkList != null) {
			// For "mopub#kiwi##tnk", split leaves an empty piece between the double '#'; it is
			// skipped, leaving three networks. Duplicate names are all kept.
			for (String name : networkList.split("#")) {
				if (!name.isEmpty())
					networks.add(new AdNetworkType(name));
			}
		}
		return networks;
	}

	/**
	 * Only the exact name "kiwi" counts here, while supplier creation accepts any name starting
	 * with "kiwi".
	 */
	public static boolean isKiwiDirectDealAd(String supplierName) {
		return "kiwi".equals(supplierName);
	}

	@Override
	public boolean equals(Object o) {
		// Exact, case-sensitive comparison, matching hashCode below.
		return o instanceof AdNetworkType && supplierName.equals(((AdNetworkType) o).supplierName);
	}

	@Override
	public int hashCode() {
		return supplierName.hashCode();
	}

	@Override
	public String toString() {
		return supplierName;
	}
}
