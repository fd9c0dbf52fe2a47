/*
 * Points the shared Raldalor direct-ad logic at Kiwi campaigns by supplying its preference keys
 * and a fixed refresh period. It also supplies an eligibility check that loads no test ad.
 */
package com.draviria.ads.suppliers;

import android.app.Activity;

import com.draviria.ads.AdConfig;
import com.draviria.ads.AdNetworkType;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.IAdSupplierListener;

public class KiwiAdSupplier extends RaldalorAdSupplier {

	public KiwiAdSupplier(Activity activity,
			IAdSupplierListener adSupplierListener, AdPreferences adPreferences,
			AdNetworkType adNetworkType) {
		super(activity, adSupplierListener, adPreferences, adNetworkType);
	}
	
	@Override
	protected String getCampaignsKey() {
		return AdConfig.kiwiDirectAdCampaignsKey();
	}

	@Override
	protected String getRefreshTimeKey(String platform) {
		return AdConfig.kiwiDirectRefreshTimeKey(platform);
	}
	
	@Override
	protected String getAdCountKey(String platform) {
		return AdConfig.kiwiDirectAdCountKey(platform);
	}
	
	@Override
	protected long getRefreshPeriod() {
		// A fixed value handed to the base class for every platform.
		return 1400L;
	}
	
	@Override
	public void requestIntegrationStatus() {
		if (prefs == null || !prefs.checkForEligibility(getAdNetworkType().getSupplierName()))
			return;
		// Reports eligibility as true as soon as preferences allow it, without any network probe.
		adSupplierListener.updateEligibility(getAdNetworkType(), true);
	}
}
