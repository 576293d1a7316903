/*
 * Decodes compressed audio with MediaCodec and delivers the output buffers to a Decoder.Listener.
 * configure creates a decoder for the format's MIME type, and start starts the codec and a worker
 * thread that drains output. driveFeedInput is called from outside and moves one demuxed access
 * unit into a codec input buffer. Each data frame holds a codec output buffer until the listener
 * calls releaseFrame, which returns that buffer through mReleaseCallbackIf. The order of calls is
 * configure, start, driveFeedInput as needed, then stop, which joins the worker before stopping
 * and releasing the codec.
 */
package com.brirenix.media2.dec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.brirenix.media2.demux.Demuxer;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.util.MediaWorkerThread;

import java.nio.ByteBuffer;

@TargetApi(16)
public class AudioDecoder extends Decoder implements Decoder.DecodedFrame.ReleaseCallbackIf {

    private static final String TAG = "AudioDecoder";

    /**
     * Volatile because stop() sets it from the caller's thread and the worker sets it on end of
     * stream, while the worker loop reads it.
     */
    private volatile boolean    mRequestExit;

    private Thread              mThread;

    /**
     * Handshake flag for start(), read and written only while holding mThread's monitor.
     */
    private boolean             mThreadStarted;

    public AudioDecoder(Demuxer demux, MediaFormat format, Listener listener, MediaWorkerThread.Callbacks workerCallback) {
        super(demux, format, listener, workerCallback);
    }

