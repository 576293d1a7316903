/*
 * Turns camera preview byte arrays into decoded frames so they travel through Decoder.Listener
 * like codec output. configure allocates a pool of three buffers of width*height*3/2 bytes and
 * announces the frame size. putFrame copies a preview frame into an idle buffer and delivers it.
 * The consumer's releaseFrame marks that buffer idle again. triggerEOS sends an end-of-stream
 * frame, timestamps come from a frame counter, and start, stop and driveFeedInput do nothing.
 */
package com.brirenix.media2.dec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.brirenix.media2.demux.Demuxer;
import com.brirenix.media2.util.MediaWorkerThread;

import java.nio.ByteBuffer;

// Hands camera preview frames to the listener as decoded frames, using a small pool of reused buffers.
public class CameraPreviewFakeDecoder extends Decoder {

    private static final String TAG = "CameraPreviewFakeDecoder";

    private static final int    PREVIEW_BUFFERS_NUM = 3;
    private int    mWidth;
    private int    mHeight;
    private int    mFormat;
    /**
     * Counts delivered frames, including the end-of-stream frame, and is the sole input to the
     * timestamps.
     */
    private volatile long   mFrameIndex;
    /**
     * Guards the idle flags, which putFrame and the release callback touch from different threads.
     */
    private Object mBuffersLockObj = new Object();

    private boolean[] mPreviewBuffersIdleStatus = new boolean[PREVIEW_BUFFERS_NUM];

    private Decoder.DecodedFrame[] mPreviewBuffers = new Decoder.DecodedFrame[PREVIEW_BUFFERS_NUM];
    private Decoder.DecodedFrame.ReleaseCallbackIf mReleaseCB =
            new Decoder.DecodedFrame.ReleaseCallbackIf() {
                @Override
                public void onRelease(Object owner, int bufIndex) {
                    // below for multithread about 'put' & 'release'
                    synchronized (mBuffersLockObj) {
                        // clear only resets position and limit; the old pixels stay until the next
                        // copy overwrites them.
                        mPreviewBuffers[bufIndex].data.clear();
                        mPreviewBuffersIdleStatus[bufIndex] = true;
                    }
                }
            };

    protected CameraPreviewFakeDecoder(Demuxer demux, MediaFormat format, Listener listener,
                                       MediaWorkerThread.Callbacks workerCallbacks) {
        super(demux, format, listener, workerCallbacks);
    }

    public CameraPreviewFakeDecoder(Listener listener) {
        // No demuxer, format or worker callbacks are needed because frames are pushed in through
        // putFrame.
        this(null, null, listener, null);
    }

    /**
     * Must run before putFrame: until then the pool slots are null.
     */
    public void configure(int w, int h, int imgFmt ) {
        mWidth = w;
        mHeight = h;
        mFormat = imgFmt;

        initPreviewBuffers(mWidth, mHeight);

        if (mListener != null) {
            MediaFormat mf = new MediaFormat();
            // Only width and height are set; no MIME type is put in this format.
            mf.setInteger("width", w);
            mf.setInteger("height", h);
            mListener.onOutputMediaFormatChanged(mf);
        }
    }

    // Copies the frame into an idle pooled buffer; the frame is dropped when none is idle.
    public void putFrame(byte[] data) {
        int idleIdx = -1;
        synchronized (mBuffersLockObj) {
            for (int i=0; i < mPreviewBuffers.length; i++) {
                if (mPreviewBuffersIdleStatus[i]==true ) {
                    idleIdx = i;
                    break;
                }
            }
        }
        if (idleIdx >= 0 ) {
            mFrameIndex++;
            // The slot stays busy until the listener calls releaseFrame on this frame.
            mPreviewBuffersIdleStatus[idleIdx] = false;
            DecodedFrame df = mPreviewBuffers[idleIdx]; //no need new , using the pre-allocated
            //---------
            int nBytes = mWidth * mHeight * 3 / 2;

            long t0 = System.currentTimeMillis();
            System.arraycopy(data, 0, df.data.array(), 0, nBytes);
            long t1 = System.currentTimeMillis();
            outputFrame(df);

        }

    }

    @Override
    public void start( ) {
    }

    @Override
    public void stop( ) {
    }

    @Override
    public boolean driveFeedInput() {
        return false;
    }

    /**
     * The EOS frame is newly allocated rather than taken from the pool, and has null data.
     */
    public void triggerEOS( ) {
        mFrameIndex++;
        DecodedFrame frame = new DecodedFrame();
        frame.data = null;
        frame.bufferInfo = new MediaCodec.BufferInfo();
        frame.bufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        outputFrame(frame);
    }


    private void outputFrame(final DecodedFrame df) {

        if (mListener != null) {
            // The timestamp is set at delivery from the counter that was just incremented.
            df.bufferInfo.presentationTimeUs = _getPTSUs();
            mListener.onFrameDecoded(df);
        }

    }

    private long _getPTSUs() {
        // Frame index times 33 ms in microseconds: frame 1 gives 33000 and frame 30 gives 990000,
        // so roughly 30 fps.
        return mFrameIndex * 33 * 1000; //calcu for 30FPS
    }

    private void initPreviewBuffers(int w, int h) {
        int nBytes = w*h*3/2;
        byte[] dataBufArray;
        ByteBuffer dataBuf;
        DecodedFrame df;
        for (int i=0; i< PREVIEW_BUFFERS_NUM; i++) {
            dataBufArray = new byte[nBytes];
            dataBuf = ByteBuffer.wrap(dataBufArray);
            df = new DecodedFrame();
            df.data = dataBuf;
            df.bufferInfo = new MediaCodec.BufferInfo();
            // The slot index is passed as bufIndex so the release callback knows which slot to
            // mark idle.
            df.setReleaseHook(mReleaseCB, this, i);
            mPreviewBuffersIdleStatus[i] = true;

            mPreviewBuffers[i] = df;
        }
    }
}
