/*
 * Lists failure reasons, three of them specific to the dravibex 3D platform.
 */
package com.rentanix.adlib;

/**
 * Why no ad was shown.
 */
public enum AdError {
    AD_SDK_LOADING,
    INTERNAL_ERROR,
    NO_AD,
    NETWORK_ERROR,
    DRAVIBEX_NO_ENGINE,
    DRAVIBEX_NO_PAK,
    DRAVIBEX_UNSUPPORTED_3D
}
