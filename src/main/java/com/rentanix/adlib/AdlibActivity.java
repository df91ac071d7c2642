/*
 * An Activity base class that owns one AdlibManager and forwards its lifecycle callbacks and its
 * ad calls to it, passing itself as the context.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * An activity that shows the library's ads; its AdlibManager follows the activity's lifecycle.
 */
public class AdlibActivity extends Activity {

    /**
     * One manager per activity instance, so each activity keeps its own banner, container and key.
     */
    private final AdlibManager adlibManager = new AdlibManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager stores this activity as its context here, so this must run before anything
        // that relies on that context.
        adlibManager.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adlibManager.onResume(this);
    }

    @Override
    protected void onPause() {
        // The manager is told before super.onPause, the reverse of onCreate and onResume, so
        // banner frames pause before the activity's own teardown; onDestroy follows the same
        // order.
        adlibManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adlibManager.onDestroy(this);
        super.onDestroy();
    }

    public void setAdlibKey(String adlibKey) {
        adlibManager.setAdlibKey(adlibKey);
    }

    /** See AdlibManager.loadFullInterstitialAd: 8526 when no source has an ad. */
    public void loadFullInterstitialAd(Handler handler) {
        adlibManager.loadFullInterstitialAd(this, handler);
    }

    public void bindAdsContainer(AdlibAdViewContainer container) {
        adlibManager.bindAdsContainer(container);
    }
}
