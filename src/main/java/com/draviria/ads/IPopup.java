/*
 * Lifecycle of a popup ad: layout, asset check, display, back handling, exit and window removal.
 */
package com.draviria.ads;

public interface IPopup {
	public void displayPopup();
	public boolean arePopupAssetsReady();
	public void initLayout();
	public boolean isPopupActive();
	public void onBackPressed();
	public void exit(String reason);
	public void removeFromWindowManager();
}
