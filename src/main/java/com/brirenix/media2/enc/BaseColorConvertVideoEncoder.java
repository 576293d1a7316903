/*
 * Encodes decoded frames to H.264 with MediaCodec after converting each frame's colour and size
 * through the native swscale call. feedDecodedFrame only appends frames to a shared FIFO and
 * lazily starts a conversion thread, which takes frames one at a time, converts them into encoder
 * input buffers and queues them. A second thread, started by start(), drains encoded access units
 * and hands them to the listener, which gives each buffer back through releaseBuffer. The calls
 * must run in the order configure, start, feedDecodedFrame, then stop; the threads share the
 * pending list under its own monitor plus volatile flags for exit, end of stream and input
 * overflow.
 */
package com.brirenix.media2.enc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.brirenix.common.DeviceMediaCapsInfo;
import com.brirenix.media2.camera.CheckEncoderBuffer;
import com.brirenix.media2.dec.Decoder;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.util.MediaWorkerThread;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * base class of color feed convert interface of ffmpeg-swscale.
 */

public class BaseColorConvertVideoEncoder extends Encoder implements IMediaCodecOutputBufferManager {
    private static final String TAG = "BaseColorConvertVideoEncoder";

    private static final String sH264MimeType = "video/avc";

    // encoder i frame seperate interval
    private static final int IFRAME_INTERVAL = 1;

    /**
     * Created in configure, started in start and stopped and released in stop; both worker threads
     * call into it while it runs.
     */
    private MediaCodec mMediaCodec;
    /**
     * Fetched once in start(); doSWS indexes it with the value returned by dequeueInputBuffer.
     */
    private ByteBuffer[] mInBuffers;
    /**
     * Fetched in start() and replaced when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] mOutBuffers;
    private Thread mOutputThread;
    /**
     * Set by stop(), by the end-of-stream timeout, or after the last AU is delivered; the output
     * loop checks it on each pass.
     */
    private volatile boolean mRequestOutputExit;

    /**
     * Created by the first feedDecodedFrame call, not by start(), and joined in stop().
     */
    private Thread mSWSThread;
    private volatile boolean mRequestSWSThreadExit;

    /**
     * mWidth and mHeight describe the incoming frames, while mDestWidth and mDestHeight are what
     * the encoder is configured with; they differ when the buffer check rejects the source size.
     */
    private int mWidth;
    private int mHeight;
    private int mDestWidth;
    private int mDestHeight;
    /**
     * Used as the swscale source colour name; when it equals the destination name and the sizes
     * match, frames are copied instead of converted.
     */
    private String mInputFrameColorStr;
    private MediaFormat mEncodedFormat;
    /**
     * Written by the conversion thread and read by the output thread, which uses both fields to
     * stop waiting 500 ms after end of stream was queued.
     */
    private volatile boolean mEOSSubmittedFlag;
    private volatile long mEOSSubmittedTimeMs;
    private volatile boolean mInWrongState;

    /**
     * Scratch arrays allocated on the first frame and reused for every later frame.
     */
    private byte[] mTmpRGBFrame = null;
    private byte[] mTmpYUVFrame = null;
    private int mYPadding = 0;

    /**
     * FIFO of frames waiting for conversion, guarded by its own monitor; frames here stay held
     * until converted or released by stop().
     */
    private List<Decoder.DecodedFrame> mPendingDecodedFrames = new ArrayList<Decoder.DecodedFrame>();
    /**
     * Set by the conversion thread when a converted frame is larger than the encoder input buffer;
     * nothing shown clears it, so every later feedDecodedFrame throws.
     */
    private volatile boolean mInsufficientInputCapacity = false;

    public static final int YUV420SP_SUPPORT_NO = -1;
    public static final int YUV420SP_SUPPORT_UNKNWON = 0;
    public static final int YUV420SP_SUPPORT_YES = 1;

