/*
 * Encodes RGBA frames to H.264 with MediaCodec in synchronous buffer mode and writes every output
 * byte straight to the caller's stream. The constructor configures and starts the encoder with the
 * input color the policy returns. Each feedEncoderInput() call converts one frame through
 * FfmpegJni into a reused YUV buffer, queues it, then drains whatever output is ready. A call
 * whose info carries END_OF_STREAM queues an empty buffer and drains until the encoder emits its
 * last buffer, after which releaseEncoder() stops the codec.
 */
package com.brirenix.media.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.brirenix.media2.policy.VideoEncodeFormatPolicy;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder for VideoCompress: takes RGBA frames, converts them with FfmpegJni into the input
 * color the policy picks and writes the encoded stream (Annex-B, SPS/PPS included) to the given
 * stream.
 */
public class CircularEncoder {
    /**
     * Wait for each dequeue call, in microseconds (10 ms).
     */
    private static final long TIMEOUT_US = 10000;

    private MediaCodec mEncoder;
    private VideoEncodeFormatPolicy.VideoEncoderInputColorInfo mColorInfo;
    private int mWidth, mHeight;
    private byte[] mRgb;
    private byte[] mYuv;
    private MediaCodec.BufferInfo mOutInfo = new MediaCodec.BufferInfo();
    /**
     * Set once the EOS flag has been queued; it switches drain() from returning on an empty poll
     * to waiting for the encoder's final buffer.
     */
    private boolean mEosQueued;

    public CircularEncoder(int width, int height, int bitRate, int frameRate) throws IOException {
        mWidth = width;
        mHeight = height;
        mColorInfo = VideoEncodeFormatPolicy.instance().decideEncoderColorFormat(null);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorInfo.getMediaCodecInputColor());
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // One key frame per second of stream.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();
    }

    /** encodes one RGBA frame (or only the EOS flag of info) and writes what the encoder has ready */
    public void feedEncoderInput(ByteBuffer rgba, MediaCodec.BufferInfo info, BufferedOutputStream bos) throws IOException {
        int inIndex = mEncoder.dequeueInputBuffer(TIMEOUT_US);
        // Only an end-of-stream call keeps retrying for an input buffer, draining output in
        // between so the encoder can free one; a normal frame that finds no buffer within the
        // timeout is not queued.
        while (inIndex < 0 && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            drain(bos);
            inIndex = mEncoder.dequeueInputBuffer(TIMEOUT_US);
        }
        if (inIndex >= 0) {
            ByteBuffer in = mEncoder.getInputBuffers()[inIndex];
            in.clear();
            int size = 0;
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                // Duplicate so the caller's buffer position is left untouched while the whole
                // frame is copied from its start.
                ByteBuffer src = rgba.duplicate();
                src.rewind();
                // Both arrays are sized on the first frame and reused, so every later frame must
                // have the same byte count; YUV 4:2:0 takes 1.5 bytes per pixel, e.g. 640x480
                // gives 460800.
                if (mRgb == null) {
                    mRgb = new byte[src.remaining()];
                    mYuv = new byte[mWidth * mHeight * 3 / 2];
                }
                src.get(mRgb);
                // Passes 1 when the policy picks a semi-planar layout other than NV12, so the
                // converter swaps the U and V order.
                boolean reverseUV = mColorInfo.isYUV420SP() && !mColorInfo.isNV12ForYUV420SP();
                FfmpegJni.getInstance().transformat(mColorInfo.getFFMPEGSWSDestColor(), mWidth, mHeight, mRgb, mYuv, reverseUV ? 1 : 0);
                // Never writes past the codec's input buffer, even if it is smaller than a full
                // YUV frame.
                size = Math.min(mYuv.length, in.capacity());
                in.put(mYuv, 0, size);
            }
            // The end-of-stream call queues zero bytes with the caller's time stamp and flags.
            mEncoder.queueInputBuffer(inIndex, 0, size, info.presentationTimeUs, info.flags);
            mEosQueued = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }
        drain(bos);
    }

    /**
     * Pulls ready output buffers and writes their payload to bos, codec config buffers included.
     * Before EOS is queued it returns on the first empty poll; afterwards it keeps polling until
     * the buffer flagged END_OF_STREAM has been written.
     */
    private void drain(BufferedOutputStream bos) throws IOException {
        while (true) {
            int outIndex = mEncoder.dequeueOutputBuffer(mOutInfo, TIMEOUT_US);
            if (outIndex < 0) {
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER && !mEosQueued) {
                    return;
                }
                // Other negative codes are format or buffer changes and need no handling here, so
                // polling goes on.
                continue;   // format or buffers changed
            }
            ByteBuffer out = mEncoder.getOutputBuffers()[outIndex];
            // Empty buffers, such as a bare EOS marker, write nothing but still have to be
            // released.
            if (mOutInfo.size > 0) {
                byte[] data = new byte[mOutInfo.size];
                // Only the range offset..offset+size is payload.
                out.position(mOutInfo.offset);
                out.get(data);
                bos.write(data);
            }
            mEncoder.releaseOutputBuffer(outIndex, false);
            if ((mOutInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }

    public void releaseEncoder() {
        // The null check makes a second call do nothing.
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
    }
}
