package com.brirenix.net.okhttp.download.eventbus;

/**
 * okHttpDwonload事件
 */
public class OkHttpDwonloadEvent {
	
	/** 网络路径*/
	public String netUrl;
	/** 本地文件路径*/
	public String localUrl;
	/** 是否下载成功*/
	public boolean success = false;
	/** 下载进度(0-100)*/
	public int progress = 0;
}
