/*
 * Builds H.264 access units through the x264 shadow's natives, called by reflection, and feeds
 * them with AAC units to BabyMpeg4Muxer. It then reads the MP4 back with mp4parser to check
 * tracks, sample counts, rotation and audio timescale. A second muxer ended with quit() must leave
 * no file.
 */
package com.brirenix.media2.mux;

import android.media.MediaCodecInfo;

import com.brirenix.MyApplication;
import com.brirenix.shadows.ShadowMediaCodecX264;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class BabyMpeg4MuxerTest {

    /** H.264 units of 16x16 frames from the x264 stand-in */
    private static ByteBuffer[] videoUnits(int n) {
        // Only the shadow object is used: its natives are called by name with a 16x16 size,
        // bitrate 100000, 30 and planar input.
        ShadowMediaCodecX264 x264 = new ShadowMediaCodecX264();
        ReflectionHelpers.callInstanceMethod(x264, "nativeConfigure",
                ClassParameter.from(int.class, 16), ClassParameter.from(int.class, 16),
                ClassParameter.from(int.class, 100000), ClassParameter.from(int.class, 30),
                ClassParameter.from(int.class, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));
        ByteBuffer[] units = new ByteBuffer[n];
        for (int i = 0; i < n; i++) {
            // A direct buffer of 16*16*3/2 = 384 bytes holds one zero-filled I420 frame; its
            // content is not checked.
            ByteBuffer frame = ByteBuffer.allocateDirect(16 * 16 * 3 / 2);
            ReflectionHelpers.callInstanceMethod(x264, "nativeFeedFrame",
                    ClassParameter.from(ByteBuffer.class, frame), ClassParameter.from(int.class, frame.capacity()));
            // 4096 bytes holds one unit for a single 16x16 macroblock, which is the SPS, PPS and
            // 384 PCM samples plus headers. Fetch cuts a longer unit to the buffer size.
            ByteBuffer out = ByteBuffer.allocate(4096);
            int size = ReflectionHelpers.callInstanceMethod(x264, "nativeFetchEncodedAU",
                    ClassParameter.from(ByteBuffer.class, out), ClassParameter.from(int.class, out.capacity()));
            // flip makes the written bytes the readable range, so remaining must equal the size
            // that fetch returned.
            out.flip();
            assertEquals(size, out.remaining());
            units[i] = out;
        }
        return units;
    }

    /** the first audio unit is the AudioSpecificConfig: it gives the ADTS format and is not a sample */
    @Test
    public void muxesVideoAndAudioIntoMp4() throws Exception {
        String dir = MyApplication.getFilePath();
        File dst = new File(dir, "mux_test.mp4");
        BabyMpeg4Muxer muxer = new BabyMpeg4Muxer(dst.getPath(), dir, null);
        for (ByteBuffer au : videoUnits(5)) {
            muxer.feedVideoAU(au);
        }
        // The bits read 00010 0100 0010 000, which is object type 2, sampling index 4 and channel
        // configuration 2.
        muxer.feedAudioAU(ByteBuffer.wrap(new byte[]{0x12, 0x10}));   // AAC LC, 44100 Hz, 2 channels
        for (int i = 0; i < 3; i++) {
            // Each later unit is one AAC frame; i in the last byte keeps the three apart.
            muxer.feedAudioAU(ByteBuffer.wrap(new byte[]{0x21, 0x10, 0x05, (byte) i}));
        }
        // The 90 shows up below as the video track's Matrix.ROTATE_90.
        muxer.finishMuxing(30f, 90);

        Movie movie = MovieCreator.build(dst.getPath());
        // Relies on the muxer writing the video track first and the audio track second.
        Track video = movie.getTracks().get(0), audio = movie.getTracks().get(1);
        assertEquals("vide", video.getHandler());
        assertEquals(5, video.getSamples().size());
        assertEquals(Matrix.ROTATE_90, video.getTrackMetaData().getMatrix());
        assertEquals("soun", audio.getHandler());
        // The count is three, not four, because the configuration unit is not stored as a sample.
        assertEquals(3, audio.getSamples().size());
        // The timescale is the 44100 Hz taken from the configuration unit.
        assertEquals(44100, audio.getTrackMetaData().getTimescale());

        // quit() writes nothing
        File none = new File(dir, "mux_quit.mp4");
        BabyMpeg4Muxer quitting = new BabyMpeg4Muxer(none.getPath(), dir, null);
        quitting.feedVideoAU(videoUnits(1)[0]);
        quitting.quit();
        assertFalse(none.exists());
    }
}
