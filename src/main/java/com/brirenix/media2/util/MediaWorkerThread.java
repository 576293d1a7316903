/*
 * Runs the given Runnable on this thread; if it throws an Exception, the optional Callbacks
 * receive error code -3 and the owner name, exception class, message and stack trace are logged.
 */
package com.brirenix.media2.util;

import com.brirenix.media2.log.MLogger;

public class MediaWorkerThread extends Thread {

	private final static String TAG = "MediaWorkerThread";
	private String mOwnerName;
	private Callbacks mCallbacks;
	private Runnable mRunnable;

	public interface Callbacks {
		public void onError(int errorCode);
	}

	/**
	 * 
	 * @param owner
	 *            thread name
	 */
	public MediaWorkerThread(String owner, Callbacks callbacks, Runnable runnable) {
		this.mOwnerName = owner;
		this.mCallbacks = callbacks;
		this.mRunnable = runnable;
	}

	@Override
	public void run() {

		try {

			// A null Runnable lets the thread end at once with no callback.
			if (null != mRunnable) {
				mRunnable.run();

			}

		} catch (Exception e) {
			if (null != mCallbacks)
				mCallbacks.onError(-3);
			MLogger.log(TAG, "[thread:" + mOwnerName + "] : run() caught exception e=" + e.getClass().getSimpleName() + ", .e.msg=" + e.getMessage(), e.getStackTrace());
		}
	}
}
