/*
 * Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent). Analytics is an online
 * service: every call is accepted and nothing is recorded or sent.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
    }

    public static void setCatchUncaughtExceptions(boolean enabled) {
    }

    public static void updateOnlineConfig(Context context) {
    }
}
