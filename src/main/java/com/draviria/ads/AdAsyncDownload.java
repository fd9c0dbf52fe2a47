/*
 * Base type for ad downloads; adds nothing to IAsyncDownload.
 */
package com.draviria.ads;

public abstract class AdAsyncDownload implements IAsyncDownload {
}
