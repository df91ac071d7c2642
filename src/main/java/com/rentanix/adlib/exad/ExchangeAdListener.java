/*
 * Callbacks for an exchange ad request: two strings on success, an integer code on failure.
 */
package com.rentanix.adlib.exad;

/**
 * Answer to an exchange ad request: the ad (rep) and its notice URL (nurl), or an error code.
 */
public interface ExchangeAdListener {
    public void onAdsLoaded(String rep, String nurl);

    public void onError(int error);
}
