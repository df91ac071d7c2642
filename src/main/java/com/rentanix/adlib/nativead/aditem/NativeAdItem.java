package com.rentanix.adlib.nativead.aditem;

/**
 * One native ad; an ImageAdItem or a VideoAdItem.
 */
public abstract class NativeAdItem {
}
