/*
 * Callbacks for a dravibex 3D ad: received, failed with an AdError, clicked, closed.
 */
package com.rentanix.adlib;

public interface AdlibDravibexAdListener {
    public void onReceiveAd();

    public void onFailedToReceiveAd(AdError error);

    public void onClicked();

    public void onClosed();
}
