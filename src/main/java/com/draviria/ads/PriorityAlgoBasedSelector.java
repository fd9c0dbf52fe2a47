/*
 * Picks an ad supplier for a request in two stages: it first draws a purpose state once per
 * request from the optimization, polling and direct-deal percentages, then walks a per-location
 * priority list built for that state. getAdSupplier stores the drawn purpose on the AdWrapper and
 * marks the wrapper as tested, so later calls for the same wrapper pass state 0.
 * getOrderedSuppliers caches each location's list and re-sorts it through getOrder when the update
 * interval passes or the state changes. redistributePercentages forces the three percentages to
 * sum to 100 and writes them back to the preferences.
 */
package com.draviria.ads;

import android.util.Log;

import com.draviria.ads.suppliers.BaseAdSupplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriorityAlgoBasedSelector extends BaseSelector {

	/**
	 * The percentages start at 0, so the first getAdSupplier call always loads them from
	 * preferences.
	 */
	private int optimizatioPercentage = 0;
	private int pollingPercentage = 0;
	private int kddPercentage = 0;
	
	/**
	 * Per location: the cached list, its last sort time in seconds and the state it was sorted
	 * for; the last two are written together on each re-sort.
	 */
	private Map<String, List<AdNetworkType>> orderedSuppliers = new HashMap<String, List<AdNetworkType>>();
	private Map<String, Long> lastUpdatetimePerLocationMap = new HashMap<String, Long>();
	private Map<String, Integer> sortedStatePerLocationMap = new HashMap<String, Integer>();
	
	public PriorityAlgoBasedSelector(AdPreferences adPreferences, Map<AdNetworkType, BaseAdSupplier> adSupplierList,
			AdNetworkSupplier networkSupplier) {
		super(adPreferences, adSupplierList, networkSupplier);
	}
	
	
	@Override
	public BaseAdSupplier getAdSupplier(AdWrapper adWrapper) {
		
		if(AdConfig.DEBUG){
			Log.i(tag, "Deciding AdSupplier to serve the ad request, the priorities for respective Ad Networks for location: " + adWrapper.getLocationCategory() + " are - ");
			for(AdNetworkType at: AdNetworkType.getAdNetworks(adPreferences)) {
				String adSupplierId = AppAdSupplier.getSupplierId(adPreferences, at.getSupplierName(), adWrapper.getLocationCategory());
				int orderValue = Integer.parseInt(adPreferences.getString(AdConfig.getAdOrderKey(adSupplierId)));
				boolean enabled = !adPreferences.getBoolean(AdConfig.getAdDisableKey(adSupplierId));
				Log.i(tag, at.getSupplierName().toUpperCase() + ": Order = " + orderValue + " Enabled = " + enabled);
			}
		}
		
		// Reload the percentages when they don't sum up to 100.
		if(optimizatioPercentage+pollingPercentage+kddPercentage != 100){
			optimizatioPercentage = adPreferences.getOptimizationPercentage();
			pollingPercentage = adPreferences.getPollingPercentage();
			kddPercentage = adPreferences.getKDDPercentage();
			// Only stored values that miss 100 are normalized; after that the fields sum to 100
			// and are not reloaded.
			if(optimizatioPercentage+pollingPercentage+kddPercentage != 100)
				redistributePercentages(optimizatioPercentage, pollingPercentage, kddPercentage);
		}
		
		int state = 0;
		if(!adWrapper.isPostProbabilisticTest()){	
			int pollPercent = pollingPercentage;
			int kddPercent = kddPercentage;
			String adSupplierId = AppAdSupplier.getSupplierId(adPreferences, "kiwi", adWrapper.getLocationCategory());
			// If the direct-deal supplier is disabled here, its share drops out, so that part of
			// the draw falls through to polling or optimization.
			if(adPreferences.getBoolean(AdConfig.getAdDisableKey(adSupplierId))){
				kddPercent = 0;
			}
			// With kdd 10 and poll 20, a draw of 0-9 gives direct deal, which a second draw
			// against the polling share splits into state 4 or 3. A draw of 10-29 gives state 2
			// (polling), and 30-99 gives state 1 (optimization).
			int randomNum = random.nextInt(100);
			if(randomNum < kddPercent){
				int randomNum2 = random.nextInt(100);
				if(randomNum2 < pollPercent){
					state = 4;
				}else{
					state = 3;
				}
			}else if(randomNum < kddPercent + pollPercent){
				state = 2;
			}else{
				state = 1;
			}
			if(state == 1){
				adWrapper.setImpressionPurpose("optimization");
			}else if(state == 2){
				adWrapper.setImpressionPurpose("polling");
			}else{
				adWrapper.setImpressionPurpose("kdd");
			}
			// Retries with this wrapper skip the draw and use state 0.
			adWrapper.setPostProbabilisticTest(true);
		}
		
		List<AdNetworkType> list = getOrderedSuppliers(adWrapper.getLocationCategory(), state);
		if(AdConfig.DEBUG){
			Log.d(tag, "State = " + state +", and the list of Ordered Suppliers is given below" );
			for(AdNetworkType at: list)
				Log.d(tag, at.getSupplierName() );
		}
		// A null return means no candidate in the list was usable.
		for(AdNetworkType nType: list){
 			BaseAdSupplier supplier = networkSupplier.getAdSupplierListForLocation(adWrapper.getLocationCategory()).get(nType);
			if(supplier == null)
				continue;
			try {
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
	List<AdNetworkType> getOrderedSuppliers(String location, int state){
		if(orderedSuppliers.get(location) == null)
			orderedSuppliers.put(location, new ArrayList<AdNetworkType>());
		List<AdNetworkType> orderedSuppliersForLocation = orderedSuppliers.get(location);
		
		// With state 0 and a non-empty list, the cached list is returned unchanged. The list
		// object lives in the map, so the edits below persist.
		if(state > 0 || orderedSuppliersForLocation.isEmpty()){
			boolean forceUpdateForThisLocation = false;
			if(lastUpdatetimePerLocationMap.get(location) == null || lastUpdatetimePerLocationMap.get(location) == 0){
				forceUpdateForThisLocation = true;
			}else if(lastUpdatetimePerLocationMap.get(location) + AdConfig.PRIORITY_UPDATE_INTERVAL < System.currentTimeMillis()/1000){
				forceUpdateForThisLocation = true;
			}else if(state != sortedStatePerLocationMap.get(location)){ // sorted for another state, whose orders may differ
				forceUpdateForThisLocation = true;
			}
			
			if(orderedSuppliersForLocation.isEmpty() || forceUpdateForThisLocation){
				orderedSuppliersForLocation.clear();
				Comparator<AdNetworkType> comparator = new Comparator<AdNetworkType>() {
					@Override
					public int compare(AdNetworkType c1, AdNetworkType c2) {
						return getOrder(c1, location, state) - getOrder(c2, location, state);
					}
					
				};
		
				
				for(AdNetworkType adnet:networkSupplier.getAdSupplierListForLocation(location).keySet()){
					String adSupplierId = AppAdSupplier.getSupplierId(adPreferences, adnet.getSupplierName(), location);
					// Direct-deal networks are left out of the sort and are placed separately
					// below.
					if(!adPreferences.getBoolean(AdConfig.getAdDisableKey(adSupplierId)) && !AdNetworkType.isKiwiDirectDealAd(adnet.getSupplierName()))
						orderedSuppliersForLocation.add(adnet);
				}
				
				Collections.sort(orderedSuppliersForLocation, comparator);
				lastUpdatetimePerLocationMap.put(location, System.currentTimeMillis()/1000);
				sortedStatePerLocationMap.put(location, state);
			}
			
			//checking for direct deal at top
			try{
				for(AdNetworkType at: networkSupplier.getAdSupplierListForLocation(location).keySet()){
					if(AdNetworkType.isKiwiDirectDealAd(at.getSupplierName())){
						// Direct deal leads only in states 3 and 4; otherwise it stays only as the
						// sole entry when nothing else is enabled.
						orderedSuppliersForLocation.remove(at);
						if(state > 2)
							orderedSuppliersForLocation.add(0, at);
						else if(orderedSuppliersForLocation.isEmpty())
							orderedSuppliersForLocation.add(at);
					}
				}
			}catch(Exception e){
				if(AdConfig.DEBUG){
					Log.d(tag, "Some exception while generating the ordered suppliers list for placement: " + location);
				}
				e.printStackTrace();
			}
		}
		
		return orderedSuppliersForLocation;
	}
	
	/**
	 * Returns the priority order configured for the given ad network at the location.
	 * @return int priority value.
	 */

	protected int getOrder(AdNetworkType nType, String location, int state){
		String adSupplierId = AppAdSupplier.getSupplierId(adPreferences, nType.getSupplierName(), location);
		int mixedOrderValue = Integer.parseInt(adPreferences.getString(AdConfig.getAdOrderKey(adSupplierId)));
		int actualOrder = mixedOrderValue;
		// Example: order 2005 sorts as 5 in states 2 and 4, but as 2005 in states 0, 1 and 3.
		if(mixedOrderValue >= 1000 && state != 0 && state % 2 == 0){ // Even states drop the thousands part of the order value
			actualOrder = mixedOrderValue%1000;
		}
		return actualOrder;
	}
	
	/**
	 * This method is used to normalize the percentages in case they are negative or do not sum
	 *  up to 100.
	 */
	private void redistributePercentages(int optPercent, int pollPercent, int kddPercent){
		if(optPercent < 0){
			optPercent = 0;
		}
		if(pollPercent < 0){
			pollPercent = 0;
		}
		if(kddPercent < 0){
			kddPercent = 0;
		}
		
		// Truncation leftovers go to optimization: 30, 30, 30 become 33 each, and optimization
		// becomes 34. If all three are zero, each product is NaN and casts to 0, so optimization
		// gets 100.
		float ratio = 100f/((optPercent+pollPercent+kddPercent));
		optPercent = (int)(optPercent * ratio);
		pollPercent = (int)(pollPercent * ratio);
		kddPercent = (int)(kddPercent * ratio);
		int diff = 100 - (optPercent+pollPercent+kddPercent);
		optPercent += diff;
		adPreferences.setOptimzationPercentage(optPercent);
		optimizatioPercentage = optPercent;
		adPreferences.setPollingPercentage(pollPercent);
		pollingPercentage = pollPercent;
		adPreferences.setKDDPercentage(kddPercent);
		kddPercentage = kddPercent;
	}

}
