/*
 * Encodes raw RGB frames to H.264 using an Android MediaCodec encoder. configure builds the codec
 * and start launches an output thread that drains encoded access units to the listener.
 * feedDecodedFrame queues decoded frames in a shared list and, on the first call, starts a
 * conversion thread that turns each frame into YUV through FfmpegJni and queues it to the codec.
 * The two threads share the codec and the end-of-stream time, and stop must come last: it ends the
 * conversion thread, then the output thread, then stops and releases the codec.
 */
package com.brirenix.media2.enc;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.brirenix.media.codec.FfmpegJni;
import com.brirenix.media2.dec.Decoder;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.policy.VideoEncodeFormatPolicy;
import com.brirenix.media2.util.MediaWorkerThread;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(16)
public class RgbVideoEncoder extends Encoder implements IMediaCodecOutputBufferManager {

    private static final String TAG = "RgbVideoEncoder";
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    private static final int IFRAME_INTERVAL = 1;          // 1 seconds between I-frames

    private int mWidth;
    private int mHeight;

    private MediaCodec mMediaCodec;
    /**
     * Input buffer array fetched once in start and indexed by the ids that dequeueInputBuffer
     * returns.
     */
    private ByteBuffer[] mInBuffers;
    /**
     * Refreshed by the output thread on INFO_OUTPUT_BUFFERS_CHANGED, so indices always match the
     * codec's current array.
     */
    private ByteBuffer[] mOutBuffers;
    private MediaFormat mEncodedFormat;

    private Thread mOutputThread;
    
    /**
     * Checked on each output loop pass; set by stop or by the loop itself after the last access
     * unit.
     */
    private volatile boolean mRequestOutputExit;
    
    private VideoEncodeFormatPolicy.VideoEncoderInputColorInfo mSelectedColorInfo;
    
    /**
     * Sized from the first frame's data capacity and reused, so later frames are expected to keep
     * that size.
     */
    private byte[] mTmpRGBFrame = null;
    /**
     * Sized w*h*2, which leaves room for the padded chroma layout as well as the plain w*h*3/2
     * one.
     */
    private byte[] mTmpYUVFrame = null;
    
    private Thread mSWSThread;
    
    /**
     * Byte offset where the chroma plane is moved for the isQComAndBeforeAPI18 layout, computed in
     * configure.
     */
    private int mYPadding = 0;    //default is zero
    
    private boolean mEOSSubmittedFlag;
    private long mEOSSubmittedTimeMs;
    
    /**
     * FIFO between feedDecodedFrame (producer) and the conversion thread (consumer), guarded by
     * its own monitor.
     */
    private List<Decoder.DecodedFrame> mPendingDecodedFrames = new ArrayList<Decoder.DecodedFrame>();
    
    private volatile boolean mRequestSWSThreadExit;

    // for detecting MediaCodec on QCom platform hit error:
    // insufficient capacity in encoder's input buffer.
    private volatile boolean mInsufficientInputCapacity = false;

    // set when queueing an input buffer to MediaCodec(Encoder) throws, i.e. the encoder entered a wrong state.
    private volatile boolean mInWrongState;

    public RgbVideoEncoder(Listener listener, MediaWorkerThread.Callbacks workerCallbacks) {
        super(listener, workerCallbacks);
    }

    public static int probeMaxInputResolutionPixels(String mime, int w, int h) {
    	return -1;
    }

    public boolean configure(int width, int height, int vBitRate, int fps,
            VideoEncodeFormatPolicy.VideoEncoderInputColorInfo inputColorInfo) throws Exception {
        mWidth = width;
        mHeight = height;
        // Rounds w*h up to a multiple of 2048, e.g. 320x240: 76800+2047=78847, masked to 77824.
        mYPadding = (mWidth * mHeight + 2047) & ~(2047);    //should add 2K align for Qualcomm platform
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        mSelectedColorInfo = inputColorInfo;
        // The color info is checked before any codec is created, so a null value leaves
        // mMediaCodec unset.
        if(mSelectedColorInfo == null) {
            MLogger.log(TAG, "configureVideo() : Oops! mSelectedColorInfo==null");
            throw new RuntimeException("[RgbVideoEncoder] color format not supported!");
        }
        MLogger.log(TAG, "set Video encoder color format = " + mSelectedColorInfo.getMediaCodecInputColor());
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mSelectedColorInfo.getMediaCodecInputColor());
        format.setInteger(MediaFormat.KEY_BIT_RATE, vBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        MLogger.log(TAG, "Configured format=" + format);

        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        
        return true;
    }
    
