/*
 * Callbacks reporting a download's byte progress, then success or an error message.
 */
package com.brirenix.file.download.listener;

public interface OnDownloadStausListener {

	void onProgress(long current, long total);
	
	void onSuccess();

	void onError(String errString);
}
