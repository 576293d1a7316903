/*
 * Static logging helpers with the level names of Android's Log. Every method body shown is empty,
 * so calls such as those in BaiDuLBS produce no output, and IsDebug is fixed at false.
 */
package com.brirenix.log;

public class HeHeDebug {

    public final static boolean IsDebug = false;

    private final static String TAG = "xhh_new";

    public static void i(String msg) {
    }

    public static void i(String msg,Exception ex) {
    }

    public static void e(String msg) {
    }

    public static void e(String msg,Exception ex) {
    }

    public static void w(String msg) {
    }

    public static void w(String msg, Exception ex) {
    }

    public static void v(String msg) {
    }

    public static void v(String msg, Exception ex) {
    }

    public static void i(String tag,String msg) {
    }

    public static void e(String tag,String msg) {
    }

    public static void w(String tag,String msg) {
    }

    public static void v(String tag,String msg) {
    }
}
