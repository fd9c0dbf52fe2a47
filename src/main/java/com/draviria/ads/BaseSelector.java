package com.draviria.ads;

import com.draviria.ads.suppliers.BaseAdSupplier;

import java.util.Map;
import java.util.Random;

/**
 * Provides a interface for Selections. Each implementation should implement its
 * selection logic in getAdSupplier Need to mention Supplier for a AdWrapper.
 * 
 */
public abstract class BaseSelector {
	/**
	 * Subclasses choose a supplier for each ad wrapper in getAdSupplier.
	 */
	protected AdPreferences adPreferences;
	protected AdNetworkSupplier networkSupplier;
	public BaseSelector(AdPreferences adPreferences,
			Map<AdNetworkType, BaseAdSupplier> adSupplierList,
			AdNetworkSupplier networkSupplier) {
		this.adPreferences = adPreferences;
		this.networkSupplier = networkSupplier;
	}
	/**
	 * One generator is shared by every selector.
	 */
	protected static Random random = new Random();
	/**
	 * Holds the runtime subclass's fully qualified name.
	 */
	protected String tag = getClass().getName();
	public abstract BaseAdSupplier getAdSupplier(AdWrapper adWrapper);
}
