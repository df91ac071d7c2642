/*
 * Creates each pool on first request and returns the same instance afterwards; the synchronized
 * getters keep two threads from creating two pools.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Shared executors for background tasks: getExecutor runs several at once,
 * getDefaultExecutor runs them one after another in order.
 */
public class ExecutorHolder {
	private static StoragePaths executor = null;
	private static StoragePaths defaultExecutor = null;

	public static synchronized ThreadPoolExecutor getExecutor() {
		if (executor == null) {
			executor = new StoragePaths("SSExecutor");
			// Four threads; further tasks wait in the unbounded queue.
			executor.setPoolSize(4);
		}
		return executor;
	}

	public static synchronized ThreadPoolExecutor getDefaultExecutor() {
		if (defaultExecutor == null) {
			defaultExecutor = new StoragePaths("SSDefaultExecutor");
		}
		return defaultExecutor;
	}
}
