/*
 * Stand-in for Umeng push's message handler (com.umeng.message.UmengMessageHandler): the base
 * methods the app's subclass calls through super.
 */
package com.umeng.message;

import android.app.Notification;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    /**
     * Builds a plain notification from the message's title, text and ticker, with the app icon.
     */
    public Notification getNotification(Context context, UMessage msg) {
        return new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(msg.title)
                .setContentText(msg.text)
                .setTicker(msg.ticker)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .build();
    }

    public void dealWithCustomMessage(Context context, UMessage msg) {
    }
}
