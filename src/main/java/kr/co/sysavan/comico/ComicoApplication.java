/*
 * Connects the app's singletons to the Application in two stages. onCreate hands the Application
 * to utility classes and managers and records the version name in AppConfig. initSdks, which takes
 * an Application argument, starts the storage, migration, patcher, purchase and push parts that
 * read AppConfig.
 */
package kr.co.sysavan.comico;

import android.app.Application;

import kr.co.sysavan.comico.control.BadgeManager;
import kr.co.sysavan.comico.control.BookManager;
import kr.co.sysavan.comico.control.DownloadManager;
import kr.co.sysavan.comico.control.FriendListManager;
import kr.co.sysavan.comico.control.Migration;
import kr.co.sysavan.comico.control.StoragePaths;
import kr.co.sysavan.comico.control.UserInfoManager;
import kr.co.sysavan.comico.model.KeyValueStore;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.ActivityTracker;
import kr.co.sysavan.sspatcher.UpdatePatcher;
import kr.co.sysavan.sspatcher.WebLog;
import kr.co.sysavan.sspush.PushBuilder;
import kr.co.sysavan.sspush.PushManager;
import kr.co.sysavan.sspush.SSPush_GCM;
import kr.co.sysavan.ssutils.AppContext;

/**
 * Starts the app's parts. onCreate gives them the application; initSdks runs after the flavour has
 * set AppConfig (db name, store, keys) and starts what reads it.
 */
public class ComicoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ComicoUtils.setApplication(this);
		Preferences.setApplication(this);
		StoragePaths.setApplication(this);
		AppContext.init(this);
		ActivityTracker.register(this);
		AppConfig.versionName = WebLog.getVersionName(this);
		BadgeManager.init(this);
		UserInfoManager.init(this);
		FriendListManager.init(this);
		UpdatePatcher.getInstance().setApplication(this);
	}

	/**
	 * Migration.migrate runs only after KeyValueStore, DownloadManager and BookManager are
	 * initialised. UpdatePatcher takes gutsName and gutsKey, and PurchaseManager takes store, as
	 * they stand at this call, so changing them later does not reach these calls.
	 */
	public void initSdks(Application app) {
		KeyValueStore.init(app);
		DownloadManager.init(app);
		BookManager.init(app);
		Migration.migrate();
		UpdatePatcher.getInstance().initialize(AppConfig.gutsName, AppConfig.gutsKey);
		PurchaseManager.initialize(app, AppConfig.store);
		if (AppConfig.pushEnabled) {
			PushManager.configure(app, PushBuilder.create(app, SSPush_GCM.SENDER_ID));
		}
	}
}