    /**
     * "yuv420sp layout" information of device
     * */
    public static final int YUV420SP_LAYOUT_NONE = 0;      // yuv420 planner layout
    public static final int YUV420SP_LAYOUT_NV12 = 1;      // yuv420sp/nv12
    public static final int YUV420SP_LAYOUT_NV21 = 2;      // yuv420sp/nv21

    /**
     * whether the MediaCodec encoder accepts yuv420sp frames produced by the swscale conversion.
     * */
    public static int sMediaCodecEncSupport420SP = YUV420SP_SUPPORT_UNKNWON;
    public static int sYUV420SPLayout = YUV420SP_LAYOUT_NONE;

    /**
     * -1 means not yet probed; otherwise it holds the MediaCodecInfo colour constant chosen for
     * the encoder input, and configure rejects values of 0 or less.
     */
    private static int sPreferedH264EncInputColor = -1;
    /**
     * constructor method.
     */
    public BaseColorConvertVideoEncoder(Listener listener, MediaWorkerThread.Callbacks workThreadCallbacks) {
        super(listener, workThreadCallbacks);
        // Only a construction that finds the value unset probes the codec list; later instances
        // reuse the static result.
        if (sPreferedH264EncInputColor == -1) {
            updateH264EncPreferedMediaCodecColor();
        }
    }

    /**
     * select a MediaCodec instance of encoder
     */
    private static MediaCodecInfo _selectEncoderCodec(String mimeType) {
        // Walks the codec list in index order and returns the first encoder that lists the MIME
        // type, compared case-insensitively; returns null when none matches.
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder())
                continue;

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Chooses the encoder input colour, preferring semi-planar over planar, and throws
     * RuntimeException when the encoder lists neither.
     */
    private static void updateH264EncPreferedMediaCodecColor() {
        MediaCodecInfo codecInfo = _selectEncoderCodec(sH264MimeType);
        MLogger.log(TAG, "updateH264EncPreferedMediaCodecColor() : MediaCodec/Encoder .name=" + codecInfo.getName());

        // retrieve MediaCodec/Encoder capabilitys
        MediaCodecInfo.CodecCapabilities codecCaps = codecInfo.getCapabilitiesForType(sH264MimeType);

        // dump some debugging information
        StringBuffer sbColors = new StringBuffer();
        sbColors.append(String.format("<%s-encoder>.capabilities.color.formats=[", sH264MimeType));
        for (int ii = 0; ii < codecCaps.colorFormats.length; ii++) {
            if (ii > 0) sbColors.append(",");
            sbColors.append("" + codecCaps.colorFormats[ii]);
        }   // for ii
        sbColors.append("]");

        MLogger.log(TAG, "updateH264EncPreferedMediaCodecColor() : " + sbColors.toString());

        // 0 marks no match yet; the outer loop stops at the first preference found, so semi-planar
        // wins whenever both appear, whatever their order in colorFormats.
        int selectedColor = 0;
        int[] preferColors = new int[] {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,      // "yuv420sp"  in NV12/NV21 format
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,          // "yuv420p"  in I420 format
        };

        // find first color-format what MediaCodec's encoder can support
        for (int iPrefer = 0; iPrefer < preferColors.length; iPrefer++) {
            int cur_prefer = preferColors[iPrefer];
            for (int ii = 0; ii < codecCaps.colorFormats.length; ii++) {
                if (codecCaps.colorFormats[ii] == cur_prefer) {
                    selectedColor = codecCaps.colorFormats[ii];
                    break;
                }
            }   // for ii
            if (selectedColor != 0) break;
        }   // for iPrefer

        if (selectedColor == 0) {
            MLogger.log(TAG, "decideEncoderColorFormat() : can not find suitable color for  preferColors=" + preferColors);
            throw new RuntimeException("decideEncoderColorFormat() : can not find suitable color.");
        }

        sPreferedH264EncInputColor = selectedColor;
        MLogger.log(TAG, "updateH264EncPreferedMediaCodecColor() : .sPreferedH264EncInputColor="+sPreferedH264EncInputColor);
    }

