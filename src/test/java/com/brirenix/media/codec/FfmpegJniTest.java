/*
 * Converts a 4x2 RGBA frame, red on the left and blue on the right, with FfmpegJni.transformat and
 * checks single bytes of the I420, NV12 and NV21 results. The Y plane is bytes 0..7 and chroma
 * fills bytes 8..11, one sample per 2x2 block.
 */
package com.brirenix.media.codec;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FfmpegJniTest {
    private static final int W = 4, H = 2;

    /** left half pure red, right half pure blue (RGBA) */
    private static byte[] redBlueFrame() {
        byte[] rgba = new byte[W * H * 4];
        for (int i = 0; i < W * H; i++) {
            boolean red = i % W < W / 2;
            rgba[i * 4] = (byte) (red ? 255 : 0);
            rgba[i * 4 + 2] = (byte) (red ? 0 : 255);
            rgba[i * 4 + 3] = (byte) 255;
        }
        return rgba;
    }

    private static int u(byte b) {
        return b & 0xFF;
    }

    @Test
    public void transformatWritesTheLayoutAskedFor() {
        // BT.601: red Y=82 U=90 V=240, blue Y=41 U=240 V=110
        byte[] i420 = new byte[W * H * 3 / 2];
        // Type 0 is I420. Red gives Y=((66*255+128)>>8)+16=82 and V=((112*255+128)>>8)+128=240;
        // byte 7 is the last pixel, which is blue.
        assertEquals(0, FfmpegJni.getInstance().transformat(0, W, H, redBlueFrame(), i420, 0));
        assertEquals(82, u(i420[0]));
        assertEquals(41, u(i420[W * H - 1]));
        assertEquals(90, u(i420[8]));      // U plane: red block, blue block
        assertEquals(240, u(i420[9]));
        assertEquals(240, u(i420[10]));    // V plane
        assertEquals(110, u(i420[11]));

        byte[] nv12 = new byte[W * H * 3 / 2];
        FfmpegJni.getInstance().transformat(25, W, H, redBlueFrame(), nv12, 0);
        assertEquals(90, u(nv12[8]));
        assertEquals(240, u(nv12[9]));

        // reverseUV turns NV12 into NV21
        byte[] nv21 = new byte[W * H * 3 / 2];
        // Type 25 with reverseUV 1 puts V before U.
        FfmpegJni.getInstance().transformat(25, W, H, redBlueFrame(), nv21, 1);
        assertEquals(240, u(nv21[8]));
        assertEquals(90, u(nv21[9]));
        assertEquals(110, u(nv21[10]));
    }
}
