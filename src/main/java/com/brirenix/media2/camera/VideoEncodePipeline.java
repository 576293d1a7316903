package com.brirenix.media2.camera;

import android.media.MediaFormat;
import android.util.Log;

import com.brirenix.MyApplication;
import com.brirenix.media2.dec.AudioRecordPcmGenerator;
import com.brirenix.media2.dec.CameraPreviewFakeDecoder;
import com.brirenix.media2.dec.Decoder;
import com.brirenix.media2.enc.AudioEncoder;
import com.brirenix.media2.enc.BaseColorConvertVideoEncoder;
import com.brirenix.media2.enc.Encoder;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.mux.BabyMpeg4Muxer;
import com.brirenix.media2.util.MediaWorkerThread;
import com.brirenix.util.FileUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  视频录制+编码+复用
 *    VideoCamera --> feed YUV frame --> Decoder（YUV doesn't need decode, the "Decoder" is actually a frame feeder) --> encode to h264 --> encoding --> muxing --> mp4 file
 *        --> audioRecord --> audioGenerator --> encode to aac --> encoding --> muxing --> mp4 file
 *
 */
public class VideoEncodePipeline extends MessageDriven {

    private static final String TAG = "VideoEncodePipeline";

    /**
     * Starts false, so no audio is encoded until resumeRecording is called.
     */
    private AtomicBoolean mInRecording = new AtomicBoolean(false);

    // whether "VIDEO" config finished
    private boolean mVideoConfigured;

    // video part
    private CameraPreviewFakeDecoder mVideoDecoder; // 视频帧捕获器
    private BaseColorConvertVideoEncoder mVideoEncoder; // 视频编码器

    /**
     * Volatile so that writes are visible to the threads reading them: putFrame reads
     * mEOSTriggered, and stop() and quit() poll mEOSEncoded.
     */
    private volatile boolean mEOSTriggered;
    private volatile boolean mEOSEncoded;

    // audio part
    private AudioRecordPcmGenerator mAudioDecoder; // 音频帧捕获器
    private AudioEncoder mAudioEncoder; // 音频编码器
    private long mAudioDecodedFrameNum;

    private long mAudioEncodedFrameNum;

    BabyMpeg4Muxer mMp4Muxer; // 混流器

    long startTimeMs = -1;
    long numFrames = 0;

    MediaWorkerThread.Callbacks codecWorkerThreadCallbacks = new MediaWorkerThread.Callbacks() {

        @Override
        public void onError(int errCode) {
            // error handling
        }
    };

    private volatile boolean mSeenFirstVideoFrameDecoded = false;
    private float mVideoEncodedFPS = 0f;
    private long mPausedDuration = 0;
    private long mLastTimeTick = 0;
    private String mDestFilePath; // 视频文件路径
    private int mRotateDegree = 90; // 视频旋转角度

    // Decoder Listener
    private Decoder.Listener videoDecoderListener = new Decoder.Listener() {
        long numDecodedFrames = 0;

        @Override
        public void onOutputMediaFormatChanged(MediaFormat format) {
            MLogger.log(TAG, "videoDecoderListener.onOutputMediaFormatChanged() : .format="
                            + format);

            // get width/height from MediaFormat
            int w = format.getInteger(MediaFormat.KEY_WIDTH);
            int h = format.getInteger(MediaFormat.KEY_HEIGHT);
            // TODO: bitrate per resolution (according to mode)
            try {
            	// 初始化视频编码器的设置
                mVideoEncoder = new BaseColorConvertVideoEncoder(videoEncoderListener,
                        codecWorkerThreadCallbacks);
                // .inputDataColorFmt="yuv420sp"/"nv21". 1638400/30 // FIXME: inputDataColorFmt
                mVideoEncoder.configure(w, h, 1638400, 30,
                        "yuv420sp/nv21");
                // The video encoder is created only when the frame source reports its format,
                // using the width and height from that format. Until then mVideoEncoder is null.
                mVideoEncoder.start();
            } catch (Exception e) {
                MLogger.log(TAG,
                        "videoDecoderListener.onOutputMediaFormatChanged() : encoder setup failed", e);
                mVideoEncoder = null;
            }
        }

        @Override
        public void onFrameDecoded(Decoder.DecodedFrame frame) {
            if (!mSeenFirstVideoFrameDecoded) {
                mSeenFirstVideoFrameDecoded = true;
            }

            if (numDecodedFrames == 0) {
                // FIXME: probe第一帧解码完成的时间
                MLogger.log(TAG, "AV-Sync : first video frame time(ms) : "
                        + System.currentTimeMillis());
            }

            numDecodedFrames++;

            try {
            	// 视频编码并混流
                if (mVideoEncoder != null) {
                    mVideoEncoder.feedDecodedFrame(frame);
                }
            } catch (Encoder.InsufficientInputCapacityException e) {
                // FIXME：exception handling
                MLogger.log(TAG,
                        "videoDecoderListener.onFrameDecoded() : Exception happened!", e.fillInStackTrace());
            }

        }

        @Override
        public void onError(int errCode) {
            MLogger.log(TAG, "videoDecoderListener.onError() : .errCode=" + errCode);
        }// onError()

    };// videoDecoderListener()

