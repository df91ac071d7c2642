/*
 * Sets static configuration for the comic, ad, purchase and Tapjoy libraries for the Google Play
 * build at application start. It then calls initSdks, clears the purchase items and installs a
 * payment intent factory that opens this app's store page. Every setting is assigned after
 * super.onCreate() and before initSdks(this) runs.
 */
package kr.co.sysavan.comicomen.googlemarket;

import android.content.Intent;
import android.net.Uri;

import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.TapjoyManager;
import kr.co.sysavan.comico.ads.AdConfig;
import kr.co.sysavan.comicomen.ComicoApplication;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.LogUtil2;

public class MainApplication extends ComicoApplication
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		AdConfig.adKey1 = "YOUR_AD_KEY_1";
		AdConfig.adKey2 = "YOUR_AD_KEY_2";
		AdConfig.adKey3 = "YOUR_AD_KEY_3";
		AdConfig.adKey4 = "YOUR_AD_KEY_4";
		AdConfig.adKey5 = "YOUR_AD_KEY_5";
		AdConfig.adKey6 = "YOUR_AD_KEY_6";
		LogUtil2.enabled = false;

		AppConfig.useGuts19 = false;

		AppConfig.appIdGoogle = "YOUR_APP_ID";

		// pendingToken is the Play Store page of this package; the payment intent factory below
		// reads it each time it builds an intent.
		AppConfig.pendingToken = "market://details?id=" + getPackageName();
		AppConfig.gutsKey = this.getPackageName();
		// baseUrl takes the value gutsServerUrl holds at this moment; assigning gutsServerUrl
		// later does not change it.
		AppConfig.baseUrl = AppConfig.gutsServerUrl;
		AppConfig.gutsName = "men15gm";

		PurchaseManager.Config.storeServerUrl = "YOUR_LICENSE_PUBLIC_KEY";
		PurchaseManager.Config.confirmBeforePurchase = false;
		PurchaseManager.Config.restoreBeforePurchase = false;

		TapjoyManager.appKey = "YOUR_TAPJOY_APP_KEY";
		TapjoyManager.appSecret = "YOUR_TAPJOY_APP_SECRET";

		AppConfig.store = PurchaseManager.StoreType.GoogleStoreV3;
		AppConfig.storeName = "googlemarket";
		
		initSdks(this);

		// The item list is cleared after the SDKs are set up.
		PurchaseManager.getInstance().clearItems();
		
		AppConfig.paymentListener = new AppConfig.IntentFactory() {
			@Override public Intent createIntent() {
				Intent pendingIntent = new Intent(Intent.ACTION_VIEW);
				// If parsing throws, the exception is ignored and the intent is returned with no
				// data.
				try {
					pendingIntent.setData(Uri.parse(AppConfig.pendingToken));
				} catch (Exception ignore) {}
				return pendingIntent;
			}
		};
	}
}
