/*
 * Wraps a DravibexAdController2 for one container, guarding against overlapping requests with the
 * controller's loading flag and handing it the key from the manager core on each load.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.widget.FrameLayout;

import com.rentanix.adlib.platform.dravibex.AdlibAdDravibexFrame;
import com.rentanix.adlib.platform.dravibex.DravibexAdController2;

/**
 * A 3D ad of the library's own dravibex platform, full screen or in a container.
 */
public class AdlibDravibexAd {

    public AdlibManagerCore managerCore;
    /**
     * Stays null until a frame is shown; AdlibManager reads null as no banner showing and asks
     * again on resume.
     */
    public AdlibAdDravibexFrame dravibexFrame = null;

    private final DravibexAdController2 controller;

    public AdlibDravibexAd(Context context, AdlibManagerCore managerCore, FrameLayout container, boolean fullScreen) {
        this.managerCore = managerCore;
        this.controller = new DravibexAdController2(context, this, container, fullScreen);
    }

    /** Asks for an ad of a type (1 banner, 2 interstitial); a request still running is not repeated. */
    public void load(int adType) {
        if (controller.loading) return;
        controller.loading = true;
        // The key is read at each load, so a key set after construction is used; it is copied to
        // both controller and loader.
        controller.adlibKey = managerCore.getAdlibKey();
        controller.dravibexLoader.adlibKey = controller.adlibKey;
        controller.dravibexLoader.request(adType);
    }

    public void destroy() {
        if (dravibexFrame != null) dravibexFrame.destroy();
        controller.dravibexLoader.stop();
        // Clearing the flag lets a later load start a new request.
        controller.loading = false;
    }
}
