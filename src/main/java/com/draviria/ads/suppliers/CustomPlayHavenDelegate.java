/*
 * Receives PlayHaven SDK callbacks and turns them into calls on the ad supplier listener and on
 * the owning supplier. A successful open marks the network eligible. Most content callbacks are
 * posted to the supplier's handler. There, a received ad is either stored per placement while
 * caching, or validated against the request queue and displayed, and each fetch outcome releases
 * the supplier's fetch lock. The current AdWrapper is shared state that the dismiss, click and
 * close paths read. On a self-dismiss it is also saved to preferences, so onAdClicked can rebuild
 * it when no wrapper is held in memory.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdValidator;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.IAdSupplierListener;
import com.draviria.ads.ShowAdErrorType;
import com.draviria.ads.Utility;
import com.draviria.ads.events.EventManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import v2.com.playhaven.listeners.PHContentRequestListener;
import v2.com.playhaven.listeners.PHOpenRequestListener;
import v2.com.playhaven.listeners.PHPrefetchListener;
import v2.com.playhaven.listeners.PHSubContentRequestListener;
import v2.com.playhaven.model.PHContent;
import v2.com.playhaven.model.PHError;
import v2.com.playhaven.requests.content.PHContentRequest;
import v2.com.playhaven.requests.content.PHSubContentRequest;
import v2.com.playhaven.requests.open.PHOpenRequest;

/**
 * mAdSupplier and cachingMode are not declared here, so they come from BaseSupplierDelegate; the
 * handler used for posting belongs to the supplier.
 */
public class CustomPlayHavenDelegate extends BaseSupplierDelegate implements PHContentRequestListener, PHOpenRequestListener, PHSubContentRequestListener, PHPrefetchListener{

	private IAdSupplierListener	   adSupplierListener;
	private Context                context;
	private static final String    TAG               =CustomPlayHavenDelegate.class.getName();
	/**
	 * Set only by onReceivedContent, after a non-caching fetch passes expiry validation;
	 * onAdClicked falls back to preferences when this is null.
	 */
	private AdWrapper              adWrapper;
	/**
	 * Holds the comma-separated wrapper string and the self-dismiss flag that onAdClicked reads
	 * back.
	 */
	private AdPreferences          prefs;
 
	public  CustomPlayHavenDelegate(Context context, IAdSupplierListener adSupplierListener, AdPreferences prefs,PlayhavenAdSupplier phAdsupplier){		
		this.context = context;
		this.adSupplierListener = adSupplierListener;
		this.prefs = prefs;
		// The caller passes the PlayhavenAdSupplier whose location-to-request map is filled while
		// caching.
		this.mAdSupplier = phAdsupplier;
	}
	

	@Override
	public void onPrefetchFinished(PHOpenRequest phOpenObject) {
		if(AdConfig.DEBUG)
			Log.i(TAG, "Prefetch finished after a successfull PHOpenRequest");
	
	}
	
	@Override
	public void onSubContentRequestFailed(PHSubContentRequest subContentRequest, PHError error) {
		//do nothing, unnecessary
	}
	
	@Override
	public void onSubContentRequestSucceeded(PHSubContentRequest subContentRequest, JSONObject response) {
		//do nothing, unnecessary
	}

	@Override
	public void onOpenFailed(PHOpenRequest phOpenObject, PHError error) {
		if(AdConfig.DEBUG)
			Log.v(TAG, "PHOpenRequest is Unsuccessfull, error: "+error.getMessage());
		
	}
	
