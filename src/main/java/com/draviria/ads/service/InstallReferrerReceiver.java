/*
 * Handles the Play Store install-referrer broadcast. onReceive first forwards the same intent to
 * every receiver class named in this receiver's manifest meta-data. It then prepares AdConfig
 * URLs, preferences and EventManager, logs any other action as an exception event, and passes the
 * "referrer" extra to parseReferrer. parseReferrer splits the query-style string, stores the utm
 * values in fields and AdPreferences, gathers device and user identifiers, sends them to the UTM
 * update URL on a background task, and logs an install event. Each stage has its own try/catch, so
 * a failure is reported through EventManager and later stages still run with whatever values were
 * already set.
 */
package com.draviria.ads.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.draviria.ads.AdAsyncDownload;
import com.draviria.ads.AdConfig;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.DownloadHelper;
import com.draviria.ads.Utility;
import com.draviria.ads.events.EventManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InstallReferrerReceiver  extends BroadcastReceiver {
	
	final String TAG = InstallReferrerReceiver.class.getName();
	
	/**
	 * Must match the component name this receiver is registered under, because it is used to read
	 * this receiver's own manifest meta-data.
	 */
	static final String CLASS_PATH = "com.draviria.ads.service.InstallReferrerReceiver";

    /*
     * "Install Referrer" action is sent from play store when a user installs an app with referrer.
     */
    static final String INSTALL_REFERRER_ACTION = "com.android.vending.INSTALL_REFERRER";
	
	/**
	 * Static, so shared by all instances and overwritten by each parse; they start empty but
	 * become null when the referrer lacks that key, since Map.get returns null.
	 */
	public static String utmSource = "";
	public static String utmCampaign = "";
	public static String utmMedium = "";
	public static String utmContent = "";
	/**
	 * Filled in by parseReferrer; if its second block throws partway, the remaining fields keep
	 * their "" defaults, so userId can be "" rather than "-1".
	 */
	String utmOther = "";
    String serverUrl = "";
    String deviceId = "";
    String email = "";
    String devId = "";
    String kiwiUserId = "";
    String appId = "";
    String userId = "";

	boolean googleAppStore = false;
	
	/**
	 * Created lazily in onReceive and reused by later calls on the same instance; parseReferrer
	 * and the async request both dereference it, so they depend on onReceive having set it.
	 */
	private AdPreferences adPreferences;

    /*
     *   On Receive method is called when an app is installed with referrer.
     *   
     *   1. other receiver class forwarding
     *   2. update referrer in client side preferences
     *   3. log install referral event to server
     *   4. logs any exceptions to server
     *   
     */

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("InstallReferrerReceiver", "Received Intent: " + intent.getAction());
				
		/* Pass install referrer broadcast to other install referrer receiver classes */
		try {
		    /* Obtain the meta data from mainfest file */
			ActivityInfo ai = context.getPackageManager().getReceiverInfo(new ComponentName(context, CLASS_PATH), PackageManager.GET_META_DATA);
			// metaData is null when the receiver declares no meta-data, so keySet throws and the
			// generic catch below skips forwarding, printing only in DEBUG.
			Bundle bundle = ai.metaData;
		    Set<String> keys = bundle.keySet();

		    /* Pass the Referrer to each of the receivers individually */
		    for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
		    	String metaDataName = it.next();
		        // Each meta-data value is treated as a fully qualified class name, created through
		        // its no-arg constructor and given the same context and intent; the catch sits
		        // outside the loop, so one failing class stops forwarding to the rest.
		        String fullClassPath = bundle.getString(metaDataName);
		        BroadcastReceiver resiver = (BroadcastReceiver)Class.forName(fullClassPath).newInstance();
		        resiver.onReceive(context, intent);
		        Log.i("PASS REFERRER TO...", fullClassPath);
		    }
		} 
    	catch(PackageManager.NameNotFoundException e) {
        	// Thrown when no receiver is registered under CLASS_PATH.
        	Log.i(this.getClass().getSimpleName(), "Exception while getting the meta data from ReceiverInfo");
			e.printStackTrace();
		}
	    catch(Exception ex) {
    		if(AdConfig.DEBUG) {
				ex.printStackTrace();
			}
		}
		
        //update adconfig urls for current package
		AdConfig.updateUrls(Utility.getCurrentPkgName(context));

        if(adPreferences == null)
        	adPreferences = new AdPreferences(context);

        /* If EventManager is not initialized, initialize */
        if (EventManager.getAppContext() == null || EventManager.getAdPrefernces() == null) {
            // Runs only when the context or preferences are missing; otherwise the existing
            // EventManager setup is kept.
            EventManager.init(context, adPreferences);
        }

        // Forwarding above happens for any action; only parsing is gated here, and a wrong action
        // is reported as "install_referrer_action_incorrect:" plus the action.
        if(!INSTALL_REFERRER_ACTION.equals(intent.getAction())) {
            String eventComment = "install_referrer_action_incorrect:" + intent.getAction();
            EventManager.logExceptionWithComments(eventComment, 0);
            return;
        }

        /* Get referrer string from intent */
        String referrerString = intent.getStringExtra("referrer");

        // A missing referrer extra sends nothing to the server and only logs in DEBUG.
        try {
            /* Parse referrer string, cache it and log it to server */
            if(referrerString != null)
                parseReferrer(context, intent, referrerString);
            else {
                if(AdConfig.DEBUG) {
                    Log.d(TAG, "referrer string from google intent is NULL");
                }
            }
        }
        catch(Exception e) {
            EventManager.logExceptionEvent(e, false, 0);
        }

	}

    /*
     * Parse referrer string.
     *
     * Messages from play store are sent in the following format.
     *
     * utm_source=litl&utm_medium=abc&utm_campaign=bbc
     *
     * Sample string from play->
     *
     * "utm_source=litl&utm_medium=abc&utm_campaign=bbc"
     * will be parsed as
     * utm_source: "litl"
     * utm_medium: "abc"
     * utm_campaign: "bbc"
     *
     * Expressions without a value are collected as unknown parameters.
     *
     */

    public void parseReferrer(Context context, Intent intent, String referrerString) {

        // Keys of expressions without a value are collected here, each followed by ':', and used
        // only for the DEBUG log at the end.
        Boolean unknownParameters = false;
        String unknownParam = "";
        Map<String, String> sourceDetails = new HashMap<String, String>();

        try {
            /* Parse referral string */
            String[] referrerExpressions = referrerString.split("&");
            // Example: "utm_source=litl&foo&utm_medium=abc" gives utm_source "litl", utm_medium
            // "abc" and unknownParam "foo:"; "a=b=c" stores a→b, and duplicate keys keep the last
            // value. Values are not URL-decoded here.
            for (String exp : referrerExpressions) {
                String[] kv = exp.split("=");
                // "key=" splits to one element, because split drops trailing empty strings, so it
                // is counted as unknown; "=v" stores v under the empty key.
                if (kv != null && kv.length > 1) {
                    sourceDetails.put(kv[0], kv[1]);
                    if(AdConfig.DEBUG) {
                        Log.d("InstallReferrer", "key:"+kv[0]+", value:"+kv[1]);
                    }
                }
                else {
                    unknownParameters = true;
                    unknownParam += kv[0] + ":";
                }
            }
        }
        catch (Exception e) {
            if(AdConfig.DEBUG) {
                Log.d("InstallReferrer","Error in parsing referral string");
            }
            EventManager.logExceptionEvent(e, false, 0);
        }

        try {
            /* Get referrer information */
            utmSource = sourceDetails.get("utm_source");
            utmCampaign = sourceDetails.get("utm_campaign");
            utmContent = sourceDetails.get("utm_content");
            utmMedium = sourceDetails.get("utm_medium");
            utmOther = sourceDetails.get("utm_other");


            adPreferences.cache("utm_source", sourceDetails.get("utm_source"));
            adPreferences.cache("utm_medium", sourceDetails.get("utm_medium"));
            adPreferences.cache("utm_campaign", sourceDetails.get("utm_campaign"));
            adPreferences.cache("utm_content", sourceDetails.get("utm_content"));
            adPreferences.cache("utm_other", sourceDetails.get("utm_other"));

            // Commit the preference changes back to the disk
            adPreferences.commitCache();

            // Missing preference strings become "" except user_id, which defaults to "-1".
            deviceId = Utility.getDeviceId(context);
            email = Utility.getPrimaryEmailAddress(context);
            devId = (adPreferences.getString("dev_id_key")==null) ? "" : adPreferences.getString("dev_id_key");
            kiwiUserId = (adPreferences.getString("kiwi_user_id")==null) ? "" : adPreferences.getString("kiwi_user_id");
            appId = (adPreferences.getString("game_tag")==null) ? "" : adPreferences.getString("game_tag");
            userId = (adPreferences.getString("user_id")==null) ? "-1" : adPreferences.getString("user_id");
        }
        catch(Exception e) {
            if(AdConfig.DEBUG) {
                Log.d("InstallReferrer", "Error in getting source and user details");
            }
            EventManager.logExceptionEvent(e, false, 0);
        }

        try {
            /* Perform update user details to capture kiwi_user_id and installed app pkg name */
            final String params = "user_id=" + encodeParam(userId)
                    +"&device_id=" + encodeParam(deviceId)
                    +"&email=" + encodeParam(email)
                    +"&app_id=" + encodeParam(appId)
                    +"&dev_id=" + encodeParam(devId)
                    +"&kiwi_user_id=" + encodeParam(kiwiUserId)
                    +"&package_name=" + encodeParam(Utility.getCurrentPkgName(context))
                    +"&utm_source=" + encodeParam(utmSource)
                    +"&utm_campaign=" + encodeParam(utmCampaign)
                    +"&utm_medium=" + encodeParam(utmMedium)
                    +"&utm_content=" + encodeParam(utmContent)
                    +"&utm_other=" + encodeParam(utmOther);

            if(AdConfig.DEBUG) {
                Log.d(TAG,"Parameters for update_utm_details url: "+params);
            }

            AdAsyncDownload asyncDownloadTask = new AdAsyncDownload() {

                @Override
                public void request() throws Exception {
                    // The URL is read when the task runs, not when it is built.
                    String updateUserDetailsUrl = AdConfig.UPDATE_UTM_DETAILS_URL;
                    updateUserDetailsUrl += params;
                    String response = DownloadHelper.readFromUrl(updateUserDetailsUrl, adPreferences.getString("game_tag"));

                    if(AdConfig.DEBUG) {
                        Log.d(TAG,"response from updateUserDetails - "+response);
                    }
                }

                @Override
                public void onFailure() {
                    // Failure only logs in DEBUG; nothing is retried.
                    if(AdConfig.DEBUG) {
                        Log.d(TAG,"Error while contacting server for utm_details update");
                    }
                }
            };

            // new Handler() binds to the calling thread's Looper; onReceive runs on the main
            // thread, which has one, but a call from a thread without a Looper throws here, is
            // caught below, and skips the install event.
            Handler handler = new Handler();
            DownloadHelper dh = new DownloadHelper(handler);
            dh.asyncDownload(asyncDownloadTask);


            /* Log install referrer event */
            EventManager.logAppInstallEvent(userId, referrerString, sourceDetails, adPreferences.getString("creation_time_key"));

            if(AdConfig.DEBUG) {
                Log.d("InstallReferrer", "utm_source: " + utmSource + ", utmSource from preferences:" + adPreferences.getString("utm_source"));
            }


            if(AdConfig.DEBUG) {
                Log.d("InstallReferrer", "done with processing install referrer intent");
            }

            if (unknownParameters) {
                if(AdConfig.DEBUG) {
                    Log.d(TAG, "unknown parameters found in install referrer - " + unknownParam);
                }
            }

        }
        catch(Exception e) {

            if(AdConfig.DEBUG) {
                Log.d("InstallReferrer", "Exception raised while contacting server to updater user details");
            }

            EventManager.logExceptionEvent(e, false, 0);
        }
    }

    /**
     * Maps null to "" and then URL-encodes as UTF-8, e.g. "a b@c" becomes "a+b%40c".
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
