package com.brirenix.media2.log;

import android.util.Log;

import com.brirenix.log.LogUtil;

/**
 * Logger of the media engine: every line goes to logcat and to the app's log file (LogUtil).
 */
public class MLogger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
        LogUtil.log(tag, msg);
    }

    public static void log(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
        LogUtil.log(tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    public static void log(String tag, String msg, StackTraceElement[] stack) {
        StringBuilder sb = new StringBuilder(msg);
        if (stack != null) {
            for (StackTraceElement e : stack) {
                sb.append("\n    at ").append(e);
            }
        }
        log(tag, sb.toString());
    }
}
