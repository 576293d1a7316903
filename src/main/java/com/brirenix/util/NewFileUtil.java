/*
 * Runs one DownThread per URL, tracked in a shared synchronized map keyed by URL. downFile starts
 * a thread for a URL not in the map, or only swaps the callback on the thread already there.
 * remoceCallback clears that callback. Each thread removes its own entry when run ends, so a later
 * downFile for the same URL starts a fresh thread.
 */
package com.brirenix.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NewFileUtil {
	private static Map<String, DownThread> downMap = Collections
			.synchronizedMap(new HashMap<String, DownThread>());

	public interface DownCallback {
		public void onSuccess();

		public void onProgress(long download, long total);

		public void onError(String error);
	};

	public static void downFile(String url, String filePath,
			DownCallback callback) {

		// A repeat call for a URL already in the map ignores filePath and only replaces the
		// callback.
		DownThread downThread = downMap.get(url);
		if (downThread == null) {
			downThread = new DownThread(url, filePath, callback);
			downMap.put(url, downThread);
			downThread.start();
		} else {
			downThread.setCallback(callback);
		}
	}

	public static void remoceCallback(String url) {

		DownThread downThread = downMap.get(url);
		if (downThread != null) {
			downThread.setCallback(null);
		}
	}

	private static class DownThread extends Thread {
		public String url;
		public String filePath;
		public DownCallback callback;

		public DownThread(String url, String filePath, DownCallback callback) {
			super();
			this.url = url;
			this.filePath = filePath;
			this.callback = callback;
		}

		public void setCallback(DownCallback callback) {
			this.callback = callback;
		}

		public void run() {
			super.run();
			downMap.remove(url);
		}
	}

}
