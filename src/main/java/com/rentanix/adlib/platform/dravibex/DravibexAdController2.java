/*
 * Requests one dravibex ad and turns the loader's callbacks into AdlibDravibexAdListener events.
 * The constructor picks the loader's SDK mode and installs a callback. A loaded result is checked
 * against the platform engine info. It is then handed to a new AdlibAdDravibexFrame, whose string
 * return code selects either onReceiveAd or a failure. Every failure path goes through
 * reportError, which maps internal numeric codes onto AdError values.
 */
package com.rentanix.adlib.platform.dravibex;

import android.content.Context;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibDravibexAd;
import com.rentanix.adlib.AdlibDravibexAdListener;
import com.rentanix.adlib.dravibex.AdListener;
import com.rentanix.adlib.dravibex.DravibexAdLoader;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.platform.PlatformConstants;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/**
 * Drives one dravibex ad request and turns its callbacks into AdlibDravibexAdListener events. The
 * listener field is read on every callback, so it can be set after construction.
 */
public final class DravibexAdController2 {

	public Context context;
	public String adlibKey;

	public boolean loading = false;
	public AdlibDravibexAd dravibexAd = null;
	public AdlibDravibexAdListener listener = null;

	FrameLayout container = null;
	boolean fullScreen = false;
	
	/**
	 * Built and wired in the constructor; no request is issued from this class.
	 */
	public DravibexAdLoader dravibexLoader;

	public DravibexAdController2(
			Context context,
			AdlibDravibexAd dravibexAd,
			FrameLayout container,
			boolean fullScreen) {
		this.context = context;
		this.dravibexAd = dravibexAd;
		this.container = container;
		this.fullScreen = fullScreen;

		this.dravibexLoader = new DravibexAdLoader(context);
		// Test mode forces sdkMode 1 only when a dravibexAd with a managerCore was given; a null
		// dravibexAd falls back to the dravibex SDK mode.
		if (this.dravibexAd != null && this.dravibexAd.managerCore.testMode) {
			this.dravibexLoader.sdkMode = 1;
		} else {
			this.dravibexLoader.sdkMode = PlatformConstants.SDK_DRAVIBEX_AD_MODE;
		}

		this.dravibexLoader.listener = new AdListener() {

			@Override
            public final void onAdsLoaded(JSONObject result) {
                // Stays false when the engine or the result is unusable, which reports error 500;
                // a throw reports 900 alone.
                boolean isValidAd = false;

                try {
                    LogUtil.getInstance().info(getClass(), "GI-onAdsLoaded:" + result.toString());

                    int engineVersion = AdlibPlatformManager.getInstance().engineInfo.getEngineVersion();
                    String path = AdlibPlatformManager.getInstance().engineInfo.getEnginePath();

                    LogUtil.getInstance().debug(getClass(), "i ver >>> " + engineVersion);
                    LogUtil.getInstance().debug(getClass(), "i path >>> " + path);
                    LogUtil.getInstance().debug(getClass(), "i pakpath >>> " + result.getString("pak_path"));

                    // The result is valid only with a positive engine version and a non-null
                    // engine path. A result without "pak_path" makes getString throw, so it ends
                    // in the catch and reports 900, not 500.
                    isValidAd = !((engineVersion <= 0 || path == null || result.getString("pak_path") == null)) ? true : false;
                } catch (Exception e) {
                    LogUtil.getInstance().error(getClass(), e);
					reportError(900);
					return;
                }

				if (isValidAd) {
					loading = false;
					try {
						// A null dravibexAd makes this line throw, and the catch below turns that
						// into 900.
						AdlibAdDravibexFrame dravibexFrame = dravibexAd.dravibexFrame;
						if (dravibexFrame != null) {
							// The previous frame is destroyed before a new one replaces it on the
							// shared dravibexAd.
							dravibexFrame.destroy();
						}

						dravibexFrame = new AdlibAdDravibexFrame(
												context,
												adlibKey,
												DravibexAdController2.this,
												container,
												fullScreen,
												listener);

						String ret = dravibexFrame.loadAd(result);
						
						// The new frame is stored on dravibexAd before its return code is checked,
						// so it stays attached even when the load failed.
						dravibexAd.dravibexFrame = dravibexFrame;
						// The frame's return code maps as follows: "0" means success; "1" → 501,
						// no pak; "2" → 0, SDK still loading; "3" → 500, no engine; "4" → 502,
						// unsupported 3D. Any other value gives 900. A null return throws here and
						// also ends as 900.
						if (ret.equals("0")) {
							if (listener != null) {
								listener.onReceiveAd();
							}
						} else if (ret.equals("1")) {
							reportError(501);
						} else if (ret.equals("2")) {
							reportError(0);
						} else if (ret.equals("3")) {
							reportError(500);
						} else if (ret.equals("4")) {
							reportError(502);
						} else {
							reportError(900);
						}
					} catch (Exception e) {
						LogUtil.getInstance().error(DravibexAdController2.this.getClass(), e);
						reportError(900);
					}
				} else {
					reportError(500);
				}
			}

			@Override
			public final void onError(int error) {
				LogUtil.getInstance().info(getClass(), "DI-onError:" + error);
				reportError(error);
			}
		};
	}

	/**
	 * Clears loading even when no listener is set. Codes 100, 400 and 900 all become
	 * INTERNAL_ERROR. A code outside the listed cases, for example 600, produces no callback at
	 * all.
	 */
	public final void reportError(int error) {
		loading = false;

		if (listener != null) {
			switch (error) {
			case 0:
				listener.onFailedToReceiveAd(AdError.AD_SDK_LOADING);
				break;
			case 100:
				listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
				break;
			case 200:
				listener.onFailedToReceiveAd(AdError.NO_AD);
				break;
			case 300:
				listener.onFailedToReceiveAd(AdError.NETWORK_ERROR);
				break;
			case 400:
				listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
				break;
			case 500:
				listener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_ENGINE);
				break;
			case 501:
				listener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_PAK);
				break;
			case 502:
				listener.onFailedToReceiveAd(AdError.DRAVIBEX_UNSUPPORTED_3D);
				break;
			case 900:
				listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
				break;
			default:
				break;
			}
		}
	}
}
