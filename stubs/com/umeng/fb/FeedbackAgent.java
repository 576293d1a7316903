/*
 * Stand-in for Umeng user feedback (com.umeng.fb.FeedbackAgent). Feedback is an online service:
 * there is no conversation to open or sync, so every call is accepted and does nothing.
 */
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

    public FeedbackAgent(Context context) {
    }

    public void startFeedbackActivity() {
    }

    public void openFeedbackPush() {
    }

    public void sync() {
    }
}
