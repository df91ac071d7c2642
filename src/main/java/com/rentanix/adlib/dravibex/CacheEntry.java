/*
 * A mutable record of one response: success flag, result code, payload, update time and retry
 * step.
 */
package com.rentanix.adlib.dravibex;

import java.util.Date;

/**
 * The last answer for one ad request URL; after connection failures retryIndex points into
 * PlatformConstants.NETWORK_INTERVAL for the wait before the next try.
 */
final class CacheEntry {
    boolean success;
    int resultCode;
    Object data;
    Date updatedAt;
    int retryIndex = 0;
}
