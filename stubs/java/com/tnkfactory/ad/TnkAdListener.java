// Stand-in for the TNK SDK: the listener of a featured ad.
package com.tnkfactory.ad;

public interface TnkAdListener {
	void onClose(int type);
	void onShow();
	void onFailure();
}
