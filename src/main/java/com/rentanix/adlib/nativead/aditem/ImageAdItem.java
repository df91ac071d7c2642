/*
 * An image native ad; imageUrl may be null when none was given.
 */
package com.rentanix.adlib.nativead.aditem;

public class ImageAdItem extends NativeAdItem {
    public String imageUrl;
}
