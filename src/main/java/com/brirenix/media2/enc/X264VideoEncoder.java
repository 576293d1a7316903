/*
 * Encodes decoded RGB frames to H.264 through a MediaCodecX264 instance, using two worker threads.
 * feedDecodedFrame queues frames in mPendingDecodedFrames. A color-conversion thread converts each
 * frame to the selected YUV layout with FfmpegJni and queues it into an encoder input buffer. An
 * output thread dequeues encoded buffers and hands them to the listener as EncodedAU objects,
 * which give non-empty buffers back through releaseBuffer. Calls go configure, start, then
 * feedDecodedFrame repeatedly, then stop, which joins both threads before stopping and releasing
 * the codec.
 */
package com.brirenix.media2.enc;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.brirenix.media.codec.FfmpegJni;
import com.brirenix.media2.dec.Decoder;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.policy.VideoEncodeFormatPolicy;
import com.brirenix.media2.util.MediaWorkerThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Video encode : color converter + H.264 encoder
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class X264VideoEncoder extends Encoder implements IMediaCodecOutputBufferManager{

    private static final String TAG = "X264VideoEncoder";
    private static final String MIME_TYPE = "video/avc";
    private static final int IFRAME_INTERVAL = 1;          // 1 second between I-frames

    private MediaCodecX264 mMediaCodec;
    private int mWidth;
    private int mHeight;
    private VideoEncodeFormatPolicy.VideoEncoderInputColorInfo mSelectedColorInfo;
    private ByteBuffer[] mInBuffers;
    private ByteBuffer[] mOutBuffers;
    private MediaFormat mEncodedFormat;
    /** Worker thread doing the SW color conversion, created on the first fed frame */
    private Thread mSWSThread;
    /** Worker thread draining encoded output */
    private Thread mOutputThread;
    /**
     * Set by stop(), or by the output loop itself at end of stream, to end _threadMain's loop;
     * volatile so the looping thread sees a write made on another thread.
     */
    private volatile boolean mRequestOutputExit;
    /**
     * Set by stop() or by doSWS after a dequeue failure to end _colorConvertMain's loop.
     */
    private volatile boolean mRequestSWSThreadExit;
    /** SWS temporary buffers, RGB source frame, YUV converted frame */
    private byte[] mTmpRGBFrame = null;
    private byte[] mTmpYUVFrame = null;
    /** represents we have submitted "end-of-stream" */
    private boolean mEOSSubmittedFlag;
    /** use this to record when we submit "end of stream" signal into mediacodec input port, this make sure we will not lost tail AU */
    private long mEOSSubmittedTimeMs;
    /** Y plane size aligned to 2048 bytes, used as the UV offset for QCom encoders before API18 */
    private int mYPadding = 0;
    /** frames waiting for color conversion, guarded by synchronizing on the list itself */
    private List<Decoder.DecodedFrame> mPendingDecodedFrames = new ArrayList<Decoder.DecodedFrame>();
    /** indicate input buffer from MediaCodec encoder overflow, set by SWSThread */
    private volatile boolean mInsufficientInputCapacity = false;
    /** represents input buffer of encoder in wrong state */
    private volatile boolean mInWrongState;

    /** No resolution limit is probed, always returns -1 */
    public static int probeMaxInputResolutionPixels(String mimeType, int width, int height) {
        return -1;
    }


    public X264VideoEncoder(Listener listener, final MediaWorkerThread.Callbacks workerThreadCallbacks) {
        super(listener, workerThreadCallbacks);
    }

    public boolean configure(int width, int height, int bitrate, int frameRate,
                             VideoEncodeFormatPolicy.VideoEncoderInputColorInfo videoEncoderInputColorInfo) throws Exception {
        this.mWidth = width;
        this.mHeight = height;
        // Rounds the Y plane size up to a multiple of 2048, e.g. 176x144 gives 25344, plus 2047 is
        // 27391, masked down to 26624; 640x480 gives 307200, already a multiple, so it stays
        // 307200.
        mYPadding = (mWidth * mHeight + 2047) & ~(2047);
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, this.mWidth, this.mHeight);
        mSelectedColorInfo = videoEncoderInputColorInfo;
        // A null color info throws before the codec is created, so mMediaCodec stays null and
        // stop() skips the codec teardown.
        if(mSelectedColorInfo == null){
            MLogger.log(TAG, "configure() : Oops! mSelectedColorInfo==null");
            throw new RuntimeException("[RgbVideoEncoder] color format not supported!");
        }else{
            MLogger.log(TAG, "set Video encoder color format = " + mSelectedColorInfo.getMediaCodecInputColor());
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    mSelectedColorInfo.getMediaCodecInputColor());
        }
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        MLogger.log(TAG, "Configured format="+format);

        // The codec exists only after configure succeeds; start() dereferences it without a check,
        // so configure must come first.
        mMediaCodec = new MediaCodecX264(mWorkerThreadCallbacks);
        mMediaCodec.configure(format);
        return true;
    }

    private void _threadMain(){
        MLogger.log(TAG, "worker thread _threadMain() entered");
        // start() holds this monitor while it starts the thread and releases it only inside
        // wait(), so this block cannot run before start() waits and the notify is not lost.
        synchronized (mOutputThread){
            mOutputThread.notify();
        }

        MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
        while (!mRequestOutputExit){
            int encoderStatus = -1;
            try{
                // A one-second timeout bounds how long the loop can block, so mRequestOutputExit
                // and the EOS timer are rechecked about once per second even with no output.
                encoderStatus = mMediaCodec.dequeueOutputBuffer(bufInfo, 1000000L);
            }catch(IllegalStateException e){
                if(mListener != null){
                    mListener.onError(-3);
                }
                MLogger.log(TAG, "mMediaCodec.dequeueOutputBuffer : exception e=" + e.getMessage());
                break;
            }
            if(encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER){
                // After EOS has been queued, an empty dequeue counts toward a 500 ms limit; once
                // exceeded, a data-less AU carrying only the EOS flag is sent and the loop ends,
                // so a codec that never returns its own EOS buffer cannot stall the pipeline.
                if(mEOSSubmittedFlag){
                    long currTimeMs = System.currentTimeMillis();
                    if(currTimeMs - mEOSSubmittedTimeMs > 500){
                        // already ellapsed 500ms time after we submitted "eos" to input port, we trigger end-of-video-encoder
                        MLogger.log(TAG, "_threadMain() already ellapsed 500ms time after submitted EOS to input port, we trigger end-of-video-encoder.");
                        EncodedAU eosAU = new EncodedAU();
                        eosAU.bufferInfo = new MediaCodec.BufferInfo();
                        eosAU.bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        if(mListener != null) {
                            mListener.onAUEncoded(eosAU);
                        }
                        mRequestOutputExit = true;
                    }
                }
            }else if(encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
                MLogger.log(TAG, "_threadMain() : case INFO_OUTPUT_BUFFERS_CHANGED");
                // Indices returned later refer to the new buffer array, so the cached array must
                // be replaced before the next index is used.
                mOutBuffers = mMediaCodec.getOutputBuffers();
            }else if(encoderStatus < 0){
                // other negative statuses are only logged
                MLogger.log(TAG, "encoder encounter error encoderStatus="+encoderStatus);
            }else {
                // A non-negative status is an index into mOutBuffers.
                ByteBuffer encodedData = mOutBuffers[encoderStatus];
                EncodedAU au = new EncodedAU();
                au.bufferInfo = bufInfo;
                // Position and limit frame exactly the encoded bytes, e.g. offset 0 and size 1500
                // give position 0 and limit 1500; the buffer then stays owned by the AU until it
                // is released.
                if(bufInfo.size > 0){
                    encodedData.position(bufInfo.offset);
                    encodedData.limit(bufInfo.offset + bufInfo.size);
                    au.data = encodedData;
                    au.set(this, encoderStatus);
                }else{
                    // An empty output buffer carries no data, so it is returned to the codec at
                    // once and the AU is still delivered for its flags.
                    mMediaCodec.releaseOutputBuffer(encoderStatus);
                }
                // The AU that reports itself last is still delivered below before the loop ends.
                if (au.isLastAU()) {
                    MLogger.log(TAG, "video encoder reached last AU!");
                    mRequestOutputExit = true;
                }
                if(mListener != null) {
                    mListener.onAUEncoded(au);
                }else{
                    // With no listener nobody would release the AU, so it is released here.
                    au.releaseAU();
                }
            }
        }
        MLogger.log(TAG, "worker thread _threadMain() ended.");
    }

    @Override
    public void start() {
        // Buffers can only be fetched after the codec is started, and both arrays must exist
        // before either worker thread indexes them.
        mMediaCodec.start();
        mInBuffers = mMediaCodec.getInputBuffers();
        mOutBuffers = mMediaCodec.getOutputBuffers();

        mOutputThread = new MediaWorkerThread(X264VideoEncoder.class.getSimpleName(), mWorkerThreadCallbacks, new Runnable() {
            @Override
            public void run() {
                X264VideoEncoder.this._threadMain();
            }
        });
        // after call worker thread start, we wait until it is enter into main function field,
        // we must ensure this is not MUST strictly, but this can make MediaCodec resource
        // management logic more robust
        synchronized (mOutputThread){
            // The thread is started inside the synchronized block so its notify waits until this
            // thread is in wait().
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
        // The conversion thread is stopped first so no more input is queued, then leftover frames
        // are released, then the output thread is joined, and only then is the codec stopped, so
        // no thread touches a stopped codec.
        if(mSWSThread != null){
            if(mSWSThread.isAlive()){
                mRequestSWSThreadExit = true;
                try {
                    mSWSThread.join();
                } catch (InterruptedException e) {
                    MLogger.log(TAG, "stop()", e.fillInStackTrace());
                }
            }
            mSWSThread = null;
        }
        // Frames never converted are released here so their decoder buffers are given back.
        synchronized (mPendingDecodedFrames) {
            for (Decoder.DecodedFrame pending : mPendingDecodedFrames) {
                pending.releaseFrame();
            }
            mPendingDecodedFrames.clear();
        }
        if(mOutputThread != null){
            if(mOutputThread.isAlive()){
                mRequestOutputExit = true;
                try {
                    mOutputThread.join();
                } catch (InterruptedException e) {
                    MLogger.log(TAG, "stop()", e.fillInStackTrace());
                }
            }
            mOutputThread = null;
        }

        // Null when configure failed or was never called, so stop() is safe to call in that state.
        if(mMediaCodec != null){
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }

        MLogger.log(TAG, "stop() ended");
    }

    @Override
    public void releaseBuffer(int bufIdx) {
        // Called for AUs linked to this encoder by au.set, returning the output buffer index to
        // the codec.
        mMediaCodec.releaseOutputBuffer(bufIdx);
    }


    /**
     * If timeout ,then return false, we have no time to process one item
     *
     */
    private boolean doSWS(Decoder.DecodedFrame dFrame, int waitTimeMs) {

        // A second EOS frame is dropped and reported as consumed, so EOS reaches the codec only
        // once.
        if((dFrame.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
            if(mEOSSubmittedFlag){
                MLogger.log(TAG, "We already push EOS to MediaCodec(Encoder), no need do it again!");
                dFrame.releaseFrame();
                return true;
            }
        }

        int index;
        try{
            // The timeout is converted from milliseconds to microseconds, e.g. 20 ms becomes 20000
            // us.
            index = mMediaCodec.dequeueInputBuffer(waitTimeMs * 1000);// in uS
        }catch(IllegalStateException e){
            if(mListener != null) {
                mListener.onError(-3);
            }
            MLogger.log(TAG, "doSWS() - mMediaCodec.dequeueInputBuffer : exception e="+e.getMessage());
            // Returning false keeps the frame in the caller, and the loop ends after -3 has been
            // reported, as the output thread does.
            mRequestSWSThreadExit = true;
            return false;
        }
        if(index >= 0) {
            ByteBuffer buffIn = mInBuffers[index];
            MediaCodec.BufferInfo bi = dFrame.bufferInfo;

            // EOS is queued as an empty buffer with the frame's flags, and its time starts the 500
            // ms limit in _threadMain.
            if ((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                MLogger.log(TAG, "doSWS() : Before push EOS to MediaCodec(Encoder)");
                mMediaCodec.queueInputBuffer(index, 0, 0, bi.presentationTimeUs, bi.flags);
                dFrame.releaseFrame();
                mEOSSubmittedFlag = true;
                mEOSSubmittedTimeMs = System.currentTimeMillis();
                return true;
            }else{
                // The RGB array is sized from the first frame's buffer capacity and reused;
                // get(byte[]) reads exactly that many bytes from the buffer's current position.
                if(mTmpRGBFrame == null){
                    mTmpRGBFrame = new byte[dFrame.data.capacity()];
                }
                dFrame.data.get(mTmpRGBFrame);
                dFrame.releaseFrame();
                if(mTmpYUVFrame == null){
                    // Two bytes per pixel leaves room beyond the 1.5 bytes per pixel of a 4:2:0
                    // frame, which the QCom shift below may need.
                    mTmpYUVFrame = new byte[ mWidth * mHeight * 2];
                }
                // 1 is passed for semi-planar layouts that are not NV12, 0 otherwise.
                boolean bUV = mSelectedColorInfo.isYUV420SP()
                        && !mSelectedColorInfo.isNV12ForYUV420SP();
                FfmpegJni.getInstance().transformat(mSelectedColorInfo.getFFMPEGSWSDestColor(),
                        mWidth, mHeight, mTmpRGBFrame, mTmpYUVFrame, bUV ? 1 : 0);

                // A 4:2:0 frame is 1.5 bytes per pixel, e.g. 640x480 gives 460800.
                int size = mWidth * mHeight * 3 / 2;
                // The chroma plane is moved to start at mYPadding and the size grows to match,
                // e.g. 176x144 moves 12672 bytes from 25344 to 26624, giving size 12672 + 26624 =
                // 39296.
                if (mSelectedColorInfo.isQComAndBeforeAPI18()) {
                    System.arraycopy(mTmpYUVFrame, mWidth * mHeight,
                            mTmpYUVFrame, mYPadding, mWidth * mHeight / 2);
                    size = mWidth * mHeight * 1 / 2 + mYPadding;
                }
                buffIn.clear();
                // The copy length is the smaller of the buffer capacity and the YUV array length,
                // but only size bytes are declared to the codec.
                if (size <= buffIn.capacity()) {
                    int capCpy;
                    if(buffIn.capacity() > mTmpYUVFrame.length){
                        capCpy = mTmpYUVFrame.length;
                    }else{
                        capCpy = buffIn.capacity();
                    }
                    buffIn.put(mTmpYUVFrame, 0, capCpy);
                    try {
                        mMediaCodec.queueInputBuffer(index, 0, size, bi.presentationTimeUs, bi.flags);
                    } catch (Exception e) {
                        // A failed queue marks mInWrongState and reports -3, and the frame is
                        // still counted as consumed.
                        mInWrongState = true;
                        if(mListener != null) {
                            mListener.onError(-3);
                        }
                        MLogger.log(TAG, "feedDecodedFrame() exception", e.fillInStackTrace());
                    }
                    return true;
                }else{
                    // The frame has already been released above, so it is dropped; the flag makes
                    // the next feedDecodedFrame throw, and true stops a retry.
                    mInsufficientInputCapacity = true;
                    return true;
                }
            }
        }else{
            // no encoder input buffer available yet, the frame is retried later
            return false;
        }
    }

    private void _colorConvertMain(){
        MLogger.log(TAG, "_colorConvertMain() entered");
        // Same start handshake as the output thread, pairing with the wait in feedDecodedFrame.
        synchronized (mSWSThread){
            mSWSThread.notify();
        }
        Decoder.DecodedFrame dFrame = null;
        while (!mRequestSWSThreadExit){
            // A frame is held across iterations until doSWS accepts it, so it is retried rather
            // than lost when no input buffer is free.
            if(dFrame == null) {
                synchronized (mPendingDecodedFrames) {
                    if (mPendingDecodedFrames.size() > 0) {
                        dFrame = mPendingDecodedFrames.get(0);
                        mPendingDecodedFrames.remove(0);
                    }
                }
            }
            if(dFrame == null){
                try {
                    // When the queue is empty the loop polls every 30 ms.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                }
            }else{
                // Each attempt waits at most 20 ms for an input buffer, so the exit flag is
                // checked often.
                if(doSWS(dFrame, 20)){
                    dFrame = null;
                }
            }
        }
        // A frame still held when the loop exits is released here; frames left in the list are
        // released by stop().
        if(dFrame != null){
            dFrame.releaseFrame();
        }
        MLogger.log(TAG, "_colorConvertMain() ended.");
    }

    @Override
    public int feedDecodedFrame(Decoder.DecodedFrame frame) throws Encoder.InsufficientInputCapacityException{
        // Once an oversized frame has been seen, every later call throws and the frame is not
        // queued, so the caller keeps ownership of it.
        if(mInsufficientInputCapacity) {
            throw new Encoder.InsufficientInputCapacityException("Overflow on RgbVideoEncoder input buffer");
        }
        synchronized (mPendingDecodedFrames){
            mPendingDecodedFrames.add(frame);
        }
        // The conversion thread is created by the first fed frame, which is already in the list
        // when the thread starts.
        if(mSWSThread == null){
            mSWSThread = new MediaWorkerThread(X264VideoEncoder.class.getSimpleName(), mWorkerThreadCallbacks, new Runnable() {
                @Override
                public void run() {
                    X264VideoEncoder.this._colorConvertMain();
                }
            });
            synchronized (mSWSThread){
                mSWSThread.start();
                try {
                    mSWSThread.wait();
                } catch (InterruptedException e) {
                    MLogger.log(TAG, "mSWSThread.start()", e.getStackTrace());
                }
            }
        }
        // Frames are converted asynchronously, so 0 is returned whether or not the frame has been
        // converted yet.
        return 0;
    }

}
