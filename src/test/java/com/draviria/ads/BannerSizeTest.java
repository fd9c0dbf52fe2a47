/*
 * Checks BannerSize's fixed sizes after density scaling, its fit rule, and that the device size is
 * the one set in AdConfig.
 */
package com.draviria.ads;

import static org.junit.Assert.*;

import org.junit.Test;

public class BannerSizeTest {

    @Test
    public void fixedSizesScaleByDensity() {
        // The expected values imply bases of 320x50, 468x60 and 728x90: 320*1.5=480 and 50*1.5=75,
        // 468*2=936 and 60*2=120, 728*0.5=364 and 90*0.5=45.
        BannerSize small = BannerSize.getSmallBannerSize().scaleUpByDensity(1.5f);
        assertEquals(480, small.getWidth());
        assertEquals(75, small.getHeight());
        BannerSize medium = BannerSize.getMediumBannerSize().scaleUpByDensity(2f);
        assertEquals(936, medium.getWidth());
        assertEquals(120, medium.getHeight());
        BannerSize large = BannerSize.getLargeBannerSize().scaleUpByDensity(0.5f);
        assertEquals(364, large.getWidth());
        assertEquals(45, large.getHeight());
    }

    @Test
    public void doesFitIsTrueWhenTheBannerIsNoWiderAndNoTallerThanTheSpace() {
        BannerSize small = BannerSize.getSmallBannerSize();
        assertTrue(BannerSize.doesFit(small, BannerSize.getSmallBannerSize()));
        assertTrue(BannerSize.doesFit(small, BannerSize.getLargeBannerSize()));
        assertFalse(BannerSize.doesFit(BannerSize.getMediumBannerSize(), small));
        // 300x60 is narrower but taller than the 320x50 small size, so neither fits the other: a
        // banner fits only if both its width and its height are no larger than the space.
        assertFalse(BannerSize.doesFit(new BannerSize(300, 60), small));
        assertFalse(BannerSize.doesFit(small, new BannerSize(300, 60)));
    }

    @Test
    public void deviceSizeIsTheConfiguredBannerSize() {
        BannerSize size = BannerSize.getBannerSizeByDevice();
        assertEquals(AdConfig.BANNER_WIDTH, size.getWidth());
        assertEquals(AdConfig.BANNER_HEIGHT, size.getHeight());
    }
}
