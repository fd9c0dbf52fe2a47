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
}