    /**
     * Scales the long side so the short side becomes uniformSize with the aspect ratio kept, then
     * rounds up to a multiple of 32. Example: short 720, long 1280, uniform 480 gives 1.7778 * 480
     * = 853, and 853 % 32 = 21, so the result is 853 + 11 = 864.
     */
    private int _getLongLineSize(int shortSide, int longSide, int uniformSize) {
        int longSize = (int) (((float) longSide / shortSide) * uniformSize);
        int remainder = longSize % 32;
        if (remainder > 0) {
            longSize += (32 - remainder);
        }
        return longSize;
    }

    /**
     * Keeps the source size when CheckEncoderBuffer accepts it; otherwise tries short sides 480,
     * 450, 360 and 324 in that order, and the first accepted size wins. Example: 1920x1080 with
     * 480 gives 864x480. Returns false and leaves the destination size unchanged when no candidate
     * passes.
     */
    public boolean getProperDestVideoSize() {

        boolean foundProperSize = true;

        if (!CheckEncoderBuffer.isEncoderBufferProper(mWidth, mHeight)) {
            int[] unifyLenSettings = {480, 450, 360, 324};
            for (int uniLen : unifyLenSettings) {
                int tmpWidth;
                int tmpHeight;
                // Frames that are square or portrait take the else branch, so their width becomes
                // the candidate length.
                if (mWidth > mHeight) {
                    tmpWidth = _getLongLineSize(mHeight, mWidth, uniLen);
                    tmpHeight = uniLen;
                } else {
                    tmpWidth = uniLen;
                    tmpHeight = _getLongLineSize(mWidth, mHeight, uniLen);
                }
                if (CheckEncoderBuffer.isEncoderBufferProper(tmpWidth, tmpHeight)) {
                    mDestWidth = tmpWidth;
                    mDestHeight = tmpHeight;
                    return true;
                }
            }
            foundProperSize = false;
        } else {
            mDestWidth = mWidth;
            mDestHeight = mHeight;
        }
        return foundProperSize;
    }

    /**
     * @param width frame width.
     * @param height frame height.
     * @param bitRate encoder bitRate.
     * @param frameRate encoder fream rate.
     * @return isOk.
     * @throws Exception if configure failed.
     */
    public boolean configure(int width, int height, int bitRate, int frameRate, String colorStr) throws Exception {
        // Must run after a successful colour probe and before start(); it derives the destination
        // size first, because the MediaFormat is built from it rather than from the source size.
        mWidth = width;
        mHeight = height;
        mInputFrameColorStr = colorStr;

        if (!getProperDestVideoSize()) {
            throw new Exception("No proper dest encoder width/height:buffer not enough");
        }

        mYPadding = (mDestWidth * mDestHeight + 2047) & ~2047;

        if (sPreferedH264EncInputColor <= 0) {
            throw new Exception("No valid sPreferedH264EncInputColor=" + sPreferedH264EncInputColor);
        }

        MediaFormat format = MediaFormat.createVideoFormat(sH264MimeType, mDestWidth, mDestHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, sPreferedH264EncInputColor);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        MLogger.log(TAG, "Configured format=" + format);

        mMediaCodec = MediaCodec.createEncoderByType(sH264MimeType);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        return true;
    }

