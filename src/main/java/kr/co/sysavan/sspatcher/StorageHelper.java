/*
 * Four threads named "SSParallel #n"; further tasks wait in the queue.
 */
package kr.co.sysavan.sspatcher;

/**
 * A thread pool that runs several downloads in parallel.
 */
public class StorageHelper extends StoragePaths {

	public StorageHelper() {
		super("SSParallel");
		setPoolSize(4);
	}
}
