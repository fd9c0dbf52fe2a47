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

	public BannerView(Context context) {
		super(context);
	}

	public Handler getViewHandler() {
		return viewHandler;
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
