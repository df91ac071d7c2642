/*
 * A video native ad; parseAd sets videoUrl only when it is non-empty.
 */
package com.rentanix.adlib.nativead.aditem;

public class VideoAdItem extends NativeAdItem {
    public String videoUrl;
}
