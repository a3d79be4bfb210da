/*
 * Compares the build-time product name with two fixed names. Because the names differ, at most one
 * check is true, and both are false for any other product.
 */
package com.dravibex.iwop.general;

import com.dravibex.iwop.BuildConfig;

/**
 * Which product this build is, from BuildConfig.PRODUCT.
 */
public class ProductChecker {
    private static final String PRODUCT_CR_PLATFORM = "iwopcr";
    private static final String PRODUCT_CRTG = "iwopcrtg";

    public static boolean isCrPlatform() {
        return PRODUCT_CR_PLATFORM.equals(BuildConfig.PRODUCT);
    }

    public static boolean isCrtg() {
        return PRODUCT_CRTG.equals(BuildConfig.PRODUCT);
    }
}
