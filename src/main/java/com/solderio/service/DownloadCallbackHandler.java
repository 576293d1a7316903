/*
 * Removes a download's key from the service's thread map and decrements its running count when the
 * download finishes or fails. Both updates are made while holding mapSyncObj, and the two
 * callbacks differ only in their log text.
 */
package com.solderio.service;

import android.util.Log;

class DownloadCallbackHandler implements DownloadService.DownloadCallback {
    final DownloadService service;
    DownloadCallbackHandler(DownloadService service){
        this.service = service;
    }

    @Override
    public void onFinish(String key) {
        synchronized (service.mapSyncObj) {
            service.downThreadmap.remove(key);
            service.RunningThreadsCount--;
            Log.d("zxf", "onFinish download map remove:" + key);
        }
    }

    @Override
    public void onError(String key) {
        synchronized (service.mapSyncObj) {
            service.downThreadmap.remove(key);
            service.RunningThreadsCount--;
            Log.d("zxf", "onError download map remove:" + key);
        }
    }
}
