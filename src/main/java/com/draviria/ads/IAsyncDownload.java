package com.draviria.ads;

/**
 * A download that DownloadHelper runs off the UI thread.
 */
public interface IAsyncDownload {
	void request() throws Exception;
	void onFailure();
}
