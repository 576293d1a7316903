package com.brirenix.media2.enc;

import com.brirenix.util.JNILibsLoader;

public class FfmpegJni {

    private static FfmpegJni ffmpegJni;

    private static Object lockObj = new Object();

    static {
        // Native libraries are loaded when the class initializes, before any native method can
        // run.
        JNILibsLoader.ensureLoaded();
    }

    public static FfmpegJni getInstance() {
        // Creates one shared instance lazily; the lock is taken only while the instance is still
        // null.
        if (ffmpegJni == null) {
            synchronized (lockObj) {
                if (ffmpegJni == null) {
                    ffmpegJni = new FfmpegJni();
                }
            }
        }
        return ffmpegJni;
    }

    public native int swscale(int dstType, int dstWidth, int dstHeight, int bufSize, int srcType, byte[] src, byte[] dst);

    public native int transformat(int type, int width, int height, byte[] data, byte[] buffer);
}
