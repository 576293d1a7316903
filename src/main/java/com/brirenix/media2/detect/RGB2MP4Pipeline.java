/*
 * Generates RGB frames, encodes them as YUV420 semi-planar AVC and writes the encoded units to an
 * MP4 file through BabyMpeg4Muxer. run() uses the same Looper and Handler pattern as the decode
 * pipeline: setup starts the RGBFrameGenerator, whose output-format callback builds, configures
 * and starts the encoder. Each generated frame is timestamped and fed to the encoder; once frames
 * span one second, an end-of-stream request goes to the generator. Encoded units go to the muxer,
 * and the last one posts stop. onStop releases generator and encoder and finishes the file, using
 * the counters and timestamps written by the listeners to compute a frame rate.
 */
package com.brirenix.media2.detect;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brirenix.MyApplication;
import com.brirenix.bean.ServerConfig;
import com.brirenix.media2.CodecConstants;
import com.brirenix.media2.dec.Decoder;
import com.brirenix.media2.dec.RGBFrameGenerator;
import com.brirenix.media2.enc.Encoder;
import com.brirenix.media2.enc.RgbVideoEncoder;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.mux.BabyMpeg4Muxer;
import com.brirenix.media2.policy.VideoEncodeFormatPolicy;
import com.brirenix.media2.util.MediaWorkerThread;

/**
 * Defines a pipeline to convert a input RGB image (Bitmap) to a MP4 video file
 *
 * input RGB Bitmap -> video encoder -> MP4 file.
 */
public class RGB2MP4Pipeline {
    private static final String TAG = "RGB2MP4Pipeline";

    static final int WHAT_EXIT = -1;
    static final int WHAT_SETUP = 1;
    static final int WHAT_UPDATE_RESULT = 2;
    static final int WHAT_TRIGGER_EOS = 3;
    private String mDstMP4FilePath;

    private Handler mHandler;
    /**
     * Overwritten by WHAT_UPDATE_RESULT messages; onStop sets -1 only when muxing fails and no
     * earlier error was stored.
     */
    private int mPipelineResultCode = 0; // assume success by default
    RGBFrameGenerator mRGBFrameGenerator;
    /**
     * Taken from the generator on the first generated frame.
     */
    Bitmap mRawRGBBitmap;
    /**
     * NV12 selects the NV12 flag when the encoder color info is set up; any other value selects
     * the alternative.
     */
    private CodecConstants.YUV420SPColorScheme mUVScheme;
    private int mRGBFrameWidth;
    private int mRGBFrameHeight;

    /**
     * -1 means no frame yet; first and latest presentation times give both the one-second stop
     * test and the frame-rate span.
     */
    long mFirstFrameTimeUs = -1;
    long mLatestFrameTimeUs = -1;
    /**
     * Created in the constructor, so it exists before run() and is finished in onStop.
     */
    BabyMpeg4Muxer mMp4Muxer;
    RgbVideoEncoder mVideoEncoder;
    long mVideoDecodedFrameNum = 0;
    long mVideoEncodedFrameNum = 0;

    MediaWorkerThread.Callbacks codecWorkerThreadCallbacks = new MediaWorkerThread.Callbacks() {
        @Override
        public void onError(int errCode) {
            // -3: illegal state
            if (errCode == -3) {
                MLogger.log(TAG, "codecWorkerThreadCallbacks.onError : ERROR_ILLEGAL_STATE", new Exception("here").fillInStackTrace());
                postMessage2UpdateResult(-3);
                postMessage2Stop(); // no more data to handle, directly stop
            }
        }
    };

