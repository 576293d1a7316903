package com.brirenix.media2.enc;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.brirenix.media2.dec.Decoder;
import com.brirenix.media2.util.MediaWorkerThread;

import java.nio.ByteBuffer;

/**
 * encoder base class.
 */
@TargetApi(16)
public abstract class Encoder {

    /** Encode output AU */
    public static class EncodedAU {
        /** The AU data */
        public ByteBuffer data;
        /** The AU info */
        public MediaCodec.BufferInfo bufferInfo;


        // internal data use
        /** Who owns (and releaseOutputBuffer) the buffer? */
        protected IMediaCodecOutputBufferManager owner;
        /** Object specific data */
        private int mediaCodecOutputBufferIndex = -1;   // index in MediaCodec' outputs buffers

        /** Set receipt's IMediaCodecOutputBufferManager as its owner */
        protected void set(IMediaCodecOutputBufferManager owner, int outputBufferIndex) {
            // The owner's releaseBuffer() later receives this index, which is only valid until it
            // has been released.
            this.owner = owner;
            this.mediaCodecOutputBufferIndex = outputBufferIndex;
        }

        /** Release its media buffer & AU data */
        public void releaseAU() {
            // A missing owner or an index of -1 means no codec buffer is held, as with a
            // synthesized EOS AU, so nothing is released.
            if (this.owner != null && this.mediaCodecOutputBufferIndex > -1)
                this.owner.releaseBuffer(mediaCodecOutputBufferIndex);
        }

        /** Is this the last AU? */
        public boolean isLastAU() {
            // Requires bufferInfo to be set.
            return (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }

        /** Is this Au having valid data? */
        public boolean hasData() {
            // False for an AU without payload, such as a synthesized EOS AU.
            return (data!=null && data.remaining()>0);
        }
    }   // class EncodedAU

    /** Listener to receive Encoder event */
    public interface Listener {
        /** Invoked to reveal the output media format */
        public void onOutputFormat(MediaFormat outputMediaFormat);
        /** Invoked everytime a AU is encoded.
         *  On receiving this event, listener should call .releaseAU on the AU to release its buffer. */
        public void onAUEncoded(EncodedAU encodedAU);
        /** Any error? */
        public void onError(int errCode);
    }   // interface Listener

    /** Raised whenever the Encoder cannot digest the given decoded frame */
    public static class InsufficientInputCapacityException extends Exception {
        public InsufficientInputCapacityException(String s) {
            super(s);
        }
    }

    protected Listener mListener;
    protected MediaWorkerThread.Callbacks mWorkerThreadCallbacks;
    /**
     * The listener may be null; the subclass shown checks it before every call.
     */
    protected Encoder(Listener listener, MediaWorkerThread.Callbacks workerThreadCallbacks) {
        this.mListener = listener;
        this.mWorkerThreadCallbacks = workerThreadCallbacks;
    }

    /** Start the encoder */
    public abstract void start();

    /** Stop the encoder */
    public abstract void stop();

    /** Feed the encoder with more input */
    public abstract int feedDecodedFrame(Decoder.DecodedFrame in) throws InsufficientInputCapacityException;
}   // class Encoder