    private void _threadMain() {
        MLogger.log(TAG, "worker thread _threadMain() entered");
        // start holds this monitor while starting the thread and releases it only in wait(), so
        // this notify cannot fire before start is waiting.
        synchronized(mOutputThread) {
            mOutputThread.notify();
        }
        
        // One BufferInfo is reused for every dequeue, so each AU handed out refers to the same
        // object and a later dequeue overwrites its fields.
        MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
         
        while(mRequestOutputExit == false) {
            int encoderStatus;
            
            try {
                encoderStatus = mMediaCodec.dequeueOutputBuffer(bufInfo, 50000);
            } catch(IllegalStateException e) {
                if(mListener != null) {
                    // Error code -3 is reported and the loop ends, with no further output drained.
                    mListener.onError(-3);
                }
                MLogger.log(TAG, "mMediaCodec.dequeueOutputBuffer : exception e=" + e.getMessage());
                break;
            }
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                
                // once EOS has been submitted, stop waiting for the encoder's own EOS after a timeout
                // and signal end of stream to the listener ourselves.
                if(mEOSSubmittedFlag) {
                    // If the encoder never emits its own EOS, an empty EOS AU is made here once
                    // 500 ms of no output have passed since doSWS queued EOS.
                    final long timeoutThresholdMs = 500;
                    long curTimeMs = System.currentTimeMillis();
                    if((curTimeMs - mEOSSubmittedTimeMs) > timeoutThresholdMs) {
                        MLogger.log(TAG, "_threadMain() already ellapsed " + timeoutThresholdMs + "ms time after submitted EOS to input port, we trigger end-of-video-encoder.");
                        Encoder.EncodedAU outAU = new Encoder.EncodedAU();
                        outAU.bufferInfo = new MediaCodec.BufferInfo();
                        outAU.bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    
                        if(mListener != null) {
                            mListener.onAUEncoded(outAU);
                        }
                        mRequestOutputExit = true;
                    }
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                MLogger.log(TAG, "_threadMain() : case INFO_OUTPUT_BUFFERS_CHANGED");
                mOutBuffers = mMediaCodec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MLogger.log(TAG, "_threadMain() : case INFO_OUTPUT_FORMAT_CHANGED");
                mEncodedFormat = mMediaCodec.getOutputFormat();
                MLogger.log(TAG, "encoder output format changed: " + mEncodedFormat);
                if(mListener != null) {
                    mListener.onOutputFormat(mEncodedFormat);
                }
            } else if(encoderStatus < 0) {
                MLogger.log(TAG, "encoder encounter error encoderStatus=" + encoderStatus);
            } else {
                ByteBuffer encodedData = mOutBuffers[encoderStatus];
                
                Encoder.EncodedAU outAU = new Encoder.EncodedAU();
                outAU.bufferInfo = bufInfo;

                // Position and limit are set only when there is payload; an empty AU such as a
                // bare EOS keeps data null.
                if (bufInfo.size > 0) {
                    encodedData.position(bufInfo.offset);
                    encodedData.limit(bufInfo.offset + bufInfo.size);
                    
                    outAU.data = encodedData;
                }
                // Records this encoder and the buffer index in the AU; releaseBuffer below returns
                // that index to the codec.
                outAU.set(this, encoderStatus);
                
                if(outAU.isLastAU()) {
                    MLogger.log(TAG, "video encoder reached last AU!");
                    mRequestOutputExit = true;
                }
                
                if(mListener != null) {
                    mListener.onAUEncoded(outAU);
                } else {
                    // With no listener, the AU is released at once so the codec does not run out
                    // of output buffers.
                    outAU.releaseAU();
                }
            }
        }
        
        MLogger.log(TAG, "worker thread _threadMain() ended.");
    }
    
    @Override
    public void start() {
        mMediaCodec.start();
        // Buffer arrays can only be fetched after the codec is started.
        mInBuffers = mMediaCodec.getInputBuffers();
        mOutBuffers = mMediaCodec.getOutputBuffers();
        
        mOutputThread = new MediaWorkerThread(RgbVideoEncoder.class.getSimpleName(), mWorkerThreadCallbacks, new Runnable() {
            @Override
            public void run() {
                _threadMain();
            }
        });
        
        // Blocks until _threadMain signals it is running, so start returns with the drain loop
        // live.
        synchronized(mOutputThread) {
            mOutputThread.start();
            try {
                mOutputThread.wait();
            } catch (InterruptedException e) {
                MLogger.log(TAG, "start()", e.fillInStackTrace());
            }
        }
    }

