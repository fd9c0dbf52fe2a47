package com.draviria.ads;

/**
 * This class to tell size of banner
 */
public class BannerSize {
    /**
     * The factory sizes are multiplied by a display density in scaleUpByDensity.
     */
    private int width, height;

    public BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Get height of banner
     */
    public int getHeight() {
        return height;
    }

    /**
     * Set height of banner
     */
    private void setHeight(int height) {
        this.height = height;
    }

    /**
     * Set width of banner
     */
    private void setWidth(int width) {
        this.width = width;
    }

    /**
     * Get width of banner
     */
    public int getWidth() {
        return width;
    }



    /**
     * Scale the width and height of ad wrt to density, So just pass the density of the device
     */
    public BannerSize scaleUpByDensity(float density) {
        int enhancedWidth = (int) (getWidth() * density);
        int enhancedHeight = (int) (getHeight() * density);
        setWidth(enhancedWidth);
        setHeight(enhancedHeight);
        return this;
    }

    /**
     * Banner size of 320x50
     */
    public static BannerSize getSmallBannerSize() {
        return new BannerSize(320, 50);
    }

    /**
     * Banner size of 468x60
     */

    public static BannerSize getMediumBannerSize() {
        return new BannerSize(468, 60);
    }

    /**
     * Banner size of 728x90
     */
    public static BannerSize getLargeBannerSize() {
        return new BannerSize(728, 90);
    }

    /**
     * returns the AdViewSize according to device
     */
    public static BannerSize getBannerSizeByDevice() {
        // Reads AdConfig's values at call time.
        return new BannerSize(AdConfig.BANNER_WIDTH, AdConfig.BANNER_HEIGHT);
    }

    /**
     * To check whether given banner fits in requested space or not
     */
    public static boolean doesFit(BannerSize targeSize, BannerSize requestedSize) {
        return targeSize.getWidth() <= requestedSize.getWidth() && targeSize.getHeight() <= requestedSize.getHeight();
    }

}
