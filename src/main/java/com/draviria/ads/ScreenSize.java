/*
 * Three screen size categories: small, normal and large.
 */
package com.draviria.ads;

public enum ScreenSize {
    SMALL, NORMAL, LARGE
}
