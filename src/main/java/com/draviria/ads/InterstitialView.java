/*
 * Hosts a full-window overlay on the activity. show() swaps the given content into one reusable
 * root and attaches that root the first time; close() detaches it. The shown ad and its store link
 * are kept between show() and a click. That lets playAnimationTillResponse() block touches with a
 * spinner while the click is saved, and afterClickHandling() then open the link and report the
 * click and close for that same ad.
 */
package com.draviria.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Shows a house interstitial over the whole activity window.
 */
public class InterstitialView {
	private final Activity activity;
	private final IAdSupplierListener adSupplierListener;
	private final Handler viewHandler = new Handler(Looper.getMainLooper());
	private final CustomRelativeLayout root;
	private final ProgressBar progressBar;
	private AdWrapper activeAdWrapper;
	private String storeUrl;

	public InterstitialView(Activity activity, IAdSupplierListener adSupplierListener) {
		this.activity = activity;
		this.adSupplierListener = adSupplierListener;
		root = new CustomRelativeLayout(activity, false);
		progressBar = new ProgressBar(activity);
	}

	public Handler getViewHandler() {
		return viewHandler;
	}

	public AdWrapper getActiveAdWrapper() {
		return activeAdWrapper;
	}

	public boolean isShowing() {
		// The root is attached only while shown, so having a parent is the showing state.
		return root.getParent() != null;
	}

	public void show(View content, AdWrapper adWrapper, String storeUrl) {
		root.removeAllViews();
		root.addView(content, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		activeAdWrapper = adWrapper;
		this.storeUrl = storeUrl;
		// Guards against adding the root twice when show() only replaces the content of an overlay
		// already on screen, since Android throws when a view that already has a parent is added
		// again.
		if (!isShowing())
			activity.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void close() {
		if (isShowing())
			((ViewGroup) root.getParent()).removeView(root);
		activeAdWrapper = null;
	}

	/**
	 * Shows progress and ignores touches until the saved click's response arrives.
	 */
	public void playAnimationTillResponse() {
		root.setTouchDisableStatus(true);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(progressBar, lp);
	}

	/**
	 * Opens the active ad's store link, then reports the click, which closes the ad.
	 */
	public void afterClickHandling() {
		root.setTouchDisableStatus(false);
		root.removeView(progressBar);
		// Read once, so both callbacks get the same wrapper even if a callback closes this view,
		// which clears activeAdWrapper.
		AdWrapper adWrapper = activeAdWrapper;
		Utility.openStoreLink(activity, storeUrl);
		adSupplierListener.onAdClicked(adWrapper);
		adSupplierListener.onAdClosed(adWrapper, "user_clicked");
	}
}
