package com.brirenix.media.codec;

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

    /**
     * Converts a width x height RGB frame in data to the encoder's YUV420 layout type (see
     * VideoEncodeFormatPolicy.VideoEncoderInputColorInfo.getFFMPEGSWSDestColor) in buffer;
     * reverseUV 1 swaps the chroma order of the semi-planar output.
     */
    public native int transformat(int type, int width, int height, byte[] data, byte[] buffer, int reverseUV);

    /**
     * Converts and scales src (srcType, srcWidth x srcHeight) into dst (dstType, dstWidth x
     * dstHeight); the types are the colour names BaseColorConvertVideoEncoder passes.
     */
    public native int swscale2(String srcType, int srcWidth, int srcHeight, byte[] src, String dstType, int dstWidth, int dstHeight, byte[] dst);
}
