/*
 * Base class that runs its work on a private Looper thread. start() launches the worker and blocks
 * on the shared lock until the worker has created its Handler. It then posts a start message, so
 * onStart runs on that thread, and later messages with non-negative what reach dispatchMessage.
 * stop() posts a negative exit message, which calls onStop and quits the looper, then joins the
 * thread.
 */
package com.brirenix.media2.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brirenix.media2.log.MLogger;

public abstract class MessageDriven {
	
	private static final String TAG = "MessageDriven";
	
	private static final int WHAT_EXIT = -1;	

	private static final int WHAT_START = 1;
	
	private Object lockObj = new Object();
	private Thread mThread;
	private volatile Handler mHandler;

	protected Object getLockObject(){
		return lockObj;
	}

	protected Message obtainMessage(int what){
		if(mHandler==null)
			MLogger.log(TAG, "oops! Can not create message! mHandler == null.");
		return mHandler.obtainMessage(what);
	}

	public void start(){
		mThread = new WorkerThread();
		mThread.start();
		synchronized (lockObj) {
			// The loop guards against spurious wakeups; the worker assigns mHandler inside the
			// same lock before notifying.
			while(mHandler==null){
				try{
					lockObj.wait();
				}catch(InterruptedException e){
					MLogger.log(TAG, "InterruptedException when waiting for mThread.start()");
					break;
				}
			}
		}
		Message msgSetup = mHandler.obtainMessage(WHAT_START);
		mHandler.sendMessage(msgSetup);
	}

	public void stop(){
		if(mHandler!=null){
			Message msg = mHandler.obtainMessage(WHAT_EXIT);
			mHandler.sendMessage(msg);
		}
		if(mThread!=null){
			try{
				mThread.join();
			}catch(InterruptedException e){}
			mThread = null;
		}
		mHandler = null;
	}

	protected void onStart(){}
	protected void onStop(){}
	protected void dispatchMessage(Message msg){}
	
	private void _dispatchMessage(Message msg){
		boolean handled = false;
		switch(msg.what){
		case WHAT_START:{
			onStart();
			handled = true;
		}
		break;
		}
		if(!handled){
			dispatchMessage(msg);
		}
	}

	private class WorkerThread extends Thread{
		@Override
		public void run() {
			if (Looper.myLooper() == null){
				Looper.prepare();
			}
			synchronized (lockObj) {
				mHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						if(msg.what<0){
							Log.d(TAG, "quit looper since recv msg.what=" + msg.what);
							onStop();
							Looper.myLooper().quit();
						}else
							_dispatchMessage(msg);
					}};
					lockObj.notify();
			}
			
			Looper.loop();			
		} // run
	};

}
