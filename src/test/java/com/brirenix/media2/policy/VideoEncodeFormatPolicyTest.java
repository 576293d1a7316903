/*
 * Checks how VideoEncodeFormatPolicy picks the encoder's input colour format from the formats a
 * codec offers and from the YUV420SP chroma order stored for the device. The order is written into
 * the preferences before each decision, so one policy instance must see the change between two
 * calls.
 */
package com.brirenix.media2.policy;

import android.content.Context;
import android.media.MediaCodecInfo.CodecCapabilities;

import com.brirenix.common.DeviceMediaCapsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoEncodeFormatPolicyTest {

    private static void storeUVOrder(int order) {
        Context c = RuntimeEnvironment.getApplication();
        // commit() writes before returning, so the value is in place for the next
        // decideEncoderColorFormat.
        c.getSharedPreferences("babby_cloud_dev_info", Context.MODE_PRIVATE).edit()
                .putInt("yuv420sp_uv_order", order).commit();
    }

    @Test
    public void semiPlanarFollowsTheDetectedUVOrder() {
        int[] both = {CodecCapabilities.COLOR_FormatYUV420Planar, CodecCapabilities.COLOR_FormatYUV420SemiPlanar};
        VideoEncodeFormatPolicy policy = VideoEncodeFormatPolicy.instance();

        storeUVOrder(DeviceMediaCapsInfo.YUV420SP_UV_NV21);
        VideoEncodeFormatPolicy.VideoEncoderInputColorInfo info = policy.decideEncoderColorFormat(both);
        assertTrue(info.isYUV420SP());
        assertFalse(info.isNV12ForYUV420SP());
        // With a V-first device order, ffmpeg still targets NV12; FfmpegJniTest shows reverseUV 1
        // turning NV12 into NV21.
        assertEquals(VideoEncodeFormatPolicy.FFMPEG_PIX_FMT_NV12, info.getFFMPEGSWSDestColor());

        // semi-planar with an unusable UV order falls back to planar, or to nothing
        storeUVOrder(DeviceMediaCapsInfo.YUV420SP_UV_UNSUPPORTED);
        info = policy.decideEncoderColorFormat(both);
        assertEquals(CodecCapabilities.COLOR_FormatYUV420Planar, info.getMediaCodecInputColor());
        assertEquals(VideoEncodeFormatPolicy.FFMPEG_PIX_FMT_YUV420P, info.getFFMPEGSWSDestColor());
        // Semi-planar alone, with an unusable order, leaves no format to choose, so the result is
        // null.
        assertNull(policy.decideEncoderColorFormat(new int[]{CodecCapabilities.COLOR_FormatYUV420SemiPlanar}));
    }
}