    @Override
    public void stop() {
        MLogger.log(TAG, "stop() entered");
        // The conversion thread is joined first so it no longer dequeues or queues input when the
        // codec is stopped below.
        if(mSWSThread != null) {
            if(mSWSThread.isAlive()) {
                mRequestSWSThreadExit = true;
                try {
                    mSWSThread.join();
                } catch (InterruptedException e) {
                    MLogger.log(TAG, "stop()", e.fillInStackTrace());
                }
            }
            mSWSThread = null;
        }
        // Frames never handed to the codec are released here, after the conversion thread has
        // ended.
        synchronized(mPendingDecodedFrames) {
            for(Decoder.DecodedFrame pending : mPendingDecodedFrames) {
                pending.releaseFrame();
            }
            mPendingDecodedFrames.clear();
        }
        // The output thread is joined before stop/release, because it keeps calling
        // dequeueOutputBuffer on the codec.
        if(mOutputThread != null) {
            if(mOutputThread.isAlive()) {
                mRequestOutputExit = true;
                try {
                    mOutputThread.join();
                } catch (InterruptedException e) {
                    MLogger.log(TAG, "stop()", e.fillInStackTrace());
                } 
            }   
            mOutputThread = null;
        }
        
        if(mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
        MLogger.log(TAG, "stop() ended");
    }
    
    // @return
    //   true once the frame has been consumed (queued to MediaCodec, or dropped on insufficient input capacity);
    //   false if no input buffer could be dequeued, so the frame should be retried.
    private boolean doSWS(Decoder.DecodedFrame df, int timeoutMs) {
        final int TIME_OUT_US = timeoutMs*1000;
        int id;
        try {
            // The timeout is given in ms and converted to us: 20 ms becomes 20000 us.
            id = mMediaCodec.dequeueInputBuffer(TIME_OUT_US);
            if(id < 0) {
                return false;
            }
        } catch(IllegalStateException e) {
            if(mListener != null) {
                mListener.onError(-3);
            }
            MLogger.log(TAG, "doSWS() - mMediaCodec.dequeueInputBuffer : exception e=" + e.getMessage());
            // The conversion loop ends after -3 has been reported instead of retrying the frame.
            mRequestSWSThreadExit = true;
            return false;
        }

        ByteBuffer inBuffer = mInBuffers[id];
        MediaCodec.BufferInfo bufInfo = df.bufferInfo;
        // EOS frames carry no pixels: an empty buffer with the frame's flags is queued and the
        // time is recorded for the output thread's timeout.
        if ((bufInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            MLogger.log(TAG, "doSWS() : Before push EOS to MediaCodec(Encoder)");
            mMediaCodec.queueInputBuffer(id, 0, 0, bufInfo.presentationTimeUs, bufInfo.flags);
            df.releaseFrame();
            
            mEOSSubmittedFlag = true;
            mEOSSubmittedTimeMs = System.currentTimeMillis();
        } else {
            if(mTmpRGBFrame==null) {
            	mTmpRGBFrame = new byte[df.data.capacity()];
            }
            
            System.nanoTime();
            // Copies the pixels out so the decoded frame can be released before the slower
            // conversion.
            df.data.get(mTmpRGBFrame);
            
            df.releaseFrame();
            
            if(mTmpYUVFrame==null) {
            	mTmpYUVFrame = new byte[mWidth*mHeight*2];
            }
            
            boolean reverseUV = false;  // false for name convention: NV12(Y + U + V), NV21(Y + V + U)
            // Only YUV420SP that is not NV12 gets its chroma order swapped; planar formats keep
            // reverseUV false.
            if(mSelectedColorInfo.isYUV420SP()==true && mSelectedColorInfo.isNV12ForYUV420SP()==false) {
                reverseUV = true;
            }
            
            System.nanoTime();
            FfmpegJni.getInstance().transformat(mSelectedColorInfo.getFFMPEGSWSDestColor(), mWidth, mHeight, mTmpRGBFrame, mTmpYUVFrame, reverseUV?1:0);
            
            // Planar or semi-planar 4:2:0 takes w*h*3/2 bytes, e.g. 320x240 gives 115200.
            int outSize = mWidth*mHeight* 3/2;
            if(mSelectedColorInfo.isQComAndBeforeAPI18() == true) {
                // Moves the w*h/2 chroma bytes from just after luma to mYPadding; for 320x240,
                // 38400 bytes go to offset 77824, making outSize 116224.
                System.arraycopy(mTmpYUVFrame, mWidth*mHeight, mTmpYUVFrame, mYPadding, mWidth*mHeight/2);
                outSize = mWidth*mHeight* 1/2 + mYPadding;
            }
            
            inBuffer.clear();
            // If the frame does not fit, the buffer is handed back empty and the flag makes the
            // next feedDecodedFrame throw InsufficientInputCapacityException.
            if(outSize > inBuffer.capacity()) {
                mInsufficientInputCapacity = true;
                mMediaCodec.queueInputBuffer(id, 0, 0, bufInfo.presentationTimeUs, 0);
                return true;
            }
                        
            System.nanoTime();
            // Copies at most the smaller of buffer capacity and the temp array, so put cannot
            // overflow the buffer.
            int cpySize = inBuffer.capacity()>mTmpYUVFrame.length ? mTmpYUVFrame.length : inBuffer.capacity();
            {
                inBuffer.put(mTmpYUVFrame, 0, cpySize);
                try {
                    mMediaCodec.queueInputBuffer(id, 0, outSize, bufInfo.presentationTimeUs, bufInfo.flags);
                } catch(Exception e) {
                    // A failed queue still counts as consumed, so the frame is not retried; -3 is
                    // reported.
                    mInWrongState = true;
                    if(mListener != null) {
                        mListener.onError(-3);
                    }
                    MLogger.log(TAG, "feedDecodedFrame() exception", e.fillInStackTrace());
                }
            }
        }
        
        return true;
    }
    
    /**
     * Polls the pending list every 30 ms when idle; a frame whose doSWS returns false is kept in
     * df and retried on the next pass.
     */
    private void _colorConvertMain() {
        MLogger.log(TAG, "_colorConvertMain() entered");
        synchronized(mSWSThread) {
            mSWSThread.notify();
        }

        Decoder.DecodedFrame df = null;
        while(mRequestSWSThreadExit == false) {
            if(df==null) {
                synchronized(mPendingDecodedFrames) {
                    if(mPendingDecodedFrames.size()>0) {
                        df = mPendingDecodedFrames.get(0);
                        mPendingDecodedFrames.remove(0);
                    }
                }            
            }
            
            if(df == null) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) { }
            } else {
                if( doSWS(df, 20) ) {
                    df = null;
                }
            }
        }
        // A frame still held when the loop is asked to exit is released so it is not leaked.
        if(df != null) {
            df.releaseFrame();
        }
        MLogger.log(TAG, "_colorConvertMain() ended.");
    }

