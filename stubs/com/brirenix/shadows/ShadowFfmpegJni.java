package com.brirenix.shadows;

import com.brirenix.media.codec.FfmpegJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the app's ffmpeg library (FfmpegJni) under Robolectric, converting for real in Java:
 * - transformat(): RGBA (4 bytes a pixel, glReadPixels order) or RGB24 frame to YUV 4:2:0, BT.601
 *   limited range, chroma averaged over 2x2 pixels. type is the ffmpeg pixel format:
 *   0 YUV420P (I420: Y, U, V planes), 25 NV12 (Y, then UVUV...), 26 NV21 (Y, then VUVU...);
 *   reverseUV 1 swaps the chroma order of the semi-planar ones.
 * - swscale2(): "yuv420p", "yuv420sp/nv12", "yuv420sp/nv21" to any of them, scaled by nearest
 *   neighbour.
 * Both return 0, or -1 for a type they do not know.
 */
@Implements(FfmpegJni.class)
public class ShadowFfmpegJni {
    static final int PIX_FMT_YUV420P = 0;
    static final int PIX_FMT_NV12 = 25;
    static final int PIX_FMT_NV21 = 26;

    /** skips the library loading; the class's other static field is set as its initialiser would */
    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(FfmpegJni.class, "lockObj", new Object());
    }

    @Implementation
    protected int transformat(int type, int width, int height, byte[] data, byte[] buffer, int reverseUV) {
        boolean planar = type == PIX_FMT_YUV420P;
        boolean vFirst = type == PIX_FMT_NV21;
        if (!planar && type != PIX_FMT_NV12 && !vFirst) {
            return -1;
        }
        if (reverseUV == 1) {
            vFirst = !vFirst;
        }
        int bpp = data.length >= width * height * 4 ? 4 : 3;
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        int ySize = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * width + x) * bpp;
                int r = data[p] & 0xFF, g = data[p + 1] & 0xFF, b = data[p + 2] & 0xFF;
                buffer[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            }
        }
        for (int cy = 0; cy < ch; cy++) {
            for (int cx = 0; cx < cw; cx++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int y = cy * 2; y < Math.min(cy * 2 + 2, height); y++) {
                    for (int x = cx * 2; x < Math.min(cx * 2 + 2, width); x++) {
                        int p = (y * width + x) * bpp;
                        r += data[p] & 0xFF;
                        g += data[p + 1] & 0xFF;
                        b += data[p + 2] & 0xFF;
                        n++;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                putChroma(buffer, ySize, cw, ch, cx, cy, u, v, planar, vFirst);
            }
        }
        return 0;
    }

    @Implementation
    protected int swscale2(String srcType, int srcWidth, int srcHeight, byte[] src,
                           String dstType, int dstWidth, int dstHeight, byte[] dst) {
        int srcLayout = layout(srcType);
        int dstLayout = layout(dstType);
        if (srcLayout < 0 || dstLayout < 0) {
            return -1;
        }
        int srcCw = (srcWidth + 1) / 2, srcCh = (srcHeight + 1) / 2;
        int dstCw = (dstWidth + 1) / 2, dstCh = (dstHeight + 1) / 2;
        int srcY = srcWidth * srcHeight, dstY = dstWidth * dstHeight;
        for (int y = 0; y < dstHeight; y++) {
            int sy = y * srcHeight / dstHeight;
            for (int x = 0; x < dstWidth; x++) {
                dst[y * dstWidth + x] = src[sy * srcWidth + x * srcWidth / dstWidth];
            }
        }
        for (int cy = 0; cy < dstCh; cy++) {
            int scy = cy * srcCh / dstCh;
            for (int cx = 0; cx < dstCw; cx++) {
                int scx = cx * srcCw / dstCw;
                int u, v;
                if (srcLayout == PIX_FMT_YUV420P) {
                    u = src[srcY + scy * srcCw + scx] & 0xFF;
                    v = src[srcY + srcCw * srcCh + scy * srcCw + scx] & 0xFF;
                } else {
                    int p = srcY + (scy * srcCw + scx) * 2;
                    boolean vFirst = srcLayout == PIX_FMT_NV21;
                    u = src[vFirst ? p + 1 : p] & 0xFF;
                    v = src[vFirst ? p : p + 1] & 0xFF;
                }
                putChroma(dst, dstY, dstCw, dstCh, cx, cy, u, v,
                        dstLayout == PIX_FMT_YUV420P, dstLayout == PIX_FMT_NV21);
            }
        }
        return 0;
    }

    private static int layout(String colorType) {
        if ("yuv420p".equals(colorType)) return PIX_FMT_YUV420P;
        if ("yuv420sp/nv12".equals(colorType)) return PIX_FMT_NV12;
        if ("yuv420sp/nv21".equals(colorType)) return PIX_FMT_NV21;
        return -1;
    }

    private static void putChroma(byte[] out, int ySize, int cw, int ch, int cx, int cy,
                                  int u, int v, boolean planar, boolean vFirst) {
        if (planar) {
            out[ySize + cy * cw + cx] = (byte) u;
            out[ySize + cw * ch + cy * cw + cx] = (byte) v;
        } else {
            int p = ySize + (cy * cw + cx) * 2;
            out[p] = (byte) (vFirst ? v : u);
            out[p + 1] = (byte) (vFirst ? u : v);
        }
    }
}
