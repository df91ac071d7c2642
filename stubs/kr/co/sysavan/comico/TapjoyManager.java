// Stand-in for the app's wrapper around the Tapjoy offer-wall SDK, which can't be had: no offer wall,
// every call does nothing.
package kr.co.sysavan.comico;

import android.app.Activity;
import android.app.Application;

public class TapjoyManager {
	public static String appKey = "";
	public static String appSecret = "";
	private static final TapjoyManager instance = new TapjoyManager();

	public static TapjoyManager getInstance() { return instance; }
	public void setApplication(Application app) {}
	public void setActivity(Activity activity) {}
	public void connect() {}
	public void showOffers2() {}
	public void handleUrl(String url) {}
}