    /**
     * Output loop: each pass dequeues one result and handles a timeout, a buffer change, a format
     * change, an error code, or an encoded buffer.
     */
    private void _threadMain() {
        MLogger.log(TAG, "worker thread _threadMain() entered");

        // signal out parent
        synchronized (mOutputThread) {
            // start() holds this monitor from thread start until wait() releases it, so this block
            // runs only after start() is waiting and the notify cannot be missed.
            mOutputThread.notify();
        }

        // Every AU built below refers to this same instance, so its fields always reflect the
        // latest dequeue.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (!mRequestOutputExit) {
            int encoderStatus;

            try {
                // The 50,000 microsecond (50 ms) timeout bounds how long the loop goes without
                // rechecking the exit flag.
                encoderStatus = mMediaCodec.dequeueOutputBuffer(bufferInfo, 50000);
            } catch (IllegalStateException e) {
                // -3: system error
                if (mListener != null)
                    mListener.onError(-3);

                MLogger.log(TAG, "mMediaCodec.dequeueOutputBuffer : exception e="+e.getMessage());
                // After a codec state error is reported as -3, the loop exits and no further
                // output is drained.
                break;
            }

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (mEOSSubmittedFlag) {
                    long now = System.currentTimeMillis();
                    // Example: end of stream queued at 1000 ms; a try-again at 1400 ms keeps
                    // waiting, and one at 1550 ms emits a synthetic EOS AU. That AU has no owner
                    // set, so calling releaseAU on it does nothing.
                    if ((now - mEOSSubmittedTimeMs) > 500) {
                        MLogger.log(TAG, "_threadMain() already ellapsed 500ms time after submitted EOS to input port, we trigger end-of-video-encoder.");
                        // 'flags|=BUFFER_FLAG_END_OF_ENCODER_STREAM'
                        Encoder.EncodedAU eos_au = new Encoder.EncodedAU();
                        eos_au.bufferInfo = new MediaCodec.BufferInfo();
                        eos_au.bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        if (mListener != null) {
                            mListener.onAUEncoded(eos_au);
                        }
                        mRequestOutputExit = true;
                    }
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                MLogger.log(TAG, "_threadMain() : case INFO_OUTPUT_BUFFERS_CHANGED");
                mOutBuffers = mMediaCodec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                MLogger.log(TAG, "_threadMain() : case INFO_OUTPUT_FORMAT_CHANGED");
                // The format is stored and passed to the listener before any encoded buffer that
                // follows.
                mEncodedFormat = mMediaCodec.getOutputFormat();
                MLogger.log(TAG, "encoder output format changed: " + mEncodedFormat);
                if (mListener != null)
                    mListener.onOutputFormat(mEncodedFormat);
            } else if (encoderStatus < 0) {
                // something happened.. LOG on it
                MLogger.log(TAG, "encoder encounter error encoderStatus=" + encoderStatus);
            } else {
                ByteBuffer outputBuf;
                // A non-negative status is an index into the output buffer array.
                outputBuf = mOutBuffers[encoderStatus];

                Encoder.EncodedAU encodedAu = new Encoder.EncodedAU();
                encodedAu.bufferInfo = bufferInfo;

                // Data is attached only when the payload is not empty. The owner is always set,
                // so releaseAU() returns the buffer to the codec.
                if (bufferInfo.size > 0) {
                    // Position and limit narrow the buffer to the payload, so a listener reads
                    // only the encoded bytes.
                    outputBuf.position(bufferInfo.offset);
                    outputBuf.limit(bufferInfo.offset + bufferInfo.size);
                    encodedAu.data = outputBuf;
                }
                // Owner and index let releaseAU call back into releaseBuffer, which returns the
                // buffer to the codec.
                encodedAu.set(this, encoderStatus);

                if (encodedAu.isLastAU()) {
                    MLogger.log(TAG, "video encoder reached last AU!");
                    // The loop still delivers this AU and then ends.
                    mRequestOutputExit = true;
                }

                // notify out listener to handle the AU
                if (mListener != null) {
                    // Buffer will be release by listener
                    mListener.onAUEncoded(encodedAu);
                } else {
                    // With no listener, the buffer goes straight back to the codec so it can be
                    // reused.
                    encodedAu.releaseAU();
                }
            }
        }

