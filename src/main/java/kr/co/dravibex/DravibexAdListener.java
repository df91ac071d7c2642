/*
 * Callback contract that reports either a finished ad load or an AdError.
 */
package kr.co.dravibex;

import com.rentanix.adlib.AdError;

public interface DravibexAdListener {
    public void onAdLoaded();

    public void onAdError(AdError error);
}
