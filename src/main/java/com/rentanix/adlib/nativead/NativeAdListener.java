/*
 * Callbacks for a primary native ad request and a secondary one, each with a start, a JSON success
 * and an integer failure.
 */
package com.rentanix.adlib.nativead;

import org.json.JSONObject;

/**
 * Answers to a native ad request: the ad or an error code, and the same for a secondary request.
 */
public interface NativeAdListener {
    public void onRequest();

    public void onAdsLoaded(JSONObject result);

    public void onError(int error);

    public void onSecondaryRequest();

    public void onSecondaryAdsLoaded(JSONObject result);

    public void onSecondaryError(int error);
}
