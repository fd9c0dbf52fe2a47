/*
 * Makes sure each image named in a comma-separated list exists as a local file, and tells the view
 * once they all do. The constructor checks the files at once and either has the view assign its
 * bitmaps or starts a download by passing itself to DownloadHelper.asyncDownload. Missing images
 * are fetched from AdConfig.ASSETS_URL plus the name and stored under the name plus ".al".
 * updateInProgress keeps a second download from starting while one runs.
 */
package com.draviria.ads;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

/**
 * Asynchronous download handler for asset files
 */

public class AssetsAsyncDownloader implements IAsyncDownload {
    private DownloadHelper downloadHelper;
    private String assetLists;
    private boolean updateInProgress;
    private static final String TAG = AssetsAsyncDownloader.class.getSimpleName();
    private boolean allAssetsDownloaded;
    private IAssetsView assetsView;

    public AssetsAsyncDownloader(Handler handler,String assetLists, IAssetsView assetsView) {
        downloadHelper = new DownloadHelper(handler);
        this.assetLists = assetLists;
        updateInProgress = false;
        allAssetsDownloaded = checkForAssets();
        // Must be assigned before the branch below calls into the view.
        this.assetsView = assetsView;


        if(this.allAssetsDownloaded){
            this.assetsView.assignBitmapsAfterDownload();
        }
        else{
            update();
        }
    }

    /**
     * Checks for assets present or not
     * @return boolean
     */
    private boolean checkForAssets(){
        String [] assetsCommaSeparated = this.assetLists.split(",");
        for(String s: assetsCommaSeparated){
            if(!Utility.fileExists(getLocalFileName(s))){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onFailure() {
        allAssetsDownloaded = false;
        updateInProgress = false;
    }

    @Override
    public void request() throws Exception {
        try{
            updateInProgress = true;
            // A missing image does not stop the loop; the rest are still tried, and the view is
            // told only if no download returned a null bitmap.
            boolean allAssetsPresent = true;
            String [] assetsCommaSeparated = this.assetLists.split(",");
            for(String s: assetsCommaSeparated){
                if(!Utility.fileExists(getLocalFileName(s))){
                    String url = AdConfig.ASSETS_URL+s;
                    Bitmap bitmap = downloadHelper.getBitmapFromUrl(url, AssetsAsyncDownloader.getLocalFileName(s), 3);
                    if(bitmap==null){
                        allAssetsPresent = false;
                    }
                }
            }
            allAssetsDownloaded = allAssetsPresent;
            if(allAssetsDownloaded){
                assetsView.assignBitmapsAfterDownload();
            }
            // Reset here only on the normal path; an exception goes through onFailure, which also
            // marks the set incomplete so a later update() starts again.
            updateInProgress = false;
        }catch(Exception ex){
            if(AdConfig.DEBUG){
                Log.d(TAG, "Some problem occurred while downloading assets for Raldalor");
            }
            onFailure();
        }

    }

    /**
     * Get local asset file name
     * @param imageName
     * @return local asset file name
     */
    public static String getLocalFileName(String imageName){
        // The same mapping is used for checking and saving, so "coin" is looked for and stored as
        // "coin.al".
        return imageName+".al";
    }

    /**
     * Triggers the download
     */
    private void triggerDownload() {
        downloadHelper.asyncDownload(this);
    }

    /**
     * Starts an asset download unless one is running or all assets are present
     */
    public void update()
    {
        if (!updateInProgress && !allAssetsDownloaded)
        {
            // Set before triggering, so a second call before the download finishes returns without
            // starting another.
            updateInProgress = true;
            triggerDownload();
        }
    }

    /**
     * Checks for all assets present
     * @return boolean
     */
    public boolean areAllAssetsPresent() {
        return allAssetsDownloaded;
    }
}
