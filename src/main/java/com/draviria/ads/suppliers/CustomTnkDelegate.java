/*
 * Adapts TNK ad callbacks into ad supplier listener calls for a TnkAdSupplier. A show either only
 * grants eligibility, when preferences say the network needs it, or validates the pending request
 * and reports a successful load. A failure validates the pending request and reports a failed
 * load. Caching is fixed off, and close and click events report whichever wrapper setAdWrapper
 * last stored.
 */
package com.draviria.ads.suppliers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdNetworkType;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdValidator;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.events.EventManager;
import com.tnkfactory.ad.TnkAdListener;

public class CustomTnkDelegate extends BaseSupplierDelegate implements TnkAdListener{
    
	private IAdSupplierListener adSupplierListener;
	
	private Context             context;
	
	@SuppressWarnings("unused")
	private Handler             handler;
	
	private AdWrapper           adWrapper;
	
	@SuppressWarnings("unused")
	private CachingMode         cachingMode;
	
	private AdPreferences       prefs;
	
	private static final String TAG = CustomTnkDelegate.class.getName();

	public CustomTnkDelegate(TnkAdSupplier adSupplier, Context context, IAdSupplierListener adSupplierListener, AdPreferences prefs, Handler handler) {
		
		this.context              = context;
        this.adSupplierListener   = adSupplierListener;
        this.prefs                = prefs;
        this.handler              = handler;
		mAdSupplier = adSupplier;
	}

    @Override
    public void setAdWrapper(AdWrapper adWrapper) {
        this.adWrapper = adWrapper;
    }

    @Override
    public AdWrapper getAdWrapper() {
        return adWrapper;
    }

    /**
     * Always CACHE_DISABLED, and the setter ignores its argument, so the BEING_CACHED check in
     * onFailedToReceiveAd always passes.
     */
    @Override
    public CachingMode getCachingStatus() {
        return CachingMode.CACHE_DISABLED;
    }

    @Override
    public void setCachingStatus(CachingMode cachingStatus) {
    }


    @Override
    public void onClose(int type) {
        // Codes 0 and 2 report user_closed, and 1 reports a click followed by user_clicked; other
        // codes are ignored. The wrapper passed may be null if none was set.
        switch(type) {

            case 0:
            	//user clicked on close button
                adSupplierListener.onAdClosed(adWrapper, "user_closed");
                break;
            case 1:
            	//user clicked on the ad
            	adSupplierListener.onAdClicked(adWrapper);
                adSupplierListener.onAdClosed(adWrapper, "user_clicked");
                break;
            case 2:
            	adSupplierListener.onAdClosed(adWrapper, "user_closed");
                break;
            default:
                break;
        }
    }

    @Override
    public void onShow() {
        
        //success
        getAdSupplier().onAdNetworkCall("onShow");
        try{
        	
        	AdNetworkType netType = getAdSupplier().getAdNetworkType();
        	// When preferences say the network needs an eligibility check, a show only marks it
        	// eligible, and no load is reported and the lock is not released on this branch.
        	if(prefs.checkForEligibility(netType.getSupplierName())) {
        		if(AdConfig.DEBUG)
        			Log.d(TAG, "displayAd: Updating eligibility to true for TNK");
        		adSupplierListener.updateEligibility(netType, true);	
        	}  
        	else {
        		// Otherwise an unexpired wrapper from the queue is marked viewed and reported as
        		// loaded, and the lock is released with false whether or not one was found.
        		AdWrapper tAdWrapper = adSupplierListener.fetchSuccessfullExpiryValidation(getAdSupplier().getAdRequestQueue(), getCachingStatus());

                if(tAdWrapper != null && !tAdWrapper.isExpired()){
                    tAdWrapper.setViewType(true);
                    adSupplierListener.onAdLoadSuccessful(tAdWrapper, this.getCachingStatus());
                }
                getAdSupplier().releaseAdFetchLock(false);
        	}
        	   
        }
        catch(Exception e){
        	if(AdConfig.DEBUG)
        		e.printStackTrace();
        	EventManager.logExceptionEvent(e, false, 0);
        }
    }

    @Override
    public void onFailure() {
        // Logged under the same label the PlayHaven delegate uses for display failures.
        getAdSupplier().onAdNetworkCall("onFailedToDisplayContent");
        onFailedToReceiveAd();
    }
    
    public void onFailedToReceiveAd() {
    	if(AdConfig.DEBUG)
    		System.out.println("osric: called onFailedtoRecieveAd");
        try {
        	if(AdConfig.DEBUG) {
        		 String message = "onFailedToReceiveAd ()";
        		 Log.d(TAG, message);
        		 Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        	}
        	// A failure is reported only once a wrapper has been set through setAdWrapper; the
        	// caching check never blocks here because caching is disabled.
        	if(getCachingStatus() != CachingMode.BEING_CACHED && adWrapper != null){
        		AdWrapper tAdWrapper = adSupplierListener.fetchFailedExpiryValidation(getAdSupplier().getAdRequestQueue());

                if(tAdWrapper != null && !tAdWrapper.isExpired()){
                	if(AdConfig.DEBUG) {
                		String message = "wrapper alive. Going to log onFailedToReceiveAd ()";
                		 Log.d(TAG, message);
                		 Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                	}
                    tAdWrapper.setFailureReason(AdValidator.getFetchFailed(getAdSupplier().getAdNetworkType()));
                    adSupplierListener.onAdLoadFailed(tAdWrapper);
                }
                else {
                	if(AdConfig.DEBUG) {
                		String message = "logging supplier response expired";
                		 Log.d(TAG, message);
                		 Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                	}
                }
        	}
            //release supplier lock
        	getAdSupplier().releaseAdFetchLock(false);
        } catch(Exception e) {
        	if(AdConfig.DEBUG)
            	e.printStackTrace();
        	EventManager.logExceptionEvent(e, false, 0);
        }
    }
    
    /**
     * The constructor stores a TnkAdSupplier in mAdSupplier, and this cast relies on that.
     */
    public TnkAdSupplier getAdSupplier() {
        return (TnkAdSupplier)mAdSupplier;
    }

}
