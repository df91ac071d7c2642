package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * The application as a Context for the patcher's helpers. The instance exists from the start
 * and is bound to the Application by the first init/setApplication.
 */
public class AppContext extends ContextWrapper {
	private static final AppContext instance = new AppContext();

	private AppContext() {
		super(null);
	}

	public static AppContext getInstance() {
		return instance;
	}

	/** The Application, or null before setApplication. */
	public static Context get() {
		return instance.getBaseContext();
	}

	public static void init(Application application) {
		setApplication(application);
	}

	public static synchronized void setApplication(Application application) {
		if (application != null && instance.getBaseContext() == null) {
			instance.attachBaseContext(application);
		}
	}
}