	@Override
	public void onOpenSuccessful(PHOpenRequest phOpenObject) {
		
		//The open request was sent successfully, so the supplier becomes eligible
		
		try{
			if(AdConfig.DEBUG)
				Log.d(TAG, "PHOpenRequest is Successfull ");
			
			// Eligibility is granted on a successful open; onOpenFailed only logs, so a failed
			// open leaves eligibility unchanged.
			adSupplierListener.updateEligibility(mAdSupplier.getAdNetworkType(), true);
		
		}
		catch(Exception e){
			if(AdConfig.DEBUG)
				e.printStackTrace();
			EventManager.logExceptionEvent(e, false, 0);
		}
		
	}
	@Override
	public void onDismissedContent(final PHContentRequest phObject, final PHContentRequest.PHDismissType type) {
		
		// Posting runs the listener calls on the supplier handler's thread rather than inside the
		// SDK callback.
		mAdSupplier.handler.post(new Runnable() {

			@Override
			public void run() {

				try{
					//Sent after the PHContent is dismissed, after user completed an action: on dismiss (backbutton or close button), or on impression
					mAdSupplier.onAdNetworkCall("onDismissContent");
					
					if(AdConfig.DEBUG)
						Log.i(TAG, "Content was Dismissed, Reason: "+type.name());
					
				  	// Refills the cache for this placement whenever the shown ad goes away, before
				  	// the dismiss type is examined.
				  	if(mAdSupplier.isCachingEnabled(phObject.placement)){
					   	adSupplierListener.preloadAd(phObject.placement);
				  	}


				  	// Dismiss types are matched case-insensitively by enum name; any type other
				  	// than the three below gets only logging and preloading.
				  	if(type.name().toLowerCase().equals("closebutton")){

				  		if(AdConfig.DEBUG)
				  			Log.i(TAG, "AD DISMISSED: User dismissed ad by clicking on close button or back button");

				  		adWrapper.setFailureReason(ShowAdErrorType.NO_ERROR.toString());
				  		adSupplierListener.onAdClosed(adWrapper, "user_closed");
					}
				  	else if(type.name().toLowerCase().equals("adselfdismiss")){

				  		if(AdConfig.DEBUG){
				  			Log.i(TAG, "AD DISMISSED: Whether user clicked on the ad or not will be decided in onResume() of Aggregator, location for dismissed ad is: "+phObject.placement);
				  			Log.i(TAG, "AD DISMISSED: location in adWrapper: "+adWrapper.getLocation());
				  		}

				  		// A self-dismiss reports no close here; instead the wrapper string and a
				  		// flag are persisted so a later onAdClicked can rebuild the wrapper and
				  		// report the click and close.
				  		adWrapper.setFailureReason(ShowAdErrorType.NO_ERROR.toString());

				  		prefs.setString("playhaven_adwrapper_info", convertAdWrapperToString(adWrapper));	

				  		prefs.setBoolean("playhaven_ad_self_dismiss_flag", true);

				  		adSupplierListener.setAdDismissedUnexpectedly(2);
					}
				  	else if (type.name().toLowerCase().equals("applicationbackgrounded")){ 
				  		if(AdConfig.DEBUG)
				  			Log.i(TAG, "AD DISMISSED: PLayhaven activity was backgrounded by some other application");

				  		 adWrapper.setFailureReason(ShowAdErrorType.NO_ERROR.toString());
				  		 adSupplierListener.onAdClosed(adWrapper, "application_backgrounded");
					}
				}
				catch(Exception e){			
					if(AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});

	}
	
	/**
	 * getAdWrapperFromString counts supplier name and location from the end, so a title that
	 * contains commas still round-trips.
	 */
	private String convertAdWrapperToString(AdWrapper adWrapper){
		//comma separated: request id, id, campaign id, title, supplier name, location
		return adWrapper.getAdRequestId() + ","  + adWrapper.getId() + ","  + adWrapper.getCampaignId() + ","  + adWrapper.getAdTitle() + "," +adWrapper.getAdSupplier().getAdNetworkType().getSupplierName()+","+adWrapper.getLocation();  
	}
	
	@Override
	public void onDisplayedContent(PHContentRequest phObject, PHContent content) {
		try{
			// Sent after the PHContent was successfully displayed
			mAdSupplier.onAdNetworkCall("onDisplayedContent");
			if(AdConfig.DEBUG)
				Log.i(TAG, "INTERSTITIAL '"+phObject.placement+"' SHOWN");
			// Runs directly in the SDK callback, not through the handler; success is reported with
			// the current wrapper before it is marked as viewed.
			adSupplierListener.onAdLoadSuccessful(getAdWrapper(), this.getCachingStatus());
			adWrapper.setViewType(true);
		}    		
		catch(Exception e){						
			if(AdConfig.DEBUG)
				e.printStackTrace();
			EventManager.logExceptionEvent(e, false, 0);
		}
	}

	@Override
	public void onFailedToDisplayContent(PHContentRequest phObject, PHError error) {
		
		mAdSupplier.handler.post(new Runnable() {

			@Override
			public void run() {
				
				try{
					mAdSupplier.onAdNetworkCall("onFailedToDisplayContent");
					// While caching there is no live request to fail. So a failure is reported
					// only for a non-caching fetch that already has a wrapper, and only if the
					// queue still yields an unexpired one.
					if(getCachingStatus() != CachingMode.BEING_CACHED && adWrapper != null){
						AdWrapper tAdWrapper = adSupplierListener.fetchFailedExpiryValidation(mAdSupplier.getAdRequestQueue());

						if(tAdWrapper != null && !tAdWrapper.isExpired()){
							tAdWrapper.setFailureReason(AdValidator.getFetchFailed(mAdSupplier.getAdNetworkType()));
							adSupplierListener.onAdLoadFailed(tAdWrapper);
						}
					}
					//failure to display, release lock
					mAdSupplier.releaseAdFetchLock(false);	
				}
				catch(Exception e){
					if(AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}	
			}
		});
	}

	@Override
	public void onNoContent(PHContentRequest phObject) {
		
		mAdSupplier.handler.post(new Runnable() {

			@Override
			public void run() {
				
				try{
					mAdSupplier.onAdNetworkCall("onNoContent");

					// An empty response during caching tells the supplier its preload failed; the
					// non-caching branch below mirrors onFailedToDisplayContent.
					if(getCachingStatus() == CachingMode.BEING_CACHED){
						mAdSupplier.preloadAdFailed();
					}
					
					if(getCachingStatus() != CachingMode.BEING_CACHED && adWrapper != null){
						AdWrapper tAdWrapper = adSupplierListener.fetchFailedExpiryValidation(mAdSupplier.getAdRequestQueue());

						if(tAdWrapper != null && !tAdWrapper.isExpired()){
							tAdWrapper.setFailureReason(AdValidator.getFetchFailed(mAdSupplier.getAdNetworkType()));
							adSupplierListener.onAdLoadFailed(tAdWrapper);
						}
					}
					//release lock on caching
					mAdSupplier.releaseAdFetchLock(false);
				}
				catch(Exception e){
					if(AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}	
			}
		});

	}

	@Override
	public void onReceivedContent(final PHContentRequest phObject, final PHContent content) {

		mAdSupplier.handler.post(new Runnable() {

			@Override
			public void run() {
				try{

					mAdSupplier.onAdNetworkCall("onReceivedContent");

					if(AdConfig.DEBUG)
						Log.i(TAG,"PHContent received for placement: '"+phObject.placement+"' Calling onAdLoadSuccessful");

					// The title is parsed before branching so that both the cached entry and the
					// displayed wrapper carry it.
					String adTitle = extractInterstitialAdName(content.context);

					if(getCachingStatus() == CachingMode.BEING_CACHED){
						if(AdConfig.DEBUG){
							Log.d(TAG, "Devlin "+"Adding this location's cache in PreloadeAd_Map for location: "+phObject.placement+" adtitle"+adTitle);
							String toastStr = mAdSupplier.adNetworkType.getSupplierName() + ": " + "caching ad";
							// Debug only; the cast requires the delegate to have been built with
							// an Activity context.
							Utility.toastMsg((Activity)context, toastStr);
						}
						//keep the request per location so the cached ad can be shown later
						((PlayhavenAdSupplier)mAdSupplier).getLocPHrequestMap().put(phObject.placement, new PHRequestedData(phObject, adTitle));
					}
					else{


						// A null or expired result means the content is dropped without display,
						// while the lock is still released below.
						AdWrapper tAdWrapper = adSupplierListener.fetchSuccessfullExpiryValidation(mAdSupplier.getAdRequestQueue(),getCachingStatus());

						if(tAdWrapper != null && !tAdWrapper.isExpired()){
							
							// Sending the received request displays the content; the wrapper
							// stored just after is what the display, dismiss and click callbacks
							// read.
							phObject.send(context);
							tAdWrapper.setTitle(adTitle);

							if(AdConfig.DEBUG)
								Log.i(TAG, "Title for the Playhaven ad with location '"+phObject.placement+"' is: '"+adTitle+"'");
							
							setAdWrapper(tAdWrapper);
							mAdSupplier.onAdNetworkCall("displayAd");				
						}		
					}	
					//release supplier lock on successfull fetch
					
					mAdSupplier.releaseAdFetchLock(true);
				}
				catch(Exception e){											
					if(AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});

	}

	@Override
	public void onSentContentRequest(final PHContentRequest phObject) {
		try{
			mAdSupplier.onAdNetworkCall("onSentContentRequest");	

			if(AdConfig.DEBUG)
				Log.i(TAG, "PHContentRequest sent for placement: "+phObject.placement);
		}
		catch(Exception e){
			if(AdConfig.DEBUG)
				e.printStackTrace();
			EventManager.logExceptionEvent(e, false, 0);
		}
	}

	@Override
	public void onWillDisplayContent(final PHContentRequest phObject, final PHContent content) {
		try{
			mAdSupplier.onAdNetworkCall("onWillDisplayContent");
			if(AdConfig.DEBUG)
				Log.i(TAG, "WILL DISPLAY INTERSTITIAL '"+phObject.placement+"'?");

		}
		catch(Exception e){

			if(AdConfig.DEBUG)
				e.printStackTrace();
			EventManager.logExceptionEvent(e, false, 0);
		}
	}


	/**
	 * Not an SDK override; it reports a click and then a close with reason user_clicked, for the
	 * in-memory wrapper or the one saved in preferences.
	 */
	public void onAdClicked(){

		mAdSupplier.handler.post(new Runnable() {

			@Override
			public void run() {
				try{                                             

					mAdSupplier.onAdNetworkCall("onAdClicked");

					if(getAdWrapper() != null){

						if(AdConfig.DEBUG)
							Log.i(TAG,"AD DISMISSED: User clicked on Ad for location: "+adWrapper.getLocation());

						adWrapper.setFailureReason(ShowAdErrorType.NO_ERROR.toString());              
						adSupplierListener.onAdClicked(adWrapper);

						adSupplierListener.onAdClosed(adWrapper, "user_clicked");
					}
					else{

						// This is the string saved by the adSelfDismiss branch of
						// onDismissedContent.
						String wrap = prefs.getString("playhaven_adwrapper_info"); //retrieve the stored adWrapper info

						AdWrapper tempAdWrapper = getAdWrapperFromString(wrap);

						if (tempAdWrapper != null) {
							if(AdConfig.DEBUG)
								Log.i(TAG,"AD DISMISSED: User clicked on Ad for location: "+tempAdWrapper.getLocation());

							tempAdWrapper.setFailureReason(ShowAdErrorType.NO_ERROR.toString());
							adSupplierListener.onAdClicked(tempAdWrapper);
							adSupplierListener.onAdClosed(tempAdWrapper, "user_clicked");
						}
						else{
							if(AdConfig.DEBUG)
								Log.e(TAG,"Some problem occured while extracting the adWrapper from adPreferences to log the ad Click event, not logging adClicked and adClosed events");
						}

					}
				}
				catch(Exception e){								
					if(AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
	}

	/**
	 * Reverses convertAdWrapperToString. For example, 5,12,7,A,B,net,lobby splits into seven
	 * parts: ids come from parts 0 to 2, parts 3 and 4 are joined back into the title A,B, part 5
	 * is ignored in favour of mAdSupplier, and lobby is the location. Fewer than six parts returns
	 * null, and a non-numeric id makes the parse throw.
	 */
	private AdWrapper getAdWrapperFromString(String wrap) {
		AdWrapper wrapper = null;
		String[] arr = wrap.split(",");
		if(arr.length >= 6) {
			long adRequestId = (arr[0] == null && arr[0] == "") ? -1:Long.parseLong(arr[0]);
			int id =  (arr[1] == null && arr[1] == "") ? -1:Integer.parseInt(arr[1]);
			int campaignId =  (arr[2] == null && arr[2] == "") ? -1:Integer.parseInt(arr[2]);
			String gameName = TextUtils.join(",", Arrays.copyOfRange(arr, 3, arr.length - 2)); // the title may hold commas
			String location = arr[arr.length - 1];
			wrapper = new AdWrapper(adRequestId, id, campaignId, gameName, mAdSupplier, location);

		}
		return wrapper;

	}

	/**
	 * Not an SDK override; it reports a user close for the current wrapper without touching
	 * preferences or the fetch lock.
	 */
	public void onAdClosed(){
		
		mAdSupplier.handler.post(new Runnable() {

			@Override
			public void run() {
				try{ 				

					if(AdConfig.DEBUG)
						Log.i(TAG,"AD DISMISSED: User dismissed ad, location: "+adWrapper.getLocation());
					adWrapper.setFailureReason(ShowAdErrorType.NO_ERROR.toString());  

					adSupplierListener.onAdClosed(adWrapper, "user_closed");

				}
				catch(Exception e){							
					if(AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e, false, 0);
				}           	
			}
		});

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
	 * Returns content.title, else the title of the first entry in content.items, else an empty
	 * string. A missing content object or an empty items array throws JSONException, which is
	 * caught and leaves the empty default; null input also yields an empty string.
	 */
	public String extractInterstitialAdName(JSONObject json){
		
		if(AdConfig.DEBUG)
			Log.i(TAG, "Will parse the json object: "+json);

        String adName = "";
        
        if(json != null){
            
            try {
                JSONObject content = json.getJSONObject("content");

                if(content.has("title")){
                    adName = content.getString("title");
                }
                else if (content.has("items")) {
                    JSONArray jsonArr = content.getJSONArray("items");
                    if (jsonArr != null) {
                        Object firstItem = jsonArr.get(0);
                        if (firstItem instanceof JSONObject) {
                            if (((JSONObject) firstItem).getString("title") != null) {
                                adName = ((JSONObject) firstItem).getString("title");
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                if(AdConfig.DEBUG){
                    Log.e(TAG, "Problem parsing JSON Object: "+e.getMessage()); 
                }
                e.printStackTrace();
            }
            
        }
        return adName;
	}

	@Override
	public CachingMode getCachingStatus() {
		return cachingMode;
	}

	@Override
	public void setCachingStatus(CachingMode cachingMode) {
		this.cachingMode = cachingMode;	

	}
}
