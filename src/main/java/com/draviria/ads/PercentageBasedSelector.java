package com.draviria.ads;

import android.util.Log;

import com.draviria.ads.suppliers.BaseAdSupplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PercentageBasedSelector extends BaseSelector {
	/**
	 * Allocation maps per location, passed to getMapForLocation; resetMaps clears it.
	 */
	private Map<String, Map<AdNetworkType,Integer>> adShownAllocationMap = new HashMap<String, Map<AdNetworkType,Integer>>();
	
	public PercentageBasedSelector(AdPreferences adPreferences, Map<AdNetworkType,BaseAdSupplier> adSupplierList, AdNetworkSupplier networkSupplier){
		super(adPreferences, adSupplierList, networkSupplier);
	}
	
	private Map<AdNetworkType, Integer> getAdAllocationMap(String location){
		Map<AdNetworkType, Integer> adAllocationMapForLocation = networkSupplier.getMapForLocation(location, adShownAllocationMap);

		// An empty map is filled in place from preferences, then the weight of disabled suppliers
		// is moved to the rest.
		if(adAllocationMapForLocation.isEmpty()){
			if(AdConfig.DEBUG)
				Log.d(tag, "GETADSUPPLIERLIST: calling in getAdAllocaionMap of Aggregator");
			
			for (AdNetworkType adnet : networkSupplier.getAdSupplierListForLocation(location).keySet()) {
				try{
					String adSupplierId = AppAdSupplier.getSupplierId(adPreferences, adnet.getSupplierName(), location);
					// A network whose allocation value is missing or not an integer is left out of
					// the map and so gets no weight.
					adAllocationMapForLocation.put(adnet,	Integer.parseInt(adPreferences.getString(AdConfig.getAdAllocationKey(adSupplierId))));
				} catch(Exception e) {
					if(AdConfig.DEBUG)
						Log.e(tag, "crash for adnetwork "+ adnet.getSupplierName());
				}
			}
	
			List<BaseAdSupplier> exclusionList = new ArrayList<BaseAdSupplier>();
			Map<AdNetworkType, BaseAdSupplier> allSuppliers = networkSupplier.getAdSupplierListForLocation(location);
			for(AdNetworkType adnet: networkSupplier.getAdSupplierListForLocation(location).keySet()){
				try {
					String adSupplierId = AppAdSupplier.getSupplierId(adPreferences, adnet.getSupplierName(), location);
					if(adPreferences.getBoolean(AdConfig.getAdDisableKey(adSupplierId))){
						exclusionList.add(allSuppliers.get(adnet));
					}
				} catch(Exception e) {
					Log.e(tag, "crash for adnetwork " + adnet);
				}
			}

			// Disabled suppliers end at zero and their share goes to the enabled ones.
			redistributeSupplierWeight(allSuppliers, adAllocationMapForLocation, exclusionList);
		}
		return adAllocationMapForLocation;
	}
	
	/**
	 * This method will return the selected ad supplier on the basis of percentage that each supplier has.
	 */
	@Override
	public BaseAdSupplier getAdSupplier(AdWrapper adWrapper) {
		// Copied because the failed-network redistribution and the running totals overwrite
		// values, and the location map must keep plain weights.
		Map<AdNetworkType, Integer> adShownAllocationMapForThisRequest = new HashMap<AdNetworkType, Integer>(getAdAllocationMap(adWrapper.getLocationCategory()));
		redistributeSupplierWeight(networkSupplier.getAdSupplierListForLocation(adWrapper.getLocationCategory()), adShownAllocationMapForThisRequest, adWrapper.getFailedNetworkList());
		int cumulativeWeight = assignCumulativeWeight(adWrapper, adShownAllocationMapForThisRequest);
		// Zero when the map is empty or every weight has dropped to zero; then null is returned.
		if(cumulativeWeight > 0){
			// randWeight lies in [0, total). With weights A 30 and B 70 the bounds are 30 and 100,
			// so 45 picks B.
			int randWeight = random.nextInt(cumulativeWeight);
			for(AdNetworkType cAdNetwork: adShownAllocationMapForThisRequest.keySet()){
				if(randWeight < adShownAllocationMapForThisRequest.get(cAdNetwork)){
					BaseAdSupplier adSupplier = networkSupplier.getAdSupplierListForLocation(adWrapper.getLocationCategory()).get(cAdNetwork);
					// Skipping falls through to the next entry in iteration order, because later
					// bounds are never lower.
					if(adSupplier != null)
						if(adSupplier.isRequestFromTimerButCachedAdNotAvailable(adWrapper))
							continue;
					return adSupplier;
				}
			}			
		}
		return null;
	}
	
	/**
	 * Assigns cumulative weight to each of the ad supplier on the basis of percentage specified
	 * in ad preferences passed. Second param is a map of ad types and percentage each ad has.
	 */
	private int assignCumulativeWeight(AdWrapper adWrapper, Map<AdNetworkType, Integer> adShownAllocationMapForThisRequest){
		int cumulativeWeight = 0;
		// Turns weights into running totals in iteration order: 20, 30, 50 becomes 20, 50, 100.
		for(AdNetworkType cAdNetwork: adShownAllocationMapForThisRequest.keySet()){
			cumulativeWeight += adShownAllocationMapForThisRequest.get(cAdNetwork);
			adShownAllocationMapForThisRequest.put(cAdNetwork, cumulativeWeight);
		}
		return cumulativeWeight;
	}
	
	/**
	 *	This method redistributes percentage of the excluded suppliers
	 * (list of suppliers which were either disabled or the suppliers which provided no ads) on the basis of
	 * the percentage provided.
	 * 
	 * @param Super set of all suppliers.
	 * @param Map of suppliers and their corresponding weights.
	 * @param list of suppliers which are to be excluded from the Super Set.
	 */
	private void redistributeSupplierWeight(Map<AdNetworkType, BaseAdSupplier> allSuppliers,  
			Map<AdNetworkType, Integer> suppliersMap, List<BaseAdSupplier> exclusionList){
		
		float cumulativeWeight = 0, failedSupplierWeight = 0;
		for(AdNetworkType cAdNetwork:suppliersMap.keySet()){
			cumulativeWeight += suppliersMap.get(cAdNetwork);
			// Matched on the supplier instance, so the list must hold the same objects that
			// allSuppliers returns.
			if(exclusionList.contains(allSuppliers.get(cAdNetwork)))
				failedSupplierWeight += suppliersMap.get(cAdNetwork);
		} 
		
		// Stays -1 when all weight is excluded, so every remaining supplier also drops to zero.
		float fraction = -1;
		if(cumulativeWeight > failedSupplierWeight)
			fraction = failedSupplierWeight/(cumulativeWeight - failedSupplierWeight); // Calculating the weight to be added in each of remaining suppliers
		
		// Only networks in both maps are rescaled; other entries keep their weight.
		for(AdNetworkType iadNetwork : allSuppliers.keySet()){
			if(!suppliersMap.containsKey(iadNetwork))
				continue; // no allocation configured: never selected
			float multiplier = 1;
			if(exclusionList.contains(allSuppliers.get(iadNetwork)))
				multiplier  = 0f;
			else
				multiplier += fraction;
			// Truncates. For 50, 30, 20 with the 20 excluded, the fraction is 0.25, giving 62, 37
			// and 0 (total 99).
			suppliersMap.put(iadNetwork, (int) (suppliersMap.get(iadNetwork)*multiplier));
		}
	}
	
	public void resetMaps() {
		adShownAllocationMap.clear();
	}
	
}
