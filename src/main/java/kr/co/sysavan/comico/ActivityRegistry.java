/*
 * A synchronized singleton map from screen key to Activity class; registering a key again replaces
 * its class.
 */
package kr.co.sysavan.comico;

import java.util.HashMap;

/**
 * Screen key ("dummy", "mainframe", ...) to the Activity class that the flavour registered for it.
 */
public class ActivityRegistry {
	private static ActivityRegistry instance = null;
	private final HashMap<String, Class<?>> screens = new HashMap<String, Class<?>>();

	public static synchronized ActivityRegistry getInstance() {
		if (instance == null) {
			instance = new ActivityRegistry();
		}
		return instance;
	}

	public synchronized void register(String key, Class<?> cls) {
		screens.put(key, cls);
	}

	/**
	 * Returns null for a key that nobody registered.
	 */
	public synchronized Class<?> getScreen(String key) {
		// Locks the same monitor as register, so a class registered on another thread is seen
		// here.
		return screens.get(key);
	}
}
