package com.draviria.ads;

import android.app.Activity;

import com.draviria.ads.suppliers.BaseAdSupplier;
import com.draviria.ads.suppliers.ImobileAdSupplier;
import com.draviria.ads.suppliers.KiwiAdSupplier;
import com.draviria.ads.suppliers.MopubAdSupplier;
import com.draviria.ads.suppliers.PlayhavenAdSupplier;
import com.draviria.ads.suppliers.RaldalorAdSupplier;
import com.draviria.ads.suppliers.TnkAdSupplier;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes one supplier for each configured network and serves them for every configured location.
 */
public class AdNetworkSupplier {
	private final Map<AdNetworkType, BaseAdSupplier> adSupplierList = new LinkedHashMap<AdNetworkType, BaseAdSupplier>();
	private final AdPreferences adPreferences;

	public AdNetworkSupplier(Activity activity, IAdSupplierListener adSupplierListener, AdPreferences adPreferences) {
		this.adPreferences = adPreferences;
		for (AdNetworkType type : AdNetworkType.getAdNetworks(adPreferences)) {
			BaseAdSupplier supplier = createSupplier(activity, adSupplierListener, type);
			if (supplier != null)
				adSupplierList.put(type, supplier);
		}
	}

	/**
	 * Makes the supplier of a network by the start of its name; "mopub_2" is a second MoPub network.
	 */
	private BaseAdSupplier createSupplier(Activity activity, IAdSupplierListener listener, AdNetworkType type) {
		String name = type.getSupplierName();
		if (name.startsWith("mopub"))
			return new MopubAdSupplier(activity, listener, adPreferences, type);
		if (name.startsWith("imobile"))
			return new ImobileAdSupplier(activity, listener, adPreferences, type);
		if (name.startsWith("tnk"))
			return new TnkAdSupplier(activity, listener, adPreferences, type);
		if (name.startsWith("playhaven"))
			return new PlayhavenAdSupplier(activity, listener, adPreferences, type);
		if (name.startsWith("raldalor"))
			return new RaldalorAdSupplier(activity, listener, adPreferences, type);
		if (name.startsWith("kiwi"))
			return new KiwiAdSupplier(activity, listener, adPreferences, type);
		return null;
	}

	public Map<AdNetworkType, BaseAdSupplier> getAdSupplierList() {
		return adSupplierList;
	}

	/**
	 * Returns the map kept for the location in map, putting an empty one there first if there is none.
	 */
	public Map<AdNetworkType, Integer> getMapForLocation(String location, Map<String, Map<AdNetworkType, Integer>> map) {
		Map<AdNetworkType, Integer> mapForLocation = map.get(location);
		if (mapForLocation == null) {
			mapForLocation = new HashMap<AdNetworkType, Integer>();
			map.put(location, mapForLocation);
		}
		return mapForLocation;
	}

	public AdNetworkType getNetworkByName(String supplierName) {
		for (AdNetworkType type : adSupplierList.keySet()) {
			if (type.getSupplierName().equals(supplierName))
				return type;
		}
		return null;
	}

	/**
	 * The suppliers of a location of "location_list"; none for any other location.
	 */
	public Map<AdNetworkType, BaseAdSupplier> getAdSupplierListForLocation(String location) {
		String locationList = adPreferences.getString("location_list");
		if (locationList != null && ("#" + locationList + "#").contains("#" + location + "#"))
			return adSupplierList;
		return Collections.emptyMap();
	}

	public Iterable<AdNetworkType> getAdNetworkList() {
		return adSupplierList.keySet();
	}

	/**
	 * True if a supplier other than the request's own has an ad cached for its location.
	 */
	public boolean isCachedAdExistForLocation(AdWrapper adWrapper) {
		for (BaseAdSupplier supplier : getAdSupplierListForLocation(adWrapper.getLocationCategory()).values()) {
			if (supplier != adWrapper.getAdSupplier() && supplier.isAdCached(adWrapper.getLocationCategory()))
				return true;
		}
		return false;
	}
}
