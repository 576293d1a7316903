/*
 * Keeps at most one RandomFileDownThread per URL in a static map guarded by a single lock.
 * downFile starts a thread, or for a URL already running only swaps in the new listener. The
 * thread's finish callback removes its own entry, and stopTask removes and cancels an entry from
 * outside. getNetFilePath separately asks the server for a file's length.
 */
package com.brirenix.file.download;

import com.brirenix.file.download.listener.OnDownloadStausListener;
import com.brirenix.file.download.listener.OnFinishCallback;
import com.brirenix.util.StringUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class RandomFileDownManager {
	
	private static Object lock = new Object();
	private static HashMap<String, RandomFileDownThread> taskMap = new HashMap<String, RandomFileDownThread>();
	
	/**
	 * 下载
	 * @param netUrl
	 * @param filePath
	 * @param listener
	 */
	public static void downFile(final String netUrl,String filePath,OnDownloadStausListener listener){
		synchronized (lock) {
			RandomFileDownThread downThread = taskMap.get(netUrl);
			// A second request for a running URL keeps the first thread, and its filePath argument
			// is ignored.
			if(downThread!= null){
				downThread.setListener(listener);
			}else{
				// The holder lets the callback check that the map still holds this very thread: if
				// stopTask removed it and a new download for the URL started, the old thread
				// finishing must not remove the new entry.
				final RandomFileDownThread[] holder = new RandomFileDownThread[1];
				downThread = new RandomFileDownThread(netUrl, filePath, new OnFinishCallback() {
					@Override
					public void onFinish(String url) {
						// 使用放入taskMap时的key移除任务
						synchronized (lock) {
							if(taskMap.get(netUrl) == holder[0]){
								endTask(netUrl);
							}
						}
					}
				});
				holder[0] = downThread;
				downThread.setListener(listener);
				taskMap.put(netUrl, downThread);
				// The thread starts inside the lock, so its entry is in the map before its finish
				// callback can take the lock and look for it.
				downThread.start();
			}
		}
	}
	
	/**
	 * 任务结束后移除
	 * @param netUrl
	 */
	private static void endTask(String netUrl){
		synchronized (lock) {
			taskMap.remove(netUrl);
		}
	}
	
	/**
	 * 外部清掉
	 * @param netUrl
	 */
	public static void stopTask(String netUrl){
		if(!StringUtil.isEmpty(netUrl)){
			synchronized (lock) {
				// Removing first means the cancelled thread's finish callback finds no matching
				// entry and leaves the map alone.
				RandomFileDownThread downThread = taskMap.remove(netUrl);
				if(downThread!= null){
					downThread.cancel();
				}
			}
		}
	}
	
	/**
	 * 取消回调
	 * @param netUrl
	 */
	public static void removeCallback(String netUrl){
		synchronized (lock) {
			RandomFileDownThread downThread = taskMap.get(netUrl);
			if(downThread!= null){
				// Only detaches the listener; the download keeps running and stays in the map.
				downThread.removeCallback();
			}
		}
	}
	
	/**
	 * 获取远程文件的大小
	 * @param netUrl
	 * @return
	 */
	public static long getNetFilePath(String netUrl){
		long position = 0;
		if(!StringUtil.isEmpty(netUrl)){
			try {
				URL connectUrl = new URL(netUrl); 
				HttpURLConnection urlConnection = (HttpURLConnection) connectUrl.openConnection();
				urlConnection.setConnectTimeout(5000);
				urlConnection.connect();
				// Only a 200 reply yields the Content-Length, which is -1 when unknown; other
				// codes, an empty URL and any exception give 0.
				if (urlConnection.getResponseCode() == 200) {
					position = urlConnection.getContentLength();
				}
				urlConnection.disconnect();
			} catch (Exception e) { }
		}
		return position;
	}

}
