/*
 * Keeps two per-location tables keyed by ad network: a limit flag that is 1 while a network is
 * usable and 0 once it is disabled or has hit a limit, and a count of fetch retries left. A
 * location's table is filled from AdPreferences when it is first read empty, or rebuilt when the
 * caller asks for an update. The "raldalor" network is entered first, then each network with a
 * supplier for that location. The update methods lower these values as fetches fail, and
 * shouldGetNextAdSupplier reads them to decide whether to move on to another supplier.
 */
package com.draviria.ads;

import android.util.Log;

import com.draviria.ads.suppliers.BaseAdSupplier;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks per-location limit and fetch retry state of ad networks and checks whether a valid supplier exists
 */

public class AdNetworkValidator {
    private static final String TAG = AdNetworkValidator.class.getName();
    private AdPreferences adPreferences;
    protected AdNetworkSupplier networkSupplier;
    /**
     * Outer key is the location category; the inner map holds the per-network flag written in
     * addNetworkToLimitExceedmap.
     */
    protected Map<String, Map<AdNetworkType, Integer>> adLimitExceedMap;
    protected Map<String, Map<AdNetworkType, Integer>> adFetchRetryMap;


    /**
     * Constructor
     * @param adPreferences
     * @param adSupplierList
     * @param networkSupplier
     */

    public AdNetworkValidator(AdPreferences adPreferences, Map<AdNetworkType, BaseAdSupplier> adSupplierList, AdNetworkSupplier networkSupplier) {
        this.adPreferences = adPreferences;
        this.networkSupplier = networkSupplier;
        adLimitExceedMap = new HashMap<String, Map<AdNetworkType, Integer>>();
        adFetchRetryMap = new HashMap<String, Map<AdNetworkType, Integer>>();
    }


    /**
     * Get Ad Limit Exceed Map
     * @param shouldUpdate
     * @return adLimitExceedMap
     */
    public Map<AdNetworkType, Integer> getAdLimitExceedMap(boolean shouldUpdate, String location) {
        Map<AdNetworkType, Integer> adLimitExceedMapForLocation = networkSupplier.getMapForLocation(location, adLimitExceedMap);
        // An empty table means the location has not been filled since creation or resetMaps; with
        // shouldUpdate set, each network's flag is overwritten from preferences.
        if (adLimitExceedMapForLocation.isEmpty() || shouldUpdate) {
            if (AdConfig.DEBUG) {
                Log.d(TAG, "GETADSUPPLIERLIST: calling in getAdLimitExceedMap of Aggregator");
            }
            // Entered before the supplier list so this network gets an entry even when no supplier
            // for the location lists it.
            AdNetworkType type = networkSupplier.getNetworkByName("raldalor");
            addNetworkToLimitExceedmap(type, location);
            for (AdNetworkType adnet :
                    networkSupplier.getAdSupplierListForLocation(location).keySet()) {
                addNetworkToLimitExceedmap(adnet, location);
            }
        }
        return adLimitExceedMapForLocation;
    }

    /**
     * Add Ad network to Limit exceed map
     * @param adnet
     */
    private void addNetworkToLimitExceedmap(AdNetworkType adnet, String location) {
        try {
            // The disable flag is looked up under a supplier id built from the network's supplier
            // name and the location.
            String adSupplierId = AppAdSupplier.getSupplierId(adPreferences, adnet.getSupplierName(), location);
            Map<AdNetworkType, Integer> adLimitExceedMapForLocation = networkSupplier.getMapForLocation(location, adLimitExceedMap);
            // Stores 1 when the disable preference is false and 0 when it is true, so a disabled
            // network reads 0 and updateAdLimitExceed reports it as exceeded.
            adLimitExceedMapForLocation.put(adnet, (adPreferences.getBoolean(AdConfig.getAdDisableKey(adSupplierId)) == false) ? 1 : 0);

        }catch (Exception e){
            Log.e(TAG, "crash for adnetwork "+adnet);
        }
    }

    /**
     * Returns Ad Fetch retry count map
     * @param shouldUpdate
     * @return adFetchRetryMap
     */

    public Map<AdNetworkType, Integer> getAdFetchRetryMap(boolean shouldUpdate, String location) {
        Map<AdNetworkType, Integer> adFetchRetryMapForLocation = networkSupplier.getMapForLocation(location, adFetchRetryMap);
        if (adFetchRetryMapForLocation.isEmpty() || shouldUpdate) {
            if (AdConfig.DEBUG) {
                Log.d(TAG, "GETADSUPPLIERLIST: calling in getAdFetchRetryMap of Aggregator");
            }
            AdNetworkType type = networkSupplier.getNetworkByName("raldalor");
            addNetworkToRetrymap(type, location);
            for (AdNetworkType adnet : networkSupplier.getAdSupplierListForLocation(location).keySet()) {
                addNetworkToRetrymap(adnet, location);
            }

        }
        return adFetchRetryMapForLocation;
    }

    /**
     * Add Ad network to Retry Map
     * @param adnet
     */
    private void addNetworkToRetrymap(AdNetworkType adnet, String location) {
        try {
            String adSupplierId = AppAdSupplier.getSupplierId(adPreferences, adnet.getSupplierName(), location);
            Map<AdNetworkType, Integer> adFetchRetryMapForLocation = networkSupplier.getMapForLocation(location, adFetchRetryMap);
            // Usable networks get the full configured retry count, parsed from the string
            // preference under the fetch-retry key; disabled ones get 0. A setting of "3" gives 3
            // retries, and a value that does not parse falls into the catch below.
            adFetchRetryMapForLocation.put(adnet,
                    (adPreferences.getBoolean(AdConfig.getAdDisableKey(adSupplierId)) == false) ?
                            Integer.parseInt(adPreferences.getString(AdConfig.getFetchRetryKey(adnet.getSupplierName())))
                            : 0);
        }catch (Exception e){
            if(AdConfig.DEBUG){
                e.printStackTrace();
            }
            if (adnet != null) // a network whose retry count can't be read is not tried
                networkSupplier.getMapForLocation(location, adFetchRetryMap).put(adnet, 0);
        }
    }

