package com.brirenix.media2.policy;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.brirenix.common.DeviceMediaCapsInfo;
import com.brirenix.media2.log.MLogger;

/**
 * Decides the input color format of the AVC encoder (MediaCodec) for the RGB paths, from what
 * MediaCodecList reports and from the UV order DeviceMediaCapsInfo stored after detection.
 */
public class VideoEncodeFormatPolicy {

    private static final String TAG = "VideoEncodeFormatPolicy";

    /** ffmpeg AVPixelFormat values (libavutil/pixfmt.h) handed to FfmpegJni.transformat() */
    public static final int FFMPEG_PIX_FMT_YUV420P = 0;
    public static final int FFMPEG_PIX_FMT_NV12 = 25;

    private static VideoEncodeFormatPolicy me = null;

    public static synchronized VideoEncodeFormatPolicy instance() {
        if (me == null) {
            me = new VideoEncodeFormatPolicy();
        }
        return me;
    }

    private VideoEncodeFormatPolicy() {
    }

    /** the first AVC encoder in MediaCodecList order, or null */
    private static MediaCodecInfo findAVCEncoder() {
        int num = MediaCodecList.getCodecCount();
        for (int i = 0; i < num; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    return info;
                }
            }
        }
        return null;
    }

    private static int[] encoderColors(MediaCodecInfo info) {
        if (info == null) {
            return new int[0];
        }
        return info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).colorFormats;
    }

    private static boolean contains(int[] colors, int color) {
        for (int c : colors) {
            if (c == color) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the AVC encoder takes YUV420SemiPlanar input (whatever UV order detection later
     * finds).
     */
    public boolean checkSupportYUV420SP() {
        return contains(encoderColors(findAVCEncoder()),
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
    }

    /**
     * Semi-planar is preferred, unless detection stored that its UV order is unusable; planar
     * follows. supportedColors null means the colors of the device's AVC encoder. Returns null
     * when neither is offered.
     */
    public VideoEncoderInputColorInfo decideEncoderColorFormat(int[] supportedColors) {
        MediaCodecInfo encoder = findAVCEncoder();
        int[] colors = supportedColors != null ? supportedColors : encoderColors(encoder);
        boolean qcomBeforeAPI18 = encoder != null
                && encoder.getName().startsWith("OMX.qcom.")
                && Build.VERSION.SDK_INT < 18;

        int uvOrder = DeviceMediaCapsInfo.getYUV420SPUVOrder();
        VideoEncoderInputColorInfo info = null;
        if (uvOrder != DeviceMediaCapsInfo.YUV420SP_UV_UNSUPPORTED
                && contains(colors, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
            info = new VideoEncoderInputColorInfo(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                    uvOrder != DeviceMediaCapsInfo.YUV420SP_UV_NV21, qcomBeforeAPI18);
        } else if (contains(colors, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
            info = new VideoEncoderInputColorInfo(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                    false, qcomBeforeAPI18);
        }
        MLogger.log(TAG, "decideEncoderColorFormat() : .uvOrder=" + uvOrder + ", decided " + info);
        return info;
    }

    public static class VideoEncoderInputColorInfo {
        private int mMediaCodecColor;
        private boolean mNV12;
        private boolean mQComAndBeforeAPI18;

        VideoEncoderInputColorInfo(int mediaCodecColor, boolean nv12, boolean qcomAndBeforeAPI18) {
            mMediaCodecColor = mediaCodecColor;
            mNV12 = nv12;
            mQComAndBeforeAPI18 = qcomAndBeforeAPI18;
        }

        public int getMediaCodecInputColor() {
            return mMediaCodecColor;
        }

        public boolean isYUV420SP() {
            return mMediaCodecColor == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }

        /** meaningful only for YUV420SP: true NV12 (Y + UV), false NV21 (Y + VU) */
        public boolean isNV12ForYUV420SP() {
            return mNV12;
        }

        public void setNV12OrNV21ForYUV420SP(boolean nv12) {
            mNV12 = nv12;
        }

        /** semi-planar is converted to NV12; callers ask transformat() to swap UV for NV21 */
        public int getFFMPEGSWSDestColor() {
            return isYUV420SP() ? FFMPEG_PIX_FMT_NV12 : FFMPEG_PIX_FMT_YUV420P;
        }

        /** QCom encoders before API 18 want the UV plane at a 2048-aligned offset */
        public boolean isQComAndBeforeAPI18() {
            return mQComAndBeforeAPI18;
        }

        @Override
        public String toString() {
            return "<VideoEncoderInputColorInfo> .mediaCodecColor=" + mMediaCodecColor
                    + ", .yuv420sp=" + isYUV420SP() + ", .nv12=" + mNV12
                    + ", .ffmpegColor=" + getFFMPEGSWSDestColor()
                    + ", .qcomAndBeforeAPI18=" + mQComAndBeforeAPI18;
        }
    }
}
