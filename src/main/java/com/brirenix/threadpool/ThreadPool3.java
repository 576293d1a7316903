package com.brirenix.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPool3 {
	
	/** 可同时工作的线程数 */
	private static final int MAX = 5;
	private ExecutorService pool = null;
			
	/**
	 * 默认5条工作线程
	 */
	public ThreadPool3() {
		pool = Executors.newFixedThreadPool(MAX);
	}
	
	/**
	 * 指定并发线程数的线程池
	 * @param max_working_num 并发线程数
	 */
	public ThreadPool3(int max_working_num) {
		pool = Executors.newFixedThreadPool(max_working_num);
	}
	
	/**
	 * 指定并发线程数的线程池
	 * @param max_working_num 最大并发线程数
	 * @param max_task_num 未使用
	 */
	public ThreadPool3(int max_working_num, int max_task_num) {
		// max_task_num is ignored; the queue is unbounded, so tasks queue rather than being
		// refused before shutDown.
		pool = Executors.newFixedThreadPool(max_working_num);
	}
	
	/**
	 * 添加一个任务进入线程池
	 * @param thread
	 */
	public void execute(Thread thread) {
		// A Thread passed here is run as a plain Runnable on a pool worker.
		pool.execute(thread);
	}
	
	/**
	 * 添加一个任务进入线程池
	 * @param runnable
	 */
	public void execute(Runnable runnable) {
		pool.execute(runnable);
	}
	
	/**
	 * 执行此方法，之后加入线程池的任务不再接受
	 * <br/>但之前已经加进去的任务会继续执行完
	 */
	public void shutDown() {
		pool.shutdown();
	}
	
}
