/*
 * Constants only: a retry back-off table and per-source request modes.
 */
package com.rentanix.adlib.platform;

/**
 * Settings shared by the platform's ad sources.
 */
public final class PlatformConstants {

    /** Seconds to wait before asking again after connection failures: one step further per failure, then from the start. */
    public static final int[] NETWORK_INTERVAL = { 10, 30, 60, 180, 300 };

    /** Request mode of each source for live ads (callers set 1 in test mode). */
    public static final int SDK_DRAVIBEX_AD_MODE = 0;
    /**
     * All three modes are 0, so live requests use the same mode on every source.
     */
    public static final int SDK_NATIVE_AD_MODE = 0;
    public static final int SDK_EXCHANGE_AD_MODE = 0;
}
