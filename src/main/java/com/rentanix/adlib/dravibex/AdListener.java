/*
 * Callback for a 3D ad request: onAdsLoaded gets the JSON result, onError one integer code.
 */
package com.rentanix.adlib.dravibex;

import org.json.JSONObject;

/**
 * The answer to a 3D ad request: the ad ({pak_path, length, ad}) or an error code (0 loading,
 * 200 no ad, 300 network, 400 bad answer, 500 no engine, 501 no package, ...).
 */
public interface AdListener {
    public void onAdsLoaded(JSONObject result);

    public void onError(int error);
}
