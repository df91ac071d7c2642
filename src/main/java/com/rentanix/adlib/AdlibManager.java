/*
 * Every public call goes through one AdlibManagerCore created without a key: onCreate records the
 * context and sets up the platform, setAdlibKey sets the key and loads the bound platform classes,
 * and bindAdsContainer then fills a container. The banner in bannerAd lives across lifecycle
 * calls: onResume reloads or resumes it, onPause pauses it, and onDestroy tears it and the
 * container down. Each interstitial request uses a throwaway InterstitialAdController whose
 * messages are translated for the caller's handler. setAdlibKey must come before bindAdsContainer,
 * or no platform classes are tried and the 3D banner is requested with a null key.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.rentanix.adlib.platform.interstitial.InterstitialAdController;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/**
 * The app's handle on the ad library for one activity: it follows the activity's lifecycle, keeps
 * the ad key, shows full-screen (interstitial) ads and banners in a container.
 */
public class AdlibManager {

    /** Told of newer versions of the library; the ad server's stand-in reports none. */
    public interface AdlibVersionCheckingListener {
    }

    /**
     * If setAdlibKey runs before onCreate, onCreate passes the key to the platform; otherwise the
     * platform gets null there and keeps whatever key it had.
     */
    private final AdlibManagerCore core = new AdlibManagerCore(null);

    private Context context = null;
    private AdlibAdViewContainer container = null;
    private AdlibDravibexAd bannerAd = null;

    public void onCreate(Context context) {
        this.context = context;
        core.onCreate(context);
    }

    /** Asks again for a banner that isn't showing, and resumes one that is. */
    public void onResume(Context context) {
        // A banner with no frame yet is asked for again as type 1; load returns at once while a
        // request is still running.
        if (bannerAd != null && bannerAd.dravibexFrame == null) bannerAd.load(1);
        else if (bannerAd != null) bannerAd.dravibexFrame.resume();
    }

    public void onPause(Context context) {
        if (bannerAd != null && bannerAd.dravibexFrame != null) bannerAd.dravibexFrame.pause();
    }

    public void onDestroy(Context context) {
        // Stops the banner and empties the container before the core clears its platform list.
        destroyAdsContainer();
        core.onDestroy(context);
    }

    /** Sets the key and binds the platforms that AdlibConfig names. */
    public void setAdlibKey(String adlibKey) {
        core.setAdlibKey(adlibKey);
        core.bindPlatforms();
    }

    public void loadFullInterstitialAd(Context context) {
        loadFullInterstitialAd(context, null);
    }

    /**
     * Asks the interstitial sources in turn. The handler gets 8526 when all of them fail; when one
     * has an ad it gets 1, then 8527 (closed) at once, as the library holds no view to show it in.
     */
    public void loadFullInterstitialAd(Context context, final Handler handler) {
        // A new controller per call, answering on a main-looper handler, so the translation below
        // runs on the UI thread whichever thread called this.
        new InterstitialAdController(context, core, false).queryAd(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                LogUtil.getInstance().debug(AdlibManager.class, "interstitial " + msg.what + " " + msg.obj);
                // Without a caller handler the result is only logged.
                if (handler == null) return;
                if (msg.what == 1) {
                    // On what 1 msg.obj must be a JSONObject; adMode reaches the caller as a
                    // String, so adMode 0 arrives as "0", and a missing adMode also gives "0"
                    // through optInt.
                    String adMode = String.valueOf(((JSONObject) msg.obj).optInt("adMode"));
                    handler.sendMessage(Message.obtain(handler, 1, adMode));
                    handler.sendMessage(Message.obtain(handler, 8527, adMode));
                } else {
                    // Any other what, not only failure codes, is reported as 8526.
                    handler.sendMessage(Message.obtain(handler, 8526));
                }
            }
        });
    }

    public void setAdsContainer(int id) {
        // Needs onCreate first: the stored context must be an Activity whose view with this id is
        // an AdlibAdViewContainer, else the cast throws.
        bindAdsContainer((AdlibAdViewContainer) ((Activity) context).findViewById(id));
    }

    /**
     * Shows banners in the container: the view of the first bound platform that can be made, else
     * the library's own 3D banner. Without an ad the container stays empty.
     */
    public void bindAdsContainer(AdlibAdViewContainer container) {
        // Clears any earlier container and banner first, so rebinding never leaves two banners
        // running.
        destroyAdsContainer();
        this.container = container;
        for (Class<?> platform : core.platforms) {
            try {
                // A platform class must be a View with a public constructor taking one Context;
                // the first one that succeeds is added and ends the call, so no 3D banner is made.
                container.addView((View) platform.getConstructor(Context.class).newInstance(container.getContext()));
                return;
            } catch (Exception e) {
                // A failing platform is logged with its stack trace and the next one is tried.
                LogUtil.getInstance().exception(getClass(), e);
            }
        }
        // Reached when no platform is bound or every one failed; fullScreen false puts the 3D ad
        // inside the container.
        bannerAd = new AdlibDravibexAd(container.getContext(), core, container, false);
        bannerAd.load(1);
    }

    /** The ad server's stand-in reports no newer versions, so the listener is not kept. */
    public void setVersionCheckingListner(AdlibVersionCheckingListener listener) {
    }

    /**
     * Fields are nulled after teardown, so a second call does nothing.
     */
    public void destroyAdsContainer() {
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
    }
}
