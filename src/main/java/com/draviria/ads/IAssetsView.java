/*
 * Callback through which a view turns its downloaded asset files into bitmaps.
 */
package com.draviria.ads;

public interface IAssetsView {
    public void assignBitmapsAfterDownload();
}
