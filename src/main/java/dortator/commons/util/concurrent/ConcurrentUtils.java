/*
 * Lazily creates one shared cached thread pool on first request, using double-checked locking on a
 * volatile field so every caller receives the same instance.
 */
package dortator.commons.util.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 多线程操作的辩助方法
 */
public class ConcurrentUtils {
	

	private static volatile ExecutorService defaultExecutorService;

	public static ExecutorService getDefaultCachedThreadPool() {
		if (defaultExecutorService == null) {
			synchronized (ConcurrentUtils.class) {
				if (defaultExecutorService == null) {
					defaultExecutorService = Executors
							.newCachedThreadPool();
				} else {
					return defaultExecutorService;
				}
			}
		}
		return defaultExecutorService;
	}
}
