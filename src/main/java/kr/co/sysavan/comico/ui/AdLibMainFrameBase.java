/*
 * Tab activity base that owns an AdlibManager. It creates the manager in onCreate, registers three
 * ad platforms by class name and forwards pause, resume and destroy to it. The public ad methods
 * dereference adlibManager, so they only work after onCreate has run.
 */
package kr.co.sysavan.comico.ui;

import android.app.TabActivity;
import android.os.Bundle;

import com.rentanix.adlib.AdlibAdViewContainer;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManager;

import kr.co.sysavan.comico.ads.AdConfig;

public class AdLibMainFrameBase extends TabActivity {

    protected AdlibManager adlibManager;

    /**
     * Maps each platform name to an adapter class name for the ad library to load, and sets the
     * key after the bindings.
     */
    private void initAdPlatforms() {
        AdlibConfig.getInstance().bindPlatform("ADAM",
                "kr.co.sysavan.comico.ads.SubAdlibAdViewAdam");
        AdlibConfig.getInstance().bindPlatform("ADMOB",
                "kr.co.sysavan.comico.ads.SubAdlibAdViewAdmob");
        AdlibConfig.getInstance().bindPlatform("CAULY",
                "kr.co.sysavan.comico.ads.SubAdlibAdViewCauly");
        adlibManager.setAdlibKey(AdConfig.adKey1);
    }

    public void showFullInterstitialAd() {
        adlibManager.loadFullInterstitialAd(this);
    }

    public void setAdsContainerId(int id) {
        adlibManager.setAdsContainer(id);
    }

    public void bindAdsContainer(AdlibAdViewContainer adContainer) {
        adlibManager.bindAdsContainer(adContainer);
    }

    public void setVersionCheckingListener(AdlibManager.AdlibVersionCheckingListener listener) {
        adlibManager.setVersionCheckingListner(listener);
    }

    public void destroyAdsContainer() {
        adlibManager.destroyAdsContainer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adlibManager = new AdlibManager();
        adlibManager.onCreate(this);
        initAdPlatforms();
    }

    @Override
    protected void onDestroy() {
        // The manager hears about destroy and pause before the activity's own handling, and about
        // resume before super.onResume.
        adlibManager.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        adlibManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        adlibManager.onResume(this);
        super.onResume();
    }
}
