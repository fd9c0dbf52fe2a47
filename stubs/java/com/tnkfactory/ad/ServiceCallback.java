// Stand-in for the TNK SDK: the callback of a query to the TNK service.
package com.tnkfactory.ad;

import android.content.Context;

public interface ServiceCallback {
	void onReturn(Context context, Object params);
}
