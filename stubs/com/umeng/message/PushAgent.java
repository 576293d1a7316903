/*
 * Stand-in for Umeng push (com.umeng.message.PushAgent). Push is an online service: no message
 * ever arrives. enable() hands the app this device's token (see UmengRegistrar) on the main
 * thread; the handlers are accepted and never called.
 */
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PushAgent {

    private final Context context;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    // A fresh instance each time: it holds no state beyond the context.
    public static PushAgent getInstance(Context context) {
        return new PushAgent(context);
    }

    public void onAppStart() {
    }

    public void enable(final IUmengRegisterCallback callback) {
        final String token = UmengRegistrar.getRegistrationId(context);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onRegistered(token);
                }
            });
        }
    }

    public void setMessageHandler(UmengMessageHandler handler) {
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
    }
}