    // Decoder Listener
    Decoder.Listener audioDecoderListener = new Decoder.Listener() {

        @Override
        public void onOutputMediaFormatChanged(MediaFormat format) {
            MLogger.log(TAG, "AV-Sync : audioDecoderListener.onOutputMediaFormatChanged() : .format="
                    + format);

            // A new audio encoder is built each time the capture format is reported, taking its
            // sample rate and channel count from that format.
            mAudioEncoder = new AudioEncoder(audioEncoderListener, codecWorkerThreadCallbacks);

            mAudioEncoder.configure(format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));

            mAudioEncoder.start();
        }

        @Override
        public void onFrameDecoded(Decoder.DecodedFrame frame) {
            // Audio is fed only while recording, and audio frames that arrive while paused are
            // dropped here. Video frames are gated on the same flag in putFrame.
            if (mInRecording.get()) {
                if (mAudioDecodedFrameNum == 0) {
                    // FIXME: probe第一帧解码完成的时间1
                    MLogger.log(TAG, "AV-Sync : first audio frame time(ms) : "
                            + System.currentTimeMillis());
                }
                try {
                    // Counted before the null check, so frames that arrive before the encoder
                    // exists, or that fail to feed, are still counted.
                    mAudioDecodedFrameNum++;

                    if (mAudioEncoder != null) {
                        mAudioEncoder.feedDecodedFrame(frame);
                    }
                } catch (Encoder.InsufficientInputCapacityException e) {
                    // FIXME：exception handling
                    MLogger.log(TAG, "audioDecoderListener.onFrameDecoded()",
                            e.fillInStackTrace());
                }
            }
        }

