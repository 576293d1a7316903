/*
 * Imitates MediaCodecX264's natives in Java. nativeConfigure stores size and colour format and
 * empties the queue, each nativeFeedFrame encodes its frame at once and queues the unit, and each
 * nativeFetchEncodedAU hands out the oldest unit, cut to the buffer size, or returns 0 when none
 * waits. Units are uncompressed, so each is larger than its raw frame, unlike x264 output.
 */
package com.brirenix.shadows;

import android.media.MediaCodecInfo;

import com.brirenix.media2.enc.MediaCodecX264;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Stand-in for the app's x264 library (MediaCodecX264's natives) under Robolectric. Each fed YUV
 * 4:2:0 frame (COLOR_FormatYUV420SemiPlanar: Y then UV pairs; anything else: I420 planes) becomes
 * one Annex-B access unit: SPS, PPS and an IDR slice whose macroblocks are all I_PCM, i.e. the
 * samples stored uncompressed - a valid H.264 stream that any decoder (and the muxer) reads.
 * Samples are kept in 1..255 so no start-code emulation can arise from them.
 */
@Implements(MediaCodecX264.class)
public class ShadowMediaCodecX264 {

    private int mWidth, mHeight, mColorFormat;
    private int mIdrId = 0;
    private final LinkedList<byte[]> mPending = new LinkedList<byte[]>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * In this stub, bitrate and frameRate are ignored, so unit size depends only on the frame
     * size; x264 uses them for rate control.
     */
    @Implementation
    protected void nativeConfigure(int width, int height, int bitrate, int frameRate, int androidColorFormat) {
        mWidth = width;
        mHeight = height;
        mColorFormat = androidColorFormat;
        mPending.clear();
    }

    @Implementation
    protected int nativeFeedFrame(ByteBuffer yuvSrc, int srcLen) {
        byte[] frame = new byte[Math.min(srcLen, yuvSrc.capacity())];
        ByteBuffer b = yuvSrc.duplicate();
        b.clear();
        b.get(frame);
        byte[] au = encode(frame);
        mPending.add(au);
        return au.length;
    }

    @Implementation
    protected int nativeFetchEncodedAU(ByteBuffer encodedBuf, int bufSize) {
        if (mPending.isEmpty()) {
            return 0;
        }
        byte[] au = mPending.removeFirst();
        int n = Math.min(au.length, bufSize);
        encodedBuf.put(au, 0, n);
        return n;
    }

    @Implementation
    protected void nativeReleaseCodec() {
        mPending.clear();
    }

