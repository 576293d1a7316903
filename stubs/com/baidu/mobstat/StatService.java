/*
 * Stand-in for Baidu Mobile Statistics (com.baidu.mobstat.StatService). Statistics is an online
 * service: every call is accepted and nothing is recorded or sent.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void setLogSenderDelayed(int seconds) {
    }

    public static void setDebugOn(boolean debugOn) {
    }
}
