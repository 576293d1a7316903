/*
 * Stand-in for Umeng feedback push (com.umeng.fb.push.FeedbackPush). Without the feedback
 * service no push is a feedback reply, so dealFBMessage never consumes a message.
 */
package com.umeng.fb.push;

import android.content.Context;

public class FeedbackPush {

    private static FeedbackPush sInstance;

    private FeedbackPush() {
    }

    public static synchronized FeedbackPush getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FeedbackPush();
        }
        return sInstance;
    }

    public void init(boolean showNotification) {
    }

    /**
     * Returns true when the message was a feedback reply and has been handled.
     */
    public boolean dealFBMessage(FBMessage message) {
        return false;
    }
}
