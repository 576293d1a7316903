/*
 * Holds a hook for building a notification per message type; its one method returns null for every
 * context and type.
 */
package com.brirenix.notification.umeng;

import android.app.Notification;
import android.content.Context;

public class CustomNotificationFactory {

	private static final String TAG = "CustomNotificationFactory";
	

	/**
	 * 定制UMessage类型
	 * */
	public Notification Create4UmengMessageType(Context ctx, int type) {
		return null;
	}

}
