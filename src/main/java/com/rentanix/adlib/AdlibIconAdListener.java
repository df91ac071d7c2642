/*
 * Callbacks for an icon ad: received, or failed with an AdError.
 */
package com.rentanix.adlib;

public interface AdlibIconAdListener {
    public void onReceiveAd();

    public void onFailedToReceiveAd(AdError error);
}
