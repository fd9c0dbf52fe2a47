package com.draviria.ads;

import android.util.Log;

import com.draviria.ads.suppliers.BaseSupplierDelegate;

import java.util.LinkedList;

/**
 * FIFO of pending ad requests. Only the two expiry-validation methods are synchronized.
 */
public class AdRequestQueue {
    private static final String TAG = AdRequestQueue.class.getName();
    private IAdSupplierListener adSupplierListener;
    private AdPreferences adPreferences;
    private LinkedList<AdWrapper> adRequestQueue;

    /**
     * Constructor
     * @param adSupplierListener
     * @param adPreferences
     */
    public AdRequestQueue(IAdSupplierListener adSupplierListener, AdPreferences adPreferences){
        this.adSupplierListener = adSupplierListener;
        this.adPreferences = adPreferences;
        adRequestQueue = new LinkedList<>();
    }

    public AdWrapper peekLast() {
        // Newest request, or null when the queue is empty.
        return adRequestQueue.peekLast();
    }

    /**
     * Clear all the requests except the last one
     * @return last AdWrapper in queue
     */
    public AdWrapper clearAdReqQueue(){
        AdWrapper tAdWrapper = null;
        // Every request but the newest is dropped, and dropped ones not yet closed are reported as
        // expired.
        while (adRequestQueue.size() > 1) {
            tAdWrapper = adRequestQueue.poll();
            if (!tAdWrapper.isClosed()) {
                String error = ShowAdErrorType.SUPPLIER_RESPONSE_EXPIRED.toString();
                adSupplierListener.logAdFetchFailed(error, tAdWrapper);
            }
        }
        // The newest is polled too, so the queue ends empty. The result is null when nothing was
        // queued.
        tAdWrapper = adRequestQueue.poll();
        if (AdConfig.DEBUG) {
            Log.d(TAG, "AdRequestQueue cleared only one adWrapper remains");
        }
        return tAdWrapper;
    }

    /**
     * Expire Validation for fetchSuccessfull
     * @param cachingStatus
     * @return tAdWrapper
     */
    public synchronized AdWrapper fetchSuccessfullExpiryValidation(BaseSupplierDelegate.CachingMode cachingStatus) {
        // On success only the newest request counts; older ones were dropped as stale.
        AdWrapper tAdWrapper = clearAdReqQueue();
        if (tAdWrapper != null && tAdWrapper.canExpireRequest(adPreferences)) {
            String error = ShowAdErrorType.SUPPLIER_RESPONSE_EXPIRED.toString();
            adSupplierListener.logAdFetchSuccessfull(error, tAdWrapper, cachingStatus);
            // A request already flagged by expireRequest is logged but gets no second expiry
            // callback.
            if (!tAdWrapper.isExpired()) {
                adSupplierListener.onAdRequestExpired(error, tAdWrapper);
            }
        }

        return tAdWrapper;
    }

    /**
     * Expire Validation for fetchFailed
     * @return tAdWrapper
     */
    public synchronized AdWrapper fetchFailedExpiryValidation(){
        // On failure only the head is removed; later requests stay queued.
        AdWrapper tAdWrapper = adRequestQueue.poll();
        if (tAdWrapper != null && tAdWrapper.canExpireRequest(adPreferences)) {
            String error = ShowAdErrorType.SUPPLIER_RESPONSE_EXPIRED.toString();
            adSupplierListener.logAdFetchFailed(error, tAdWrapper);
            if (!tAdWrapper.isExpired()) {
                adSupplierListener.onAdRequestExpired(error, tAdWrapper);
            }
        }
        return tAdWrapper;
    }

    /**
     * Set closed status
     * @param closed
     */
    public void setClosed(boolean closed){
        // Reaches only wrappers still queued at this moment.
        for (AdWrapper wrapper : adRequestQueue){
            wrapper.setClosed(closed);
        }
    }

    /**
     * Poll for a AdWrapper
     * @return head of the queue, or null if empty
     */
    public AdWrapper poll() {
        return adRequestQueue.poll();
    }

    /**
     * Add in queue
     * @param adWrapper
     */
    public void add(AdWrapper adWrapper){
        adRequestQueue.add(adWrapper);
    }

    /**
     * Check whether AdWrapper is there in AdRequestQueue or check If request is completed
     * @param adWrapper
     * @return true if a request with the same id is queued
     */
    public boolean contains(AdWrapper adWrapper) {
        boolean isContains = false;
        for (AdWrapper tAdWrapper : adRequestQueue) {
            // Matched by request id, not by object identity. Null entries are skipped.
            if(tAdWrapper != null && tAdWrapper.getAdRequestId() == adWrapper.getAdRequestId()) {
                isContains = true;
                break;
            }
        }
        return isContains;
    }

    /**
     * Expire AdRequest passed in parameter
     * @param requestId
     */
    public void expireRequest(long requestId) {
        // Flags matching requests but leaves them queued. They are reported when polled, without
        // the onAdRequestExpired callback.
        for (AdWrapper tAdWrapper : adRequestQueue) {
            if (tAdWrapper.getAdRequestId() == requestId) {
                tAdWrapper.setIsExpired(true);
            }
        }
    }
}