    Decoder.Listener rgbFrameGeneratorListener = new Decoder.Listener() {
        @Override
        public void onOutputMediaFormatChanged(MediaFormat format) {
            MLogger.log(TAG, "rgbFrameGeneratorListener.onOutputMediaFormatChanged() : .format=" + format);

            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            // The encoder is configured with the dimensions given to the constructor.
            mVideoEncoder = new RgbVideoEncoder(videoEncoderListener, codecWorkerThreadCallbacks);

            try {
                // Only YUV420 semi-planar is offered to the policy; a null or non-semi-planar
                // answer throws here and is caught below as result -3 plus stop.
                int[] supportColors = {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar};
                VideoEncodeFormatPolicy.VideoEncoderInputColorInfo colorInfo = VideoEncodeFormatPolicy.instance().decideEncoderColorFormat(supportColors);
                if (colorInfo == null || !colorInfo.isYUV420SP()) {
                    throw new RuntimeException("MediaCodec/enc not support YUV420SP input color!");
                }
                colorInfo.setNV12OrNV21ForYUV420SP(mUVScheme == CodecConstants.YUV420SPColorScheme.COLOR_SCHEME_NV12);

                // Bitrate is the configured byte rate times 8, e.g. 250,000 bytes/s gives
                // 2,000,000 bits/s.
                mVideoEncoder.configure(mRGBFrameWidth, mRGBFrameHeight, ServerConfig.getVideo_byterate() * 8, 30, colorInfo);
                mVideoEncoder.start();
            } catch (Exception e) {
                MLogger.log(TAG, "rgbFrameGeneratorListener.onOutputMediaFormatChanged() : exception e=" + e.getMessage(), e.getStackTrace());
                postMessage2UpdateResult(-3);
                postMessage2Stop();
            }
        }

        @Override
        public void onFrameDecoded(Decoder.DecodedFrame decFrame) {
            try {
                // Fetched lazily because the generator produces its bitmap only once frames flow.
                if (mRawRGBBitmap == null) {
                    mRawRGBBitmap = mRGBFrameGenerator.getRawRGBBitmap();
                }

                if (mFirstFrameTimeUs == -1) {
                    mFirstFrameTimeUs = decFrame.bufferInfo.presentationTimeUs;
                }
                mLatestFrameTimeUs = decFrame.bufferInfo.presentationTimeUs;

                // stop once one second of frames has been generated
                if (mLatestFrameTimeUs - mFirstFrameTimeUs >= 1000000) {
                    // E.g. first frame at 0 us, a frame at 1,000,000 us triggers it; every later
                    // frame posts it again.
                    postMessage2TriggerEOS();
                }

                // Counted before feeding, so a frame the encoder rejects is still counted.
                ++mVideoDecodedFrameNum;
                mVideoEncoder.feedDecodedFrame(decFrame);
            } catch (Encoder.InsufficientInputCapacityException e) {
                MLogger.log(TAG, "rgbFrameGeneratorListener.onFrameDecoded() : Exception happened!", e.fillInStackTrace());
                postMessage2UpdateResult(-2);
                postMessage2Stop(); // no more data to handle, directly stop
            }
        }

        @Override
        public void onError(int errCode) {
            if (errCode == -3) {
                MLogger.log(TAG, "rgbFrameGeneratorListener.onError : ERROR_ILLEGAL_STATE");
                postMessage2UpdateResult(-3);
                postMessage2Stop(); // no more data to handle, directly stop
            }
        }
    };

    Encoder.Listener videoEncoderListener = new Encoder.Listener() {
        @Override
        public void onOutputFormat(MediaFormat format) {
        }

        @Override
        public void onAUEncoded(Encoder.EncodedAU encodedAU) {
            // The last unit is not muxed; it is released and the stop request follows.
            if (encodedAU.isLastAU()) {
                MLogger.log(TAG, "videoEncoderListener.onAUEncoded(), It already reach EOS.");
                encodedAU.releaseAU(); // should call releaseAU()
                onTrackEndOfStream(); // no more data to feed
            } else {
                ++mVideoEncodedFrameNum;
                // The unit is released only after feedVideoAU returns.
                mMp4Muxer.feedVideoAU(encodedAU.data);

                encodedAU.releaseAU();
            }
        }

        @Override
        public void onError(int errCode) {
            if (errCode == -3) {
                MLogger.log(TAG, "videoEncoderListener.onError : ERROR_ILLEGAL_STATE");
                postMessage2UpdateResult(-3);
                postMessage2Stop(); // no more data to handle, directly stop
            }
        }
    };

    public RGB2MP4Pipeline(int width, int height, CodecConstants.YUV420SPColorScheme uvColorScheme, String dstMP4FilePath) {
        mUVScheme = uvColorScheme;
        mDstMP4FilePath = dstMP4FilePath;
        mRGBFrameWidth = width;
        mRGBFrameHeight = height;
        // The muxer writes to the destination path; the application file path is passed as its
        // second argument.
        mMp4Muxer = new BabyMpeg4Muxer(mDstMP4FilePath, MyApplication.getFilePath(), null);
    }

