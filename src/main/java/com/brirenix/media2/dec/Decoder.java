/*
 * Abstract base for audio decoders and frame sources. It holds the codec, its buffer arrays, the
 * demuxer, the input format, the listener and worker-thread callbacks, and declares the start,
 * stop and driveFeedInput lifecycle. DecodedFrame is the unit handed to the listener. Its release
 * hook lets the consumer return the underlying buffer to whoever produced it.
 */
package com.brirenix.media2.dec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.brirenix.media2.demux.Demuxer;
import com.brirenix.media2.util.MediaWorkerThread;

import java.nio.ByteBuffer;

@TargetApi(16)
public abstract class Decoder {

    protected MediaCodec        mMediaCodec;
    protected ByteBuffer[]      mInputBufs;
    protected ByteBuffer[]      mOutputBufs;

    protected Demuxer           mDemuxer;
    protected MediaFormat       mMediaFormat;
    protected Listener          mListener;
    protected MediaWorkerThread.Callbacks       mWorkerThreadCallbacks;


    protected Decoder(Demuxer demux, MediaFormat format, Listener listener, MediaWorkerThread.Callbacks workerCallbacks) {
        mDemuxer = demux;
        mMediaFormat = format;
        mListener = listener;

        mWorkerThreadCallbacks = workerCallbacks;
    }

    public abstract void start();

    public abstract void stop();

    /**
     * Returns whether an input unit was handed on; sources without demuxed input return false.
     */
    public abstract boolean driveFeedInput();

    public interface Listener { //DecoderListener
        void onFrameDecoded(DecodedFrame outputFrame);

        void onOutputMediaFormatChanged(MediaFormat newMediaFormat);

        /**
         * AudioDecoder reports -3 when the codec throws IllegalStateException.
         */
        void onError(int errorCode);
    }

    public static class DecodedFrame {
        public ByteBuffer data;
        public MediaCodec.BufferInfo bufferInfo;

        protected Object owner;
        protected int bufIndex;
        protected ReleaseCallbackIf releaseCBIf;

        public boolean isEOS() {
            // Needs bufferInfo to be set; data is null on end-of-stream frames from these sources.
            return (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }

        /**
         * Does nothing when no hook was set; the consumer calls it after finishing with the frame
         * so the buffer can be reused.
         */
        public void releaseFrame() {
            if (releaseCBIf != null) {
                releaseCBIf.onRelease(owner, bufIndex);
            }
        }

        /**
         * The owner and index are passed back unchanged to onRelease, for example the codec and
         * its output index, or the slot number.
         */
        protected void setReleaseHook(ReleaseCallbackIf releaseCB, Object owner, int bufIndex ) {
            this.releaseCBIf = releaseCB;
            this.owner = owner;
            this.bufIndex = bufIndex;
        }

        public interface ReleaseCallbackIf {
            void onRelease(Object owner, int bufIndex);
        }

    }
}
