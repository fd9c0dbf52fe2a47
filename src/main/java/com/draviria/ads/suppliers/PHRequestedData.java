/*
 * Holds a content request paired with an ad title, and substitutes "playhaven.app.ad" when the
 * given title is null.
 */
package com.draviria.ads.suppliers;

import v2.com.playhaven.requests.content.PHContentRequest;

class PHRequestedData {

	public PHContentRequest pHContentRequest;
	public String adTitle;
	
	PHRequestedData(PHContentRequest pHContentRequest,String adTitle) {

		this.pHContentRequest = pHContentRequest;
		if(adTitle!=null)
		this.adTitle = adTitle;
		else
			this.adTitle="playhaven.app.ad";
	}
	
}
