/*
 * Builds one GET URL per analytics event and fires it as a background download, so main-thread
 * callers never wait on the network. init() must run first to supply the preferences that carry
 * the game tag. Each log method fills an ordered parameter map, which send() appends, URL-encoded,
 * after the event name. A failed send is only logged in debug builds, so the event is dropped, not
 * retried.
 */
package com.draviria.ads.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draviria.ads.AdAsyncDownload;
import com.draviria.ads.AdConfig;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.AdWrapper;
import com.draviria.ads.DownloadHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the SDK's events to the server, off the main thread.
 */
public class EventManager {
	private static final String TAG = EventManager.class.getSimpleName();
	private static Context appContext;
	private static AdPreferences adPreferences;

	public static void init(Context context, AdPreferences prefs) {
		appContext = context;
		adPreferences = prefs;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static AdPreferences getAdPrefernces() {
		return adPreferences;
	}

	public static void logExceptionEvent(Throwable e, boolean isFatal, int count) {
		// LinkedHashMap keeps insertion order, so parameters appear in the URL in the order they
		// are put.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("exception", String.valueOf(e));
		params.put("fatal", String.valueOf(isFatal));
		params.put("count", String.valueOf(count));
		send("exception", params);
	}

	public static void logExceptionWithComments(String comments, int count) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("comments", comments);
		params.put("count", String.valueOf(count));
		send("exception", params);
	}

	public static void logAppInstallEvent(String userId, String referrer, Map<String, String> utmDetails, String creationTime) {
		// Starts from a copy of the UTM details, so the fixed keys put afterwards replace any UTM
		// entry of the same name.
		Map<String, String> params = new LinkedHashMap<String, String>(utmDetails);
		params.put("user_id", userId);
		params.put("referrer", referrer);
		params.put("creation_time", creationTime);
		send("app_install", params);
	}

	public static void logEvent(String event, String detail) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("detail", detail);
		send(event, params);
	}

	/**
	 * Logs an ad request's event: request, success, failure, click, close.
	 */
	public static void logAdEvent(String event, AdWrapper adWrapper, String detail) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("location", adWrapper.getLocationCategory());
		params.put("request_id", String.valueOf(adWrapper.getAdRequestId()));
		// The network parameter is left out while no supplier is attached to the request.
		if (adWrapper.getAdSupplier() != null)
			params.put("network", adWrapper.getAdSupplier().getAdNetworkType().getSupplierName());
		params.put("impression_purpose", adWrapper.getImpressionPurpose());
		params.put("fetch_retry", String.valueOf(adWrapper.getFetchRetry()));
		params.put("detail", detail);
		send(event, params);
	}

	private static void send(String event, Map<String, String> params) {
		final StringBuilder url = new StringBuilder(AdConfig.LOG_EVENT_URL).append("event=").append(event);
		try {
			for (Map.Entry<String, String> p : params.entrySet()) {
				// A null value is skipped rather than sent as the text null. Only values are
				// encoded; the event name and keys go in as given, so they must already be
				// URL-safe.
				if (p.getValue() != null)
					url.append('&').append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every JVM must support, so this is not expected in practice; it
			// is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		// Read on the calling thread and captured, so the request carries the tag held when the
		// event was logged. Before init() it is null.
		final String gameTag = adPreferences == null ? null : adPreferences.getString("game_tag");
		// A fresh main-looper handler is made for each event.
		new DownloadHelper(new Handler(Looper.getMainLooper())).asyncDownload(new AdAsyncDownload() {
			@Override
			public void request() throws Exception {
				DownloadHelper.readFromUrl(url.toString(), gameTag);
			}

			@Override
			public void onFailure() {
				if (AdConfig.DEBUG)
					Log.d(TAG, "could not send event " + url);
			}
		});
	}
}
