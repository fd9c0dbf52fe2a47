/*
 * Holds one parameter record from the server and applies it to AdPreferences in update. A name
 * containing "_global_check" with the value "false", in any case, disables that supplier at every
 * location in the cached "location_list". Any other name is cached under its common-param key, and
 * a global check with any other value changes nothing.
 */
package com.draviria.ads;

import android.util.Log;

/**
 * This class represents the record for a common param received from the server.
 * */

public class CommonParam {
	public int id;
	public int version;
	public String paramName, paramValue;
	
	public void update(final AdPreferences adPreferences) {
		if(AdConfig.DEBUG)
			Log.d("CommonParam", "CommonParam: update common param from server - "+paramName+", " +
					"value: "+paramValue);
		
		if (paramName.contains("_global_check")) {
			String supplierName = paramName.replace("_global_check", "");
			if (paramValue.equalsIgnoreCase("false")) {
				String locationListString = adPreferences.getString("location_list");
				
				// With no cached location list, nothing is disabled.
				if (locationListString != null) {
					String[] locationList = locationListString.split("#");
					
					String adPropertyStr;
					for(String location : locationList) {
						if(AdConfig.DEBUG)
							Log.d("CommonParam", "CommonParam: Disabling for location - "+location+", supplier: "+supplierName);
						adPropertyStr = getSupplierIdForLocationFromCache(adPreferences, supplierName, location);
						adPreferences.cache(AdConfig.getAdDisableKey(adPropertyStr), true);
					}
				}
			}
		} else {
			adPreferences.cache(AdConfig.getCommonParamKey(paramName), paramValue);
		}
		
		
	}
	
	/**
	 * Joins the cached supplier id and the location's trigger id with "#".
	 */
	public static String getSupplierIdForLocationFromCache(AdPreferences adPreferences, String supplierName, String location) {
		return adPreferences.getStringFromCache(AdConfig.getSupplierIdKey(supplierName))
				+ "#"
				+ adPreferences.getStringFromCache(AdConfig.getTriggerIdKey(location));
	}
	
}
