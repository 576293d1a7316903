/*
 * Wraps a single-thread executor, so submitted tasks run one after another in submission order.
 */
package com.brirenix.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SingleThreadPool {
	
	private ExecutorService pool = null;
	
	public SingleThreadPool() {
		pool = Executors.newSingleThreadExecutor();
	}
	
	/**
	 * 添加一个任务进入线程池
	 * @param thread
	 */
	public void execute(Thread thread) {
		// A passed Thread only has its run method called on the pool worker; the Thread itself is
		// never started.
		pool.execute(thread);
	}
	
	/**
	 * 添加一个任务进入线程池
	 * @param runnable
	 */
	public void execute(Runnable runnable) {
		pool.execute(runnable);
	}
	
}
