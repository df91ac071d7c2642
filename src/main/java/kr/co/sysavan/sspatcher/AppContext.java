/*
 * A single ContextWrapper built at class load with no base context, so Context calls on it fail
 * until setApplication attaches one. get() reads the separate static application field.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * The application as a Context for the patcher's helpers. The instance exists from the start
 * and is bound to the Application by the first init/setApplication; get() gives the latest one.
 */
public class AppContext extends ContextWrapper {
	private static final AppContext instance = new AppContext();
	private static Application application = null;

	private AppContext() {
		super(null);
	}

	public static AppContext getInstance() {
		return instance;
	}

	/** The Application, or null before setApplication. */
	public static Context get() {
		return application;
	}

	public static void init(Application application) {
		setApplication(application);
	}

	public static synchronized void setApplication(Application application) {
		// A null argument changes nothing.
		if (application != null) {
			// a test host makes a new Application for each test in one process
			AppContext.application = application;
			// ContextWrapper rejects a second attachBaseContext, so the wrapper keeps the first
			// Application while get() follows later ones.
			if (instance.getBaseContext() == null) {
				instance.attachBaseContext(application);
			}
		}
	}
}