    synchronized void postMessage2UpdateResult(int newCode) {
        Message msg = mHandler.obtainMessage(WHAT_UPDATE_RESULT);
        msg.getData().putInt("rc", newCode);
        mHandler.sendMessage(msg);
    }

    synchronized void postMessage2Stop() {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(WHAT_EXIT);
            mHandler.sendMessage(msg);
        }
    }

    synchronized void postMessage2TriggerEOS() {
        // for debug
        MLogger.log(TAG, "postMessage2TriggerEOS() called. mHandler=" + mHandler);
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(WHAT_TRIGGER_EOS);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Stopping leads to onStop, which finishes the muxer.
     */
    void onTrackEndOfStream() {
        // complete the muxer
        postMessage2Stop();
    }

    /**
     * Runs on the looper thread from WHAT_SETUP; generator output comes back through
     * rgbFrameGeneratorListener.
     */
    private void onSetup() {
        mRGBFrameGenerator = new RGBFrameGenerator(null, null, rgbFrameGeneratorListener, codecWorkerThreadCallbacks, mRGBFrameWidth, mRGBFrameHeight);
        mRGBFrameGenerator.start();
    }

    /**
     * Generator and encoder are stopped and released before muxing is finished.
     */
    private void onStop() {
        MLogger.log(TAG, "transcoding ended : .mVideoDecodedFrameNum=" + mVideoDecodedFrameNum + ", mVideoEncodedFrameNum=" + mVideoEncodedFrameNum);
        if (mRGBFrameGenerator != null) {
            mRGBFrameGenerator.stop();
            mRGBFrameGenerator = null;
        }
        if (mVideoEncoder != null) {
            mVideoEncoder.stop();
            mVideoEncoder = null;
        }

        if (mMp4Muxer != null) {
            // Encoded frames divided by the span in seconds, e.g. 31 frames over 1,000,000 us
            // gives 31.0 and is capped to 30. The negated test also maps NaN, such as 0 frames
            // over a 0 span, and infinity to 30.
            float fps = (float) (1000000.0 * mVideoEncodedFrameNum / (mLatestFrameTimeUs - mFirstFrameTimeUs));
            if (!(fps <= 30.0f)) fps = 30.0f;

            // A failed finish reports -1 only if no earlier error code was stored.
            if (!mMp4Muxer.finishMuxing(fps, 0) && mPipelineResultCode == 0) mPipelineResultCode = -1;
        }
    }

    private void onTriggerEOS() {
        MLogger.log(TAG, "onTriggerEOS() called.");
        // Null once onStop has released the generator, and then nothing is signalled.
        if (mRGBFrameGenerator != null) {
            mRGBFrameGenerator.signalEndOfStream();
        }
    }

    /**
     * Handles the non-negative codes; others are dropped without effect.
     */
    void myDispatchMessage(Message msg) {
        if (msg.what == WHAT_SETUP) {
            onSetup();
        } else if (msg.what == WHAT_TRIGGER_EOS) {
            onTriggerEOS();
        } else if (msg.what == WHAT_UPDATE_RESULT) {
            mPipelineResultCode = msg.getData().getInt("rc");
        }
    }

    /**
     * Blocks the calling thread until an exit message quits the looper; the Handler is created
     * after Looper.prepare so it binds to this thread, and setup is the first message handled.
     */
    public void run() {
        MLogger.log(TAG, "run() entered.");
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                MLogger.log(TAG, "handleMessage() msg.what=" + msg.what);
                if (msg.what < 0) {
                    // when stop, we just quit the whole looper. Later msg will just be ignored.
                    Log.d(TAG, "quit looper since recv msg.what=" + msg.what);
                    onStop();
                    Looper.myLooper().quit();
                } else {
                    myDispatchMessage(msg);
                }
            }
        };

        Message msgSetup = mHandler.obtainMessage(WHAT_SETUP);
        mHandler.sendMessage(msgSetup);

        Looper.loop();
        MLogger.log(TAG, "run() ended.");
    }

    /**
     * Return the raw RGB bitmap that was fed into the encoder
     */
    public Bitmap getRawRGBBitmap() {
        // Null until the first generated frame has been handled.
        return mRawRGBBitmap;
    }

    /**
     * Get the result code for transcoding
     */
    public int getResultCode() {
        // 0, -1 for a failed mux finish, -2 for rejected input, or -3 for other errors.
        return mPipelineResultCode;
    }
}
