/*
 * Single-method callback that hands one int result to its implementer.
 */
package com.rentanix.adlib.dravibex.view;

public interface IntCallback {
    public void onResult(int result);
}