        public void onError(int errCode) {
            // -3: ERROR_ILLEGAL_STATE
            if (errCode == -3) {
                MLogger.log(TAG, "audioDecoderListener.onError : ERROR_ILLEGAL_STATE");
            }
        }
    };

    // encoder listener
    private Encoder.Listener videoEncoderListener = new Encoder.Listener() {

        // These shadow the outer startTimeMs and numFrames, and the FPS figure uses only these
        // two.
        long startTimeMs = -1;
        long numFrames = 0; // frames encoded, not including SPS/PPS

        @Override
        public void onOutputFormat(MediaFormat format) {
            // not interested, may remove
        }

        @Override
        public void onAUEncoded(Encoder.EncodedAU au) {
            if (au.isLastAU()) {
                // FIXME: nothing? 视频结束帧的提取保存操作
                mEOSEncoded = true;
                au.releaseAU();
            } else {
                if (mMp4Muxer != null) {
                    mMp4Muxer.feedVideoAU(au.data); // store in local 混流
                }

                au.releaseAU();

                long t = System.currentTimeMillis();
                // The first encoded AU only marks the start time, so numFrames counts the AUs
                // after it, not all AUs.
                if (startTimeMs == -1) {
                    startTimeMs = t; // 首帧编码时间
                } else {
                    numFrames++;

                    try {
                        // This is float division: 59 frames after the first, over 2000 ms of
                        // unpaused time, gives 59000 / 2000 = 29.5.
                        mVideoEncodedFPS = 1000f * numFrames / (t - startTimeMs - mPausedDuration);
                    } catch (Exception e) {
                        MLogger.log(TAG, "exception e=" + e.getMessage() + ". .numFrames=" + numFrames + ", .t="
                                + t + ", .startTimeMs=" + startTimeMs);
                    }
                }
            }

        }

        @Override
        public void onError(int errCode) {
            // FIXME: for all listeners: error code features?
            // do nothing
        }

    };

    // encoder listener
    Encoder.Listener audioEncoderListener = new Encoder.Listener() {

        @Override
        public void onOutputFormat(MediaFormat format) {
            // encoder has got all it needs to generate codec data for AAC

            // e.g.1: the following is for mp4
            int aacProfile = format.getInteger(MediaFormat.KEY_AAC_PROFILE);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Hands the AAC profile, sample rate and channel count reported by the encoder to the
            // muxer.
            mMp4Muxer.setAudioFormat(aacProfile, sampleRate, channels);
        }

        @Override
        public void onAUEncoded(Encoder.EncodedAU au) {
            if (au.isLastAU()) {
                MLogger.log(TAG, "audioEncoderListener.onAUEncoded(), It already reach EOS.");
                au.releaseAU();
            } else {
                mAudioEncodedFrameNum++;

                mMp4Muxer.feedAudioAU(au.data); // Code: 存储音频 AU

                au.releaseAU();
            }
        }

        public void onError(int errCode) {
            // -3: ERROR_ILLEGAL_STATE
            if (errCode == -3) {
                MLogger.log(TAG, "audioEncoderListener.onError : ERROR_ILLEGAL_STATE");
            }
        }
    };

    public VideoEncodePipeline() {
        if (mMp4Muxer == null) {
        	// 根据公共文件获取路径, 并获得Muxer 对象
            mDestFilePath = FileUtil.getOutputMediaFile(FileUtil.MEDIA_TYPE_VIDEO).getAbsolutePath();
            // The destination path is fixed once per pipeline at construction, and getDestFilePath
            // returns it.
            mMp4Muxer = new BabyMpeg4Muxer(mDestFilePath,MyApplication.getFilePath(),null);
        }
    }

    // from camera
    public void putFrame(byte[] previewFrame /* in nv21 format */) {
        if (!mEOSTriggered && mInRecording.get()) {
            mVideoDecoder.putFrame(previewFrame);
        }
    }

    // notifies the configuration from camera openeration
    public boolean configureVideo(int w, int h, String frameColorFormat) {
        // reuse it to avoid too much overhead
        if (mVideoDecoder == null) {
        	// 开启视频帧提取器Decoder & 设置分辨率
            mVideoDecoder = new CameraPreviewFakeDecoder(videoDecoderListener);
            // FIXME: set correct parameters
            mVideoDecoder.configure(w, h, 0);
            Log.d("rec_debug", "mVideoDecoder configue w*h:"+w+"*"+h);

            // no need for real decoder start
        }

        // Set even when the existing frame source is reused, and in that case the width and height
        // from its first configuration are kept.
        mVideoConfigured = true;

        return true;
    }
    
    public boolean checkVideoConfigured() {
        return mVideoConfigured;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // media data stream flow start processing
        // TODO: enclosed in audio open

        // 开启Audio 模块 为录制做准备
        if (mAudioDecoder == null) {
            // Created once and reused on later starts. Capture begins here, but frames are dropped
            // until resumeRecording sets mInRecording.
            mAudioDecoder = new AudioRecordPcmGenerator(
                    // TODO: get from caller
                    null, null, audioDecoderListener,
                    codecWorkerThreadCallbacks);
        }

        if (mAudioDecoder != null) {
            mAudioDecoder.start();
        }
    }
    
    public void resumeRecording() {
    	mInRecording.set(true);
    	// duration = end - begin - pause
    	if(mLastTimeTick > 0) {
    		// Pause time adds up across pause/resume pairs: pausing at 10000 ms and resuming at
    		// 13000 ms adds 3000. The first resume adds nothing because mLastTimeTick is still 0.
    		mPausedDuration += System.currentTimeMillis() - mLastTimeTick;
    	}
    }
    
    public void pauseRecording() {
    	mInRecording.set(false);
    	mLastTimeTick = System.currentTimeMillis();
    }

    @Override
    public void stop() {
        MLogger.log(TAG, "stop() entered");
        // trigger EOS, especially for video encoding
        if (mVideoDecoder != null) {
            // Set before triggerEOS so that putFrame stops handing preview frames to the frame
            // source from this point on.
            mEOSTriggered = true;

            mVideoDecoder.triggerEOS();

            // wait until EO(SVideo)Encoded, otherwise theoretically there will be one frame missing
            int waitedTimeMs = 0;
            // Polls every 200 ms, at most five times, for the video encoder listener to set
            // mEOSEncoded. After about 1000 ms shutdown goes on whether or not the last AU has
            // arrived.
            while (!mEOSEncoded && waitedTimeMs < 1000) {
                try {
                    Thread.sleep(200);
                    waitedTimeMs += 200;
                } catch (InterruptedException e) {

                }
            }

        }

        // Shutdown follows the same order as the data: producers first, then encoders, then the
        // muxer.
        MLogger.log(TAG, "stop() : before  mVideoDecoder.stop()");
        if (mVideoDecoder != null) {
        	// 视频数据捕获器关闭
            mVideoDecoder.stop();
            mVideoDecoder = null;
        }
        
        MLogger.log(TAG, "stop() : before  mAudioDecoder.stop()");
        if (mAudioDecoder != null) {
        	// 音频数据捕获器关闭
            mAudioDecoder.stop();
            mAudioDecoder = null;
        }

        MLogger.log(TAG, "stop() : before  mVideoEncoder.stop()");
        if (mVideoEncoder != null) {
        	// 视频编码器关闭
            mVideoEncoder.stop();
            mVideoEncoder = null;
        }
        
        MLogger.log(TAG, "stop() : before  mAudioEncoder.stop()");
        if (mAudioEncoder != null) {
        	// 音频编码器关闭
            mAudioEncoder.stop();
            mAudioEncoder = null;
        }

        // TODO: stop the other part of whole processing pipeline one by one

        MLogger.log(TAG, "stop() : before  mMp4Muxer.finishMuxing(), .mMp4Muxer=" + mMp4Muxer);
        // The measured FPS and the rotation reach the muxer only here, so setRotateDegree has to
        // be called before stop() to take effect.
        if (mMp4Muxer != null) {
        	// 混流器关闭
        	mMp4Muxer.finishMuxing(mVideoEncodedFPS, mRotateDegree);
        	Log.d("rec_debug", "mVideoEncodedFPS:"+mVideoEncodedFPS+", mRotateDegree:"+mRotateDegree);
            mMp4Muxer = null;
        }

        super.stop();
    }


    public void quit() {
        MLogger.log(TAG, "quit() entered");

        // 1. trigger EOS, especially for video encoding
        if (mVideoDecoder != null) {
            mEOSTriggered = true;

            mVideoDecoder.triggerEOS();

            // wait until EO(SVideo)Encoded, otherwise theoretically there will be one frame missing
            int waitedTimeMs = 0;
            while (!mEOSEncoded && waitedTimeMs < 1000) {
                try {
                    Thread.sleep(200);
                    waitedTimeMs += 200;
                } catch (InterruptedException e) {

                }
            }
        }


        // 2.1 stop producers
        MLogger.log(TAG, "quit() : before  mVideoDecoder.stop()");
        if (mVideoDecoder != null) {
            mVideoDecoder.stop();
            mVideoDecoder = null;
        }

        MLogger.log(TAG, "quit() : before  mAudioDecoder.stop()");
        if (mAudioDecoder != null) {
            mAudioDecoder.stop();
            mAudioDecoder = null;
        }

        // 2.2 stop workers
        MLogger.log(TAG, "quit() : before  mVideoEncoder.stop()");
        if (mVideoEncoder != null) {
            mVideoEncoder.stop();
            mVideoEncoder = null;
        }

        MLogger.log(TAG, "quit() : before  mAudioEncoder.stop()");
        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
            mAudioEncoder = null;
        }

        // TODO: stop the other part of whole processing pipeline one by one

        // 3. finish
        MLogger.log(TAG, "quit() : before  mMp4Muxer.finishMuxing(), .mMp4Muxer=" + mMp4Muxer);
        // Unlike stop(), this path quits the muxer instead of finishing it, so the FPS and
        // rotation are never passed on.
        if (mMp4Muxer != null) {
            // quit the muxer without finishing the output file
            mMp4Muxer.quit();
        	Log.d("rec_debug", "mVideoEncodedFPS:"+mVideoEncodedFPS+", mRotateDegree:"+mRotateDegree);
            mMp4Muxer = null;
        }

        super.stop();
    }

	public String getDestFilePath() {
		return mDestFilePath;
	}

	public void setRotateDegree(int rotateDegree) {
		mRotateDegree = rotateDegree;
	}

}
