/*
 * Wraps a DravibexAdLoader for icon 3D ads. The loader's success callback checks that a 3D engine
 * and a pak path exist, destroys any previous frame on the icon ad, creates a new
 * AdlibAdDravibexFrame, and turns its loadAd status into onReceiveAd or an error. Loader errors
 * and internal failures go through notifyError, which clears loading and maps numeric codes to
 * AdError values. refresh requests another ad; the frame's hide step and RefreshRunnable both call
 * it.
 */
package com.rentanix.adlib.platform.dravibex;

import android.content.Context;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibIconAd;
import com.rentanix.adlib.AdlibIconAdListener;
import com.rentanix.adlib.dravibex.AdListener;
import com.rentanix.adlib.dravibex.DravibexAdLoader;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.platform.PlatformConstants;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/**
 * Loads icon 3D ads through DravibexAdLoader and maps their load results onto AdlibIconAdListener
 * callbacks.
 */
public final class DravibexAdController {
    public DravibexAdLoader dravibexLoader;

    /**
     * Cleared when a load ends, whether it succeeded or failed.
     */
    public boolean loading = false;

    public String placementId;
    /**
     * placementId and iconAlign are passed to each new frame, so they must be set before an ad
     * loads; a null iconAlign would send the frame down its full-screen path.
     */
    public AdlibConfig.IconAlign iconAlign;

    /**
     * iconAd holds the current frame in dravibexFrame. initLoader accepts a null iconAd, but a
     * loaded ad with no iconAd throws and ends in error 900.
     */
    public AdlibIconAd iconAd = null;
    public AdlibIconAdListener adListener = null;

    public Context context;

    /**
     * When this is null, the frame finds its container in the activity's content view.
     */
    FrameLayout container = null;

    public DravibexAdController(final Context context, final AdlibIconAd iconAd) {
        this.context = context;
        this.iconAd = iconAd;
        container = null;
        initLoader();
    }

    public DravibexAdController(final Context context, final AdlibIconAd iconAd, FrameLayout adContainer) {
        this.context = context;
        this.iconAd = iconAd;
        container = adContainer;
        initLoader();
    }

    private void initLoader() {
        dravibexLoader = new DravibexAdLoader(this.context);

        // Reloadable icon ads put the loader in mode 1; all others use the platform's default
        // mode.
        if (iconAd != null && iconAd.options.reloadable) {
            dravibexLoader.sdkMode = 1;
        } else {
            dravibexLoader.sdkMode = PlatformConstants.SDK_DRAVIBEX_AD_MODE;
        }

        dravibexLoader.listener = new AdListener() {
            @Override
            public void onAdsLoaded(JSONObject result) {

                boolean is3DAble = false;

                try {
                    LogUtil.getInstance().info(getClass(), "GI-onAdsLoaded:" + result.toString());

                    int i_ver = AdlibPlatformManager.getInstance().engineInfo.getEngineVersion();
                    String i_path = AdlibPlatformManager.getInstance().engineInfo.getEnginePath();

                    LogUtil.getInstance().debug(getClass(), "i ver >>> " + i_ver);
                    LogUtil.getInstance().debug(getClass(), "i path >>> " + i_path);
                    LogUtil.getInstance().debug(getClass(), "i pakpath >>> " + result.getString("pak_path"));

                    // A version of 0 or a null engine path ends in error 500. A missing pak_path
                    // makes getString throw, which ends in 900.
                    if (i_ver > 0 && i_path != null && result.getString("pak_path") != null) {
                        is3DAble = true;
                    }

                } catch (Exception e) {
                    LogUtil.getInstance().exception(getClass(), e);
                    notifyError(900);
                    is3DAble = false;
                    return;
                }

                if (is3DAble) {
                    loading = false;

                    try {
                        // The previous frame is destroyed first, so only one 3D view stays
                        // attached for this icon ad.
                        if (iconAd.dravibexFrame != null) iconAd.dravibexFrame.destroy();

                        AdlibAdDravibexFrame frame = new AdlibAdDravibexFrame(context, placementId, iconAlign, DravibexAdController.this, container);

                        String rlt = frame.loadAd(result);

                        // The frame is stored whatever loadAd returned.
                        iconAd.dravibexFrame = frame;

                        // Status "0" means success; "1" maps to 501, "2" to 0, "3" to 500 and "4"
                        // to 502. Any other status, including "5" and an empty string, maps to
                        // 900.
                        if (rlt.equals("0")) {

                            if (adListener != null) {
                                adListener.onReceiveAd();
                            }

                        } else if (rlt.equals("1")) {

                            notifyError(501);

                        } else if(rlt.equals("2")) {

                            notifyError(0);

                        } else if (rlt.equals("3")) {

                            notifyError(500);

                        } else if (rlt.equals("4")) {

                            notifyError(502);

                        } else {

                            notifyError(900);
                        }

                    } catch (Exception e) {
                        LogUtil.getInstance().exception(DravibexAdController.this.getClass(), e);
                        notifyError(900);
                    }

                } else {

                    notifyError(500);
                }

            }

            @Override
            public void onError(int error) {
                LogUtil.getInstance().info(getClass(), "DI-onError:" + error);

                // Loader error codes are passed through unchanged.
                notifyError(error);
            }


        };
    }

    /**
     * An exception from the request is reported as error 900.
     */
    public final void refresh() {
        try {
            dravibexLoader.request(100);

        } catch (Exception e) {
            LogUtil.getInstance().exception(getClass(), e);
            notifyError(900);
        }
    }

    /**
     * Codes 100, 400 and 900 all map to INTERNAL_ERROR. A code that is not listed clears loading
     * but triggers no callback.
     */
    public final void notifyError(final int error) {
        loading = false;
        if (adListener != null) {
            switch (error) {
                case 0:
                    adListener.onFailedToReceiveAd(AdError.AD_SDK_LOADING);
                    break;
                case 100:
                    adListener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
                    break;
                case 200:
                    adListener.onFailedToReceiveAd(AdError.NO_AD);
                    break;
                case 300:
                    adListener.onFailedToReceiveAd(AdError.NETWORK_ERROR);
                    break;
                case 400:
                    adListener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
                    break;
                case 500:
                    adListener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_ENGINE);
                    break;
                case 501:
                    adListener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_PAK);
                    break;
                case 502:
                    adListener.onFailedToReceiveAd(AdError.DRAVIBEX_UNSUPPORTED_3D);
                    break;
                case 900:
                    adListener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
                    break;
            }

        }
    }

    /**
     * Lets a Handler or timer schedule refresh on a given controller.
     */
    public static final class RefreshRunnable implements Runnable {

        final DravibexAdController controller;

        public RefreshRunnable(DravibexAdController controller) {
            this.controller = controller;
        }

        @Override
        public final void run() {
            controller.refresh();
        }
    }
}
