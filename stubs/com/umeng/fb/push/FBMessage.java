/*
 * Stand-in for Umeng feedback's push message wrapper (com.umeng.fb.push.FBMessage). No message
 * is a feedback reply here (see FeedbackPush), so the payload is not kept.
 */
package com.umeng.fb.push;

public class FBMessage {

    public FBMessage(String custom) {
    }
}