    /**
     * Must run before start(). Returns false if the codec cannot be created.
     */
    public boolean configure() {
        String mimeStr = mMediaFormat.getString(MediaFormat.KEY_MIME);
        try {
            mMediaCodec = MediaCodec.createDecoderByType(mimeStr);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // No surface is passed, so decoded PCM stays in the output byte buffers; flags 0
        // configures a decoder rather than an encoder.
        mMediaCodec.configure(mMediaFormat, null /*surface*/, null, 0);

        return true;
    }

    @Override
    public boolean driveFeedInput() {
        boolean succ = false;
        int inIndex = -1;
        try {
            // Waits up to 1,000,000 µs (1 second) for a free input buffer; a timeout gives a
            // negative index and the method returns false.
            inIndex = mMediaCodec.dequeueInputBuffer(1000000);
        } catch (IllegalStateException e) {
            if (mListener != null) {
                // An IllegalStateException means the codec is not running; it is reported to the
                // listener as error -3 and nothing is fed.
                mListener.onError(-3);
            }
            MLogger.log(TAG, "driveFeedInput() - mMediaCodec.dequeueInputBuffer : exception e="+e.getMessage());
            return succ;
        }
        if (inIndex >= 0 ) {
            ByteBuffer buffer = mInputBufs[inIndex];
            // Resets position and limit so the demuxer writes the access unit from offset 0.
            buffer.clear();

            Demuxer.AUInfo auInfo = new Demuxer.AUInfo();
            succ = mDemuxer.fetchAudioAU(buffer, auInfo);
            if (!succ ) {
                MLogger.log(TAG, "fetchAudioAU() failed!");
                // On fetch failure an empty buffer (size 0, no flags) is queued so the dequeued
                // index still goes back to the codec; the method returns false.
                mMediaCodec.queueInputBuffer(inIndex, 0, 0, 0, 0);
            } else {
                if (auInfo.isEOS) {
                    MLogger.log(TAG, "driveFeedInput() End-Of-Stream to MediaCodec");
                    // Queuing with the end-of-stream flag makes the codec eventually emit an EOS
                    // output buffer, which ends the worker loop.
                    mMediaCodec.queueInputBuffer(inIndex, 0, auInfo.auSize, auInfo.auPTSUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    mMediaCodec.queueInputBuffer(inIndex, 0, auInfo.auSize, auInfo.auPTSUs, 0);
                }
            }
        } else {
            MLogger.log(TAG, "driveFeedInput() failed to dequeue InputBuffer, seems hang?");
        }
        return succ;
    }

    @Override
    public void start() {
        mMediaCodec.start();
        // These arrays are indexed by the buffer indices that dequeueInputBuffer and
        // dequeueOutputBuffer return, so they must be fetched after the codec starts.
        mInputBufs = mMediaCodec.getInputBuffers();
        mOutputBufs = mMediaCodec.getOutputBuffers();

        mThread = new MediaWorkerThread(AudioDecoder.class.getSimpleName(), mWorkerThreadCallbacks,
                new Runnable() {
                    public void run() {
                        _threadMain();
                    }
                }
        );
        // Cleared before the thread starts so the wait below blocks until this new worker sets it.
        mThreadStarted = false;
        mThread.start();

        // Blocks until _threadMain signals it has started; the loop guards against spurious
        // wakeups, and an interrupt ends the wait early.
        synchronized (mThread) {
            try {
                while (!mThreadStarted) {
                    mThread.wait();
                }
            } catch (InterruptedException e) {
                MLogger.log(TAG, "start()", e.fillInStackTrace());
            }
        }

    }

    public void stop() {
        if (mThread != null) {
            if (mThread.isAlive()) {
                // The worker checks this flag at the top of each iteration, and the 100 ms dequeue
                // timeout bounds how long join waits.
                mRequestExit = true;
                try {
                    mThread.join();
                } catch (InterruptedException e) {
                    MLogger.log(TAG, "stop()", e.fillInStackTrace());
                }
            }
            // Reset so a later start() does not make the new worker exit at once.
            mRequestExit = false;
            mThread = null;
        }
        //-----------------------------------
        if (mMediaCodec != null) {
            try {
                // stop and release can throw if the codec is in the wrong state; the exception is
                // logged and the reference is still dropped.
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (Exception e) {//INVALID_STATE
                e.printStackTrace();
            }
            mMediaCodec = null;
        }
    }

    private void _threadMain() {
        MLogger.log(TAG, "worker thread _threadMain() entered");
        // Same monitor that start() waits on; mThread is assigned before the thread starts, so the
        // worker sees it.
        synchronized (mThread) {
            mThreadStarted = true;
            mThread.notify();
        }
        // This single BufferInfo is refilled by every dequeue, so a frame's bufferInfo changes on
        // the next dequeue if the listener keeps it.
        MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();

        while (!mRequestExit) {
            int outIndex;
            try {
                // 100,000 µs (100 ms) timeout; when it expires the codec returns
                // INFO_TRY_AGAIN_LATER and the loop rechecks mRequestExit.
                outIndex = mMediaCodec.dequeueOutputBuffer(bufInfo, 100000);
            } catch (IllegalStateException e) {
                if (mListener != null) {
                    mListener.onError(-3);
                }
                MLogger.log(TAG, "mMediaCodec.dequeueOutputBuffer : exception e="+e.getMessage());
                break;
            }
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    // After this signal, indices refer to new buffers, so the cached array must be
                    // refreshed before any index is used.
                    mOutputBufs = mMediaCodec.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    MLogger.log(TAG,
                            "New format " + mMediaCodec.getOutputFormat());
                    MediaFormat outFormat = mMediaCodec.getOutputFormat();
                    if ( mListener != null) {
                        mListener.onOutputMediaFormatChanged(outFormat);
                    }
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    // The end-of-stream buffer is delivered with null data; the worker exits only
                    // when a listener exists to receive it.
                    if ( 0 != (bufInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                        if (mListener != null) { //EOF
                            DecodedFrame outputFrame = new DecodedFrame();
                            outputFrame.data = null;
                            outputFrame.bufferInfo = bufInfo;
                            mListener.onFrameDecoded(outputFrame);
                            mRequestExit = true;
                        }
                        break;
                    }
                    ByteBuffer buffer = mOutputBufs[outIndex];
                    // Narrows the shared codec buffer to the valid bytes, for example offset 0 and
                    // size 4096 give position 0 and limit 4096.
                    buffer.position(bufInfo.offset);
                    buffer.limit(bufInfo.offset + bufInfo.size);
                    if (mListener != null) { //DataReady
                        DecodedFrame outputFrame = new DecodedFrame();
                        outputFrame.data = buffer;
                        outputFrame.bufferInfo = bufInfo;
                        // Passes the codec and buffer index so releaseFrame can hand this exact
                        // output buffer back to the codec.
                        outputFrame.setReleaseHook(mReleaseCallbackIf, mMediaCodec, outIndex);

                        mListener.onFrameDecoded(outputFrame);
                    }


            }
        }

        MLogger.log(TAG, "worker thread _threadMain() entered");
    }

    @Override
    public void onRelease(Object owner, int bufIndex) { //releaseFrame() triggered
        if  ((owner != null) && (bufIndex > -1) ) {
            MediaCodec codec = (MediaCodec)owner;
            codec.releaseOutputBuffer(bufIndex, false);
        }
    }

    /**
     * Hook attached to every data frame; render is false because there is no output surface.
     */
    private DecodedFrame.ReleaseCallbackIf mReleaseCallbackIf = new DecodedFrame.ReleaseCallbackIf() {

        @Override
        public void onRelease(Object owner, int bufIndex) {
            if (owner != null) {
                MediaCodec codec = (MediaCodec)owner;
                codec.releaseOutputBuffer(bufIndex, false);
            }
        }
    };
}
