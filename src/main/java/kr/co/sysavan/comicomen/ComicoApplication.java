/*
 * Sets the global AppConfig values for this app and pairs each string key with an activity
 * subclass from this package in ActivityRegistry. Everything runs after super.onCreate, so these
 * values replace any that super set for the same fields.
 */
package kr.co.sysavan.comicomen;

import kr.co.sysavan.comico.ActivityRegistry;
import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.sspatcher.LogUtil2;

public class ComicoApplication extends kr.co.sysavan.comico.ComicoApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil2.enabled = false;

        AppConfig.useGuts19 = false;
        AppConfig.analyticsEnabled = true;
        AppConfig.pushEnabled = true;
        AppConfig.gutsServerUrl = "http://api-server.example";
        AppConfig.djangoServerUrl = "http://web-server.example";

        AppConfig.gutsName = "men15";

        // baseUrl takes the string gutsServerUrl holds at this moment; reassigning gutsServerUrl
        // later leaves baseUrl unchanged.
        AppConfig.baseUrl = AppConfig.gutsServerUrl;

        AppConfig.dailyComicPath = "/dailycomic/";
        AppConfig.freeComicPath = "/store/";
        AppConfig.storePath = "/bookshelf/";
        AppConfig.communityPath = "/tapjoy/";
        AppConfig.communityPathAlt = "/setting/";
        AppConfig.dbName = "men15.db";

        AppConfig.debugMode = true;
        
        // Each key is registered with this package's subclass, not the shared one it extends.
        ActivityRegistry.getInstance().register("intro", IntroActivity.class);
        ActivityRegistry.getInstance().register("dummy", DummyActivity.class);
        ActivityRegistry.getInstance().register("mainframe", MainFrame.class);
        ActivityRegistry.getInstance().register("mycomic", MyComicActivity.class);
        ActivityRegistry.getInstance().register("tutorial", TutorialActivity.class);
        ActivityRegistry.getInstance().register("webview", WebViewActivity.class);
        ActivityRegistry.getInstance().register("comicview", ComicViewActivity.class);
        ActivityRegistry.getInstance().register("setting", SettingActivity.class);
    }

}
