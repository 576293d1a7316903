package com.brirenix.util;

/**
 * Loads the app's native media libraries (ffmpeg, x264) once for FfmpegJni and MediaCodecX264.
 */
public class JNILibsLoader {

    private static boolean sLoaded = false;

    public static synchronized void ensureLoaded() {
        if (sLoaded) {
            return;
        }
        System.loadLibrary("ffmpeg");
        System.loadLibrary("x264");
        sLoaded = true;
    }
}
