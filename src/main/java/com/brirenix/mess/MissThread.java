/*
 * Calls RequestUtil.missBaby for the current baby id on a background thread and passes its result
 * to the optional callback; any exception is dropped without calling back, and isAlive marks the
 * run until it ends or interrupt is called.
 */
package com.brirenix.mess;

import com.brirenix.MyApplication;
import com.brirenix.net.RequestUtil;

public class MissThread extends Thread {

	private RequestUtil requestUtil;
	public volatile boolean isAlive = false;

	public MissThread(MissCallback callback) {
		this.callback = callback;
		this.requestUtil = new RequestUtil();
	}

	public void interrupt() {
		isAlive = false;
		super.interrupt();
	}

	public void run() {
		super.run();
		isAlive = true;
		try {
			boolean success = requestUtil.missBaby(MyApplication.getBabyId());
			if (callback != null) {
				callback.callback(success);
			}
		} catch (Exception e) {
		}
		isAlive = false;
	}

	public interface MissCallback {
		public void callback(boolean success);
	}

	private MissCallback callback;

}