    @Override
    public int feedDecodedFrame(Decoder.DecodedFrame df) throws InsufficientInputCapacityException {
        // Once a frame has been dropped for capacity, every later call throws without queuing the
        // frame.
        if(mInsufficientInputCapacity == true) {
            throw new InsufficientInputCapacityException("Overflow on RgbVideoEncoder input buffer");    //throw OverflowException on RgbVideoEncoder input buffer
        }
        
        synchronized(mPendingDecodedFrames) {
            mPendingDecodedFrames.add(df);
        }
        
        // The conversion thread starts lazily on the first frame, using the same start-and-wait
        // handshake as start.
        if(mSWSThread == null) {
            mSWSThread = new MediaWorkerThread(RgbVideoEncoder.class.getSimpleName(), mWorkerThreadCallbacks, new Runnable() {
                @Override
                public void run() {
                    _colorConvertMain();
                }
            });
            
            synchronized(mSWSThread) {
                mSWSThread.start();
                try {
                    mSWSThread.wait();
                } catch (InterruptedException e) {
                    MLogger.log(TAG, "mSWSThread.start()", e.fillInStackTrace());
                }
            }
        }
        
        return 0;
    }

    @Override
    public void releaseBuffer(int bufIdx) {
        // False means the output buffer is returned without being rendered to a surface.
        mMediaCodec.releaseOutputBuffer(bufIdx, false);
    }
}