    /**
     * Update Ad Limit exceed
     * @param adWrapper
     */
    public boolean updateAdLimitExceed(AdWrapper adWrapper) {
        // Gives the comparisons below a non-null string when no reason was recorded.
        String error = adWrapper.getFailureReason();
        if (error == null){
            error = ShowAdErrorType.AD_SUPPLIER_FETCH_FAILED.toString();
        }

        AdNetworkType adnet = null;
        // The exception is swallowed, so a wrapper without a supplier leaves adnet null and skips
        // the flag update.
        try{
            adnet = adWrapper.getAdSupplier().getAdNetworkType();
        }
        catch (Exception ex) {

        }
        // Only these three limit-type errors for this network set its flag to 0; other failures
        // leave the flag as it was.
        if (adnet != null &&
        (AdValidator.getLimitExceedError(adnet).equals(error)  || AdValidator.getLifetimeLimitExceedError(adnet).equals(error)
                 || AdValidator.getAllAdInstalledError(adnet).equals(error))) {
            getAdLimitExceedMap(false, adWrapper.getLocationCategory()).put(adnet, 0);
        }
        // True when the flag is 0 or below, whether set just now or from the disable preference; a
        // network with no entry gives false.
        Integer limit = getAdLimitExceedMap(false, adWrapper.getLocationCategory()).get(adnet);
        if (limit != null && limit<=0)
        {
            return true;
        }
        return false;
    }

    /**
     * Check for valid supplier
     * @param tAdWrapper
     * @return Returns true if any valid supplier found
     */
    public boolean checkValidSupplier(AdWrapper tAdWrapper) {
        // Works on a fresh wrapper for the same location, so the caller's wrapper is never passed
        // to the checks.
        AdWrapper adWrapper = new AdWrapper(tAdWrapper.getLocationCategory(),adPreferences);
        Map <AdNetworkType, BaseAdSupplier> adSupplierListForLocation =   networkSupplier.getAdSupplierListForLocation(adWrapper.getLocationCategory());
        // Networks are tried in getAdNetworkList order, skipping those without a supplier here;
        // each check receives the wrapper returned by the one before.
        for (AdNetworkType nType :networkSupplier.getAdNetworkList()) {
            BaseAdSupplier adSupplier = adSupplierListForLocation.get(nType);
            if (adSupplier == null) {
                continue;
            }
            // A check that throws, including a null failure reason, counts as not valid and the
            // loop goes on.
            try {
                adWrapper =  adSupplier.checkAdValidity(adSupplier.getAdNetworkType(), adWrapper, adPreferences);
                if (adWrapper.getFailureReason().equals(ShowAdErrorType.NO_ERROR.toString())){
                    return true;
                }
            }
            catch (Exception ex){
                if (AdConfig.DEBUG) {
                    ex.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Reset Maps
     * @param adWrapper
     */
    public void resetMaps(AdWrapper adWrapper) {
        // Clears every location, not only this one; only the retry table is rebuilt here, while
        // the limit table is rebuilt on its next read once it is empty.
        adFetchRetryMap.clear();
        adLimitExceedMap.clear();
        getAdFetchRetryMap(true, adWrapper.getLocationCategory());

    }

    /**
     * Update Fetch Retry i.e decrease count for fetch retry
     * @param adWrapper
     */
    public void updateAdFetchRetry(AdWrapper adWrapper) {
        // Lowers the retries left, then sets the wrapper's count to configured total minus
        // remaining: with a setting of 3, the first call leaves 2 and sets 1.
        int fetchRetryValue = getAdFetchRetryMap(false, adWrapper.getLocationCategory()).get(adWrapper.getAdSupplier().getAdNetworkType());
        fetchRetryValue--;
        getAdFetchRetryMap(false, adWrapper.getLocationCategory()).put(adWrapper.getAdSupplier().getAdNetworkType(), fetchRetryValue);
        adWrapper.setFetchretry(Integer.parseInt(adPreferences.getString(AdConfig.getFetchRetryKey(adWrapper.getAdSupplier().getAdNetworkType().getSupplierName())))-fetchRetryValue);
    }

    /**
     * This method checks whether next Supplier should be fetched or not.
     * @param adWrapper
     * @return boolean
     */

    public boolean shouldGetNextAdSupplier( AdWrapper adWrapper) {
        BaseAdSupplier adSupplier =adWrapper.getAdSupplier();
        // True when there is no supplier, its retries are used up, it already failed for this
        // request, or its flag is 0; the null test comes first so later terms can dereference the
        // supplier.
        return  (adSupplier == null ||
                getAdFetchRetryMap(false,adWrapper.getLocationCategory()).get(adSupplier.getAdNetworkType()) <= 0 ||
                adWrapper.getFailedNetworkList().contains(adWrapper.getAdSupplier()) ||
                getAdLimitExceedMap(false, adWrapper.getLocationCategory()).get(adWrapper.getAdSupplier().getAdNetworkType()) <= 0);
    }
}
