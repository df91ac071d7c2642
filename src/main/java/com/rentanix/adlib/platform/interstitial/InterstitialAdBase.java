package com.rentanix.adlib.platform.interstitial;

/**
 * The type of the platform's interstitial controllers; it adds no behaviour of its own.
 */
public abstract class InterstitialAdBase {
}
