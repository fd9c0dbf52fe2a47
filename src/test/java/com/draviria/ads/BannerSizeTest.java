package com.draviria.ads;

import static org.junit.Assert.*;

import org.junit.Test;

public class BannerSizeTest {

    @Test
    public void fixedSizesScaleByDensity() {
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
    public void doesFitIsTrueWhenTheTargetIsLargerInEitherSide() {
        BannerSize small = BannerSize.getSmallBannerSize();
        assertTrue(BannerSize.doesFit(BannerSize.getMediumBannerSize(), small));
        assertTrue(BannerSize.doesFit(new BannerSize(300, 60), small));
        assertFalse(BannerSize.doesFit(small, BannerSize.getSmallBannerSize()));
        assertFalse(BannerSize.doesFit(small, BannerSize.getLargeBannerSize()));
    }

    @Test
    public void deviceSizeIsTheConfiguredBannerSize() {
        BannerSize size = BannerSize.getBannerSizeByDevice();
        assertEquals(AdConfig.BANNER_WIDTH, size.getWidth());
        assertEquals(AdConfig.BANNER_HEIGHT, size.getHeight());
    }
}
