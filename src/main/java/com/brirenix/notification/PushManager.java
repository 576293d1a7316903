/*
 * Registers the app's handlers with the Umeng push agent: a message handler bound to the given
 * Looper, so the custom messages it receives run on that looper's thread, and a handler for
 * notification taps.
 */
package com.brirenix.notification;

import android.content.Context;
import android.os.Looper;

import com.brirenix.notification.umeng.CustomUmengMessageHandler;
import com.brirenix.notification.umeng.CustomUmengNotificationClickHandler;
import com.umeng.message.PushAgent;

public class PushManager {
    public static void initialize(Context ctx, Looper looper) {
			PushAgent pushAgent = PushAgent.getInstance(ctx);

			CustomUmengMessageHandler umengMsgHandler = new CustomUmengMessageHandler(looper);
			pushAgent.setMessageHandler(umengMsgHandler);

			CustomUmengNotificationClickHandler notificationClickHandler = new CustomUmengNotificationClickHandler();
			pushAgent.setNotificationClickHandler(notificationClickHandler);
    }
}
