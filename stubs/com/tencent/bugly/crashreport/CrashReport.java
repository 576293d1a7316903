/*
 * Stand-in for Tencent Bugly (com.tencent.bugly.crashreport.CrashReport). Crash reporting is an
 * online service: the served SDK's init contacts Tencent's server, so this plain version sends
 * nothing. Caught exceptions go to the log; init installs no crash handler.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class CrashReport {

    private static final String TAG = "CrashReport";

    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
    }

    public static void postCatchedException(Throwable thr) {
        Log.w(TAG, "caught exception", thr);
    }

    public static class UserStrategy {

        public UserStrategy(Context context) {
        }

        // No crash handler is installed, so the callback is never asked.
        public void setCrashHandleCallback(CrashHandleCallback callback) {
        }
    }

    /**
     * Asked for extra key/value data when a crash is handled; the base adds none.
     */
    public static class CrashHandleCallback {

        public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType,
                String errorMessage, String errorStack) {
            return null;
        }
    }
}