        MLogger.log(TAG, "worker thread _threadMain() ended.");
    }

    /**
     * some preparations before handle data.
     */
    @Override
    public void start() {
        // Requires configure() to have created the codec; it returns only after the output thread
        // has signalled that it is running.
        mMediaCodec.start();
        mInBuffers = mMediaCodec.getInputBuffers();
        mOutBuffers = mMediaCodec.getOutputBuffers();

        mOutputThread = new MediaWorkerThread(BaseColorConvertVideoEncoder.class.getSimpleName(), mWorkerThreadCallbacks, new Runnable() {
            @Override
            public void run() {
                _threadMain();
            }   // run
        });
        synchronized (mOutputThread) {
            mOutputThread.start();
            try {
                // Returns after _threadMain calls notify on this same thread object.
                mOutputThread.wait();
            } catch (InterruptedException e) {
                MLogger.log(TAG, "start()", e.fillInStackTrace());
            }
        }
    }

    /**
     * stop to handle data.
     */
    @Override
    public void stop() {
        // Shutdown order matters: the conversion thread stops first so no more input is queued,
        // then pending frames are released, then the output thread is joined, and only then is the
        // codec stopped and released.
        MLogger.log(TAG, "stop() entered");

        if (mSWSThread != null) {
            if (mSWSThread.isAlive()) {
                mRequestSWSThreadExit = true;
                try {
                    mSWSThread.join();
                } catch (InterruptedException e) {
                    MLogger.log(TAG, "stop()", e.fillInStackTrace());
                }
            }
            mSWSThread = null;
        }
        // Frames still queued never reach the encoder, so each one is released here.
        synchronized (mPendingDecodedFrames) {
            for (Decoder.DecodedFrame pending : mPendingDecodedFrames) {
                pending.releaseFrame();
            }
            mPendingDecodedFrames.clear();
        }

        if (mOutputThread != null) {
            if (mOutputThread.isAlive()) {
                mRequestOutputExit = true;
                try {
                    mOutputThread.join();
                } catch (InterruptedException e) {
                    MLogger.log(TAG, "stop()", e.fillInStackTrace());
                }
            }
            mOutputThread = null;
        }

        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }

        MLogger.log(TAG, "stop() ended");
    }

    /**
     * Returns false when no input buffer frees up within delayTimeMs, so the caller retries the
     * same frame. Returns true once the frame is consumed, whether as end of stream, an overflow
     * or a queued buffer, and also after a codec error, which sets the exit flag.
     */
    private boolean doSWS(Decoder.DecodedFrame frame, int delayTimeMs) {
        boolean processed = false;
        int inputBufIndex;

        try {
            // Milliseconds are converted to microseconds for the codec; for example, 20 becomes
            // 20000.
            inputBufIndex = mMediaCodec.dequeueInputBuffer(delayTimeMs * 1000);
            if (inputBufIndex < 0) {
                return processed;
            }
        } catch (IllegalStateException e) {
            // -3: system error
            if (mListener != null)
                mListener.onError(-3);

            MLogger.log(TAG, "doSWS() - mMediaCodec.dequeueInputBuffer : exception e="+e.getMessage());
            // The conversion loop ends after -3 has been reported instead of retrying the frame.
            mRequestSWSThreadExit = true;
            return processed;
        }

        ByteBuffer inputBuf = mInBuffers[inputBufIndex];
        MediaCodec.BufferInfo srcBufInfo = frame.bufferInfo;

        // An end-of-stream frame carries no pixels; an empty buffer is queued with the frame's
        // flags, and its timestamp is recorded for the output thread's timeout.
        if ((srcBufInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            MLogger.log(TAG, "doSWS() : Before push EOS to MediaCodec(Encoder)");
            // submit EOS to the encoder input
            mMediaCodec.queueInputBuffer(inputBufIndex,
                    0,
                    0,
                    srcBufInfo.presentationTimeUs,
                    srcBufInfo.flags);
            frame.releaseFrame();
            // remember when EOS was submitted so the output thread can time out waiting for the last AU
            mEOSSubmittedFlag = true;
            mEOSSubmittedTimeMs = System.currentTimeMillis();
            processed = true;
            return processed;
        }

        // Sized from the first frame's capacity; get(byte[]) fills the whole array, so each later
        // frame must have at least that many bytes remaining.
        if (mTmpRGBFrame == null) {
            mTmpRGBFrame = new byte[frame.data.capacity()];
        }

        // copy out via ByteBuffer.get(byte[]) rather than Buffer.array()
        frame.data.get(mTmpRGBFrame);
        // The decoded frame is released right after its bytes are copied, before the slower
        // conversion runs.
        frame.releaseFrame();

        if (mTmpYUVFrame == null) {
            mTmpYUVFrame = new byte[mWidth * mHeight * 2];
        }

        // The destination colour follows the probed encoder format; for semi-planar, the UV order
        // comes from DeviceMediaCapsInfo, and detection runs only while it still reports 0.
        String dstColorType = "";
        if (sPreferedH264EncInputColor == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            int uvOrder = DeviceMediaCapsInfo.getYUV420SPUVOrder();
            // 0: uv order not detected yet
            if (DeviceMediaCapsInfo.getYUV420SPUVOrder() == 0) {
                DeviceMediaCapsInfo.detectYUV420SPUVOrder();
                uvOrder = DeviceMediaCapsInfo.getYUV420SPUVOrder();
            }
            dstColorType = "yuv420sp/nv21";
            // 2: device expects nv12
            if (uvOrder == 2) {
                dstColorType = "yuv420sp/nv12";
            }
        } else if (sPreferedH264EncInputColor == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            dstColorType = "yuv420p";
        }

        // Converts from the source size to the destination size in one native call.
        _doColorConversion(mWidth, mHeight, mDestWidth, mDestHeight, mTmpRGBFrame, mInputFrameColorStr, mTmpYUVFrame, dstColorType);

        // get first-empty-input-buffer's index and fill in data
        int dataLength = mDestWidth * mDestHeight * 3/2;

        inputBuf.clear();
        // When one frame does not fit in the encoder buffer, the input buffer goes back empty, and
        // the flag makes the next feedDecodedFrame() throw. The frame still counts as processed.
        if (dataLength > inputBuf.capacity()) {
            // just check the problem, ensure the 'java.nio.BufferOverflowException' never happen
            mInsufficientInputCapacity = true;
            // The empty buffer is still queued so the dequeued index goes back to the codec.
            mMediaCodec.queueInputBuffer(inputBufIndex, 0, 0, srcBufInfo.presentationTimeUs, 0);
        } else {
            int copySize = 0;
            // check buffer index range warning
            if (inputBuf.capacity() > mTmpYUVFrame.length) {
                copySize = mTmpYUVFrame.length;
            } else {
                copySize = inputBuf.capacity();
            }
            inputBuf.put(mTmpYUVFrame, 0, copySize);

            // Submit buffer to encoder to encoding/
            // presentationTimeUs should be monotonic ;)
            try {
                // The length queued is dataLength, which the check above keeps within the buffer
                // capacity.
                mMediaCodec.queueInputBuffer(inputBufIndex, 0, dataLength, srcBufInfo.presentationTimeUs, srcBufInfo.flags);
            } catch (Exception e) {
                // A failure while queueing is reported as -3, and the frame still counts as
                // processed.
                mInWrongState = true;
                // -3: system error
                if (mListener != null)
                    mListener.onError(-3);
                MLogger.log(TAG, "feedDecodedFrame() exception", e.fillInStackTrace());
            }
        }

        processed = true;
        return processed;
    }

    /**
     * color convert method, will invoke the ndk ffmpeg interface.
     * @param origWidth the original video frame width.
     * @param origHeight the original video frame height.
     * @param srcBuf original frame buffer.
     * @param srcColorType description of input color.
     * @param dstBuf destination yuv buffer.
     * @param dstColorType destination color type.
     * @return ok/fail return result.
     */
    private boolean _doColorConversion(int origWidth, int origHeight,
                                      int destWidth, int destHeight,
                                      byte[] srcBuf, String srcColorType,
                                      byte[] dstBuf, String dstColorType) {
        // A plain copy, limited to the shorter array, replaces swscale only when both colour names
        // and both sizes match.
        if (srcColorType.equals(dstColorType)
                && origWidth == destWidth
                && origHeight == destHeight) {
            System.arraycopy(srcBuf, 0, dstBuf, 0,
                srcBuf.length <= dstBuf.length ? srcBuf.length : dstBuf.length);
        } else {
            com.brirenix.media.codec.FfmpegJni ffmpegJni = com.brirenix.media.codec.FfmpegJni.getInstance();
            ffmpegJni.swscale2(srcColorType, origWidth, origHeight, srcBuf, dstColorType, destWidth, destHeight, dstBuf);
        }
        return true;
    }

    private void _colorConvertMain() {
        MLogger.log(TAG, "_colorConvertMain() entered");

        Decoder.DecodedFrame curProcessFrame = null;
        // How long each doSWS call waits for a free encoder input buffer.
        int waitMsUntilInput = 20;      // unit:ms

        // signal out parent
        synchronized (mSWSThread) {
            // The same handshake as the output thread, which releases feedDecodedFrame once this
            // loop is running.
            mSWSThread.notify();
        }

        while (!mRequestSWSThreadExit) {
            // 1. take the next pending frame if the current one has been used.
            if (curProcessFrame == null) {
                synchronized (mPendingDecodedFrames) {
                    if (mPendingDecodedFrames.size() > 0) {
                        // Frames are taken from the head, so conversion keeps the order in which
                        // frames were fed.
                        curProcessFrame = mPendingDecodedFrames.get(0);
                        mPendingDecodedFrames.remove(0);
                    }
                }
            }

            // 2. check present frame
            if (curProcessFrame == null) {
                // nothing to process, sleep to reduce the waste.
                try {
                    // Sleeps 30 ms when the queue is empty; an interruption is ignored, and only
                    // the exit flag ends the loop.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                }
                continue;
            }

            // A frame that could not get an input buffer is kept and retried on the next pass.
            boolean frameProcessed = doSWS(curProcessFrame, waitMsUntilInput);
            if (frameProcessed) {
                curProcessFrame = null;
            }
        }
        // A frame still held when the loop exits is released here because no path remains to
        // return it.
        if (curProcessFrame != null) {
            curProcessFrame.releaseFrame();
        }

        MLogger.log(TAG, "_colorConvertMain() ended.");
    }

    /**
     * feed data to encoder.
     * @param frame decoded frame data.
     */
    @Override
    public int feedDecodedFrame(Decoder.DecodedFrame frame) throws InsufficientInputCapacityException {
        // The check comes before the frame is queued, so a rejected frame is never added to the
        // list.
        if (mInsufficientInputCapacity) {
            throw new InsufficientInputCapacityException("Overflow on RgbVideoEncoder input buffer");
        }

        synchronized (mPendingDecodedFrames) {
            mPendingDecodedFrames.add(frame);
        }

        // Only the first call creates the conversion thread, and it blocks until that thread is
        // running; the thread then keeps polling the list until stop().
        if (mSWSThread == null) {
            mSWSThread = new MediaWorkerThread(BaseColorConvertVideoEncoder.class.getSimpleName(), mWorkerThreadCallbacks, new Runnable() {
                @Override
                public void run() {
                    _colorConvertMain();
                }   // run
            });
            synchronized (mSWSThread) {
                mSWSThread.start();
                try {
                    mSWSThread.wait();
                } catch (InterruptedException e) {
                    MLogger.log(TAG, "mSWSThread.start()", e.fillInStackTrace());
                }
            }
        }

        // The result is always 0; frames are only queued here, and conversion happens later on the
        // worker thread.
        return 0;
    }

    @Override
    public void releaseBuffer(int outputBufIndex) {
        // Reached through EncodedAU.releaseAU; false tells the codec not to render the buffer.
        mMediaCodec.releaseOutputBuffer(outputBufIndex, false);
    }

}
