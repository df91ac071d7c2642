/*
 * Single callback through which a 3D ad view reports events as a type code and a message string.
 */
package com.rentanix.adlib.dravibex.view;

/**
 * Events of a 3D ad view: type 100 lifecycle codes ("1" start .. "11"), 200 an action (a rule
 * index or "close"), 300 close ("0"), 500 sensor switches.
 */
public interface ViewOnDravibexListener {
    public void onTrigger(int type, String message);
}
