/*
 * Static shared state for button images kept under the package folder's btnImage directory.
 */
package com.rentanix.adlib.dravibex.util;

public final class ButtonImageConfig {
    public static final String btnImagePath = DravibexConfig.pakPath + "/btnImage/";
    public static int imageIndex = 0;
    public static int imageCount = 0;
}
