/*
 * Runs a Runnable on a new thread and blocks the calling thread until it finishes, handing
 * completion back through the mDone flag and notifyAll on mSyncObj.
 */
package com.brirenix.media2.detect;

import com.brirenix.media2.log.MLogger;

/**
 * Runs a Runnable on a new thread and blocks the caller until it finishes.
 */
public class SyncThreadWorker {
    private static final String TAG = "SyncThreadWorker";
    private Thread mThread;
    private Object mSyncObj = new Object();
    private volatile boolean mDone = false;
    private Runnable mRunnable;

    public SyncThreadWorker(Runnable runnable) {
        mRunnable = runnable;
    }

    public void startAndWait() {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An exception from the runnable is logged so completion is still signalled below.
                try {
                    mRunnable.run();
                } catch (Exception e) {
                    MLogger.log(TAG, "startAndWait() : mRunnable.run() exception happened.", e.getStackTrace());
                }
                synchronized (mSyncObj) {
                    mDone = true;
                    mSyncObj.notifyAll();
                }
            }
        });

        mThread.start();

        synchronized (mSyncObj) {
            // Checking mDone under the lock covers a worker that finished before this point;
            // without it the notifyAll would already be gone and wait would not return.
            if (!mDone) {
                try {
                    mSyncObj.wait();
                } catch (InterruptedException e) {
                    MLogger.log(TAG, "startAndWait() : mSyncObj.wait() exception happened.", e.getStackTrace());
                }
            }
        }
    }
}
