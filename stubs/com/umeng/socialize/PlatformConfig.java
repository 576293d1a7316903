/*
 * Stand-in for Umeng social's platform keys (com.umeng.socialize.PlatformConfig). The keys are
 * for the platforms' online services and are not used here.
 */
package com.umeng.socialize;

public class PlatformConfig {

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }

    public static void setSinaWeibo(String appKey, String appSecret) {
    }
}
