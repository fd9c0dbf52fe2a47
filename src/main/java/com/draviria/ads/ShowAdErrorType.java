/*
 * Outcomes a supplier records on a request; NO_ERROR marks one it can serve.
 */
package com.draviria.ads;

public enum ShowAdErrorType {
	NO_ERROR,
	SUPPLIER_RESPONSE_EXPIRED,
	AD_SUPPLIER_FETCH_FAILED
}
