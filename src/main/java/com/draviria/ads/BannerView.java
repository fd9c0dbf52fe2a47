package com.draviria.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The container in which banner or square ads are shown.
 */
public class BannerView extends FrameLayout {
	private final Handler viewHandler = new Handler(Looper.getMainLooper());
	private final IAdSupplierListener adSupplierListener;
	private AdWrapper activeAdWrapper;
	private String storeUrl;

	public BannerView(Context context, IAdSupplierListener adSupplierListener) {
		super(context);
		this.adSupplierListener = adSupplierListener;
	}

	public Handler getViewHandler() {
		return viewHandler;
	}

	public AdWrapper getActiveAdWrapper() {
		return activeAdWrapper;
	}

	/**
	 * Shows a house ad's content in place of what the container held.
	 */
	public void show(View content, AdWrapper adWrapper, String storeUrl) {
		resetContainer(content, true);
		activeAdWrapper = adWrapper;
		this.storeUrl = storeUrl;
	}

	/**
	 * Opens the active ad's store link, then reports the click, which closes the ad.
	 */
	public void afterClickHandling() {
		AdWrapper adWrapper = activeAdWrapper;
		Utility.openStoreLink(getContext(), storeUrl);
		adSupplierListener.onAdClicked(adWrapper);
		adSupplierListener.onAdClosed(adWrapper, "user_clicked");
	}

	/**
	 * Shows a network's ad view as a direct child of this container.
	 */
	public void addViewCustom(View view) {
		addView(view);
	}

	/**
	 * Brings the container to the front of the activity's window, where the i-mobile ad view shows.
	 */
	public void changeParentToImobileLayout() {
		setVisibility(VISIBLE);
		bringToFront();
	}

	/**
	 * Clears the container, then adds child to it if addChild is set.
	 */
	public void resetContainer(View child, boolean addChild) {
		removeAllViews();
		if (addChild && child != null)
			addView(child);
	}
}
