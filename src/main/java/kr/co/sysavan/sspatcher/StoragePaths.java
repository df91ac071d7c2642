/*
 * ThreadPoolExecutor with an unbounded queue, so it never grows past its core size; setPoolSize
 * therefore sets core and maximum together.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named thread pool; it runs one task at a time until setPoolSize gives it more threads.
 * (Not the comico storage-path helper of the same simple name.)
 */
public class StoragePaths extends ThreadPoolExecutor {

	public StoragePaths(final String name) {
		super(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
			private final AtomicInteger count = new AtomicInteger(1);

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name + " #" + count.getAndIncrement());
				// Daemon threads do not keep the JVM alive; names count up from "#1".
				t.setDaemon(true);
				return t;
			}
		});
	}

	public void setPoolSize(int size) {
		// Core may not exceed maximum, so growing raises the maximum first and shrinking lowers
		// the core first. From 1 to 4: maximum 4, then core 4.
		if (size > getMaximumPoolSize()) {
			setMaximumPoolSize(size);
			setCorePoolSize(size);
		} else {
			setCorePoolSize(size);
			setMaximumPoolSize(size);
		}
	}
}
