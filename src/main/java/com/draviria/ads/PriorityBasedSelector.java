package com.draviria.ads;

import com.draviria.ads.suppliers.BaseAdSupplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriorityBasedSelector extends BaseSelector{
	
	/**
	 * Each list is built once, on first use for a location. Later changes to order or disable
	 * preferences are not seen here.
	 */
	private Map<String, List<AdNetworkType>> orderedSuppliers = new HashMap<String, List<AdNetworkType>>();	
	
	public PriorityBasedSelector(AdPreferences adPreferences, Map<AdNetworkType, BaseAdSupplier> adSupplierList,
			AdNetworkSupplier networkSupplier) {
		super(adPreferences, adSupplierList, networkSupplier);
	}
	
	@Override
	public BaseAdSupplier getAdSupplier(AdWrapper adWrapper) {
		for(AdNetworkType nType: getOrderedSuppliers(adWrapper.getLocationCategory())){
 			BaseAdSupplier supplier = networkSupplier.getAdSupplierListForLocation(adWrapper.getLocationCategory()).get(nType);
			if(supplier == null)
				continue;
			try {
				// Suppliers that already failed for this request are skipped. An exception during
				// the checks also skips the supplier.
				if(adWrapper.getFailedNetworkList().contains(supplier))
					continue;
				if(supplier.isRequestFromTimerButCachedAdNotAvailable(adWrapper))
					continue;
			} catch (Exception e) {
				if(AdConfig.DEBUG)
					e.printStackTrace();
				continue;
			}
			return supplier;
		}
		return null;
	}
	
	/**
	 * 
	 * All the Ad Suppliers which should be enabled, are added to the list.The order of this list is 
	 * equivalent to the PRIORITY. Thus on accessing the Ad Suppliers in a sequential way will yield 
	 * in the fulfillment of PRIORITY based logic.  
	 */
	List<AdNetworkType> getOrderedSuppliers(String location){
		if(orderedSuppliers.get(location) == null)
			orderedSuppliers.put(location, new ArrayList<AdNetworkType>());
		List<AdNetworkType> orderedSuppliersForLocation = orderedSuppliers.get(location);
		
		// With no enabled supplier, the list stays empty and is rebuilt on every call.
		if(orderedSuppliersForLocation.isEmpty()){
			Comparator<AdNetworkType> comparator = new Comparator<AdNetworkType>() {
				@Override
				public int compare(AdNetworkType c1, AdNetworkType c2) {
					// Ascending: a lower order value means a higher priority.
					return getOrder(c1, location) - getOrder(c2, location);
				}
				
			};
			
			for(AdNetworkType adnet:networkSupplier.getAdSupplierListForLocation(location).keySet()){
				String adSupplierId = AppAdSupplier.getSupplierId(adPreferences, adnet.getSupplierName(), location);
				if(!adPreferences.getBoolean(AdConfig.getAdDisableKey(adSupplierId)))
					orderedSuppliersForLocation.add(adnet);
			}
			
			Collections.sort(orderedSuppliersForLocation, comparator);
		}
		return orderedSuppliersForLocation;
	}
	
	/**
	 * Returns the priority order configured for the given ad network at the location.
	 * @return int priority value.
	 */

	protected int getOrder(AdNetworkType nType, String location){
		String adSupplierId = AppAdSupplier.getSupplierId(adPreferences, nType.getSupplierName(), location);
		return Integer.parseInt(adPreferences.getString(AdConfig.getAdOrderKey(adSupplierId)));
	}
	
}
