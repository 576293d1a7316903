/*
 * Single callback that receives the absolute path of a finished file.
 */
package com.brirenix.file.download.listener;

public interface OnFinishCallback {
	
	public void onFinish(String fileAbsPath);
}