    private byte[] encode(byte[] yuv) {
        int mbw = (mWidth + 15) / 16, mbh = (mHeight + 15) / 16;
        ByteArrayOutputStream au = new ByteArrayOutputStream();

        Bits sps = new Bits();
        sps.u(8, 66);           // Baseline
        sps.u(8, 0xC0);         // constraint_set0/1
        sps.u(8, 51);           // level 5.1
        sps.ue(0);              // seq_parameter_set_id
        sps.ue(0);              // log2_max_frame_num_minus4
        sps.ue(2);              // pic_order_cnt_type
        sps.ue(1);              // max_num_ref_frames
        sps.u(1, 0);            // gaps_in_frame_num_value_allowed_flag
        sps.ue(mbw - 1);
        sps.ue(mbh - 1);
        sps.u(1, 1);            // frame_mbs_only_flag
        sps.u(1, 1);            // direct_8x8_inference_flag
        boolean crop = mbw * 16 != mWidth || mbh * 16 != mHeight;
        sps.u(1, crop ? 1 : 0);
        if (crop) {
            sps.ue(0);
            sps.ue((mbw * 16 - mWidth) / 2);
            sps.ue(0);
            sps.ue((mbh * 16 - mHeight) / 2);
        }
        sps.u(1, 0);            // vui_parameters_present_flag
        sps.trailing();
        nal(au, 0x67, sps.toByteArray());

        Bits pps = new Bits();
        pps.ue(0);              // pic_parameter_set_id
        pps.ue(0);              // seq_parameter_set_id
        pps.u(1, 0);            // CAVLC
        pps.u(1, 0);            // bottom_field_pic_order_in_frame_present_flag
        pps.ue(0);              // num_slice_groups_minus1
        pps.ue(0);              // num_ref_idx_l0_default_active_minus1
        pps.ue(0);              // num_ref_idx_l1_default_active_minus1
        pps.u(1, 0);            // weighted_pred_flag
        pps.u(2, 0);            // weighted_bipred_idc
        pps.se(0);              // pic_init_qp_minus26
        pps.se(0);              // pic_init_qs_minus26
        pps.se(0);              // chroma_qp_index_offset
        pps.u(1, 1);            // deblocking_filter_control_present_flag
        pps.u(1, 0);            // constrained_intra_pred_flag
        pps.u(1, 0);            // redundant_pic_cnt_present_flag
        pps.trailing();
        nal(au, 0x68, pps.toByteArray());

        Bits slice = new Bits();
        slice.ue(0);            // first_mb_in_slice
        slice.ue(7);            // I slice (all slices of the picture)
        slice.ue(0);            // pic_parameter_set_id
        slice.u(4, 0);          // frame_num
        slice.ue(mIdrId++ & 0xFFFF);    // idr_pic_id, differs between neighbouring IDRs
        slice.u(1, 0);          // no_output_of_prior_pics_flag
        slice.u(1, 0);          // long_term_reference_flag
        slice.se(0);            // slice_qp_delta
        slice.ue(1);            // disable_deblocking_filter_idc
        int cw = (mWidth + 1) / 2, ch = (mHeight + 1) / 2;
        for (int my = 0; my < mbh; my++) {
            for (int mx = 0; mx < mbw; mx++) {
                slice.ue(25);   // I_PCM
                slice.align();
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        int px = Math.min(mx * 16 + x, mWidth - 1), py = Math.min(my * 16 + y, mHeight - 1);
                        slice.sample(at(yuv, py * mWidth + px));
                    }
                }
                for (int c = 0; c < 2; c++) {
                    for (int y = 0; y < 8; y++) {
                        for (int x = 0; x < 8; x++) {
                            int px = Math.min(mx * 8 + x, cw - 1), py = Math.min(my * 8 + y, ch - 1);
                            int idx;
                            if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                                idx = mWidth * mHeight + (py * cw + px) * 2 + c;
                            } else {
                                idx = mWidth * mHeight + c * cw * ch + py * cw + px;
                            }
                            slice.sample(at(yuv, idx));
                        }
                    }
                }
            }
        }
        slice.trailing();
        nal(au, 0x65, slice.toByteArray());
        return au.toByteArray();
    }

    private static int at(byte[] data, int i) {
        return i < data.length ? data[i] & 0xFF : 128;
    }

    /** start code, NAL header, payload with emulation prevention bytes */
    private static void nal(ByteArrayOutputStream out, int header, byte[] rbsp) {
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte b : rbsp) {
            int v = b & 0xFF;
            if (zeros >= 2 && v <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
    }

    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, n;

        void bit(int b) {
            cur = (cur << 1) | b;
            if (++n == 8) {
                out.write(cur);
                cur = 0;
                n = 0;
            }
        }

        void u(int bits, int val) {
            for (int i = bits - 1; i >= 0; i--) {
                bit((val >> i) & 1);
            }
        }

        void ue(int v) {
            int x = v + 1;
            int len = 32 - Integer.numberOfLeadingZeros(x);
            u(len - 1, 0);
            u(len, x);
        }

        void se(int v) {
            ue(v <= 0 ? -2 * v : 2 * v - 1);
        }

        void align() {
            while (n != 0) {
                bit(0);
            }
        }

        void sample(int v) {
            out.write(Math.max(1, v));  // byte aligned after pcm_alignment_zero_bit
        }

        void trailing() {
            bit(1);
            align();
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }
    }
}
