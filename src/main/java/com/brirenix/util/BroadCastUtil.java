/*
 * Sends a broadcast Intent through the application context, so callers need no Context of their
 * own.
 */
package com.brirenix.util;

import android.content.Intent;

import com.brirenix.MyApplication;

/**
 *	广播工具类
 */
public class BroadCastUtil {
	/**
	 * 发送广播
	 * @param intent
	 */
	public static void sendBroadcast(Intent intent) {
		MyApplication.getInstance().sendBroadcast(intent);
	}
}
