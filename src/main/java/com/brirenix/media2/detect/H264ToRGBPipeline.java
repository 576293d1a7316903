/*
 * Decodes the video track of an MP4 file and keeps the first decoded frame as an ARGB_8888 bitmap.
 * run() makes the calling thread a Looper thread, creates a Handler on it and queues a setup
 * message; setup creates and starts the demuxer. The demuxer listener creates the decoder when the
 * video format arrives and drives decoder input for each video access unit. The decoder listener
 * captures the first frame. Both listeners, and the worker-thread callbacks, report back only by
 * posting result and exit messages to the Handler. An exit message stops demuxer and decoder and
 * quits the looper, so the bitmap and result code are meant to be read after run() returns.
 */
package com.brirenix.media2.detect;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brirenix.media2.dec.Decoder;
import com.brirenix.media2.dec.RgbVideoDecoder;
import com.brirenix.media2.demux.Demuxer;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.util.MediaWorkerThread;

import java.nio.Buffer;

/**
 * Defines a pipeline to convert YUV H.264 file to RGB Bitmap
 *
 * input H.264 MP4 file -> MP4 demuxer -> AUs -> video decoder -> RGB Bitmap image.
 */
public class H264ToRGBPipeline {
    private static final String TAG = "H264ToRGBPipeline";

    /**
     * Message codes for the Handler built in run(); any negative what is handled as exit, not just
     * this value.
     */
    static final int WHAT_EXIT = -1;
    static final int WHAT_SETUP = 1;
    static final int WHAT_UPDATE_RESULT = 2;
    static final int WHAT_TRIGGER_EOS = 3;
    private String mMP4File;

    private Handler mHandler;
    private Demuxer mDemuxer;
    private RgbVideoDecoder mVideoDecoder;
    /**
     * Changed only by a WHAT_UPDATE_RESULT message; the listeners below post -3 on errors or
     * stalled input.
     */
    private int mPipelineResultCode = 0; // assume success by default
    private long mVideoDurationUs;
    private long mVideoDecodedFrameNum = 0;
    /**
     * Counts consecutive failed driveFeedInput calls; any successful call resets it to 0.
     */
    private int mVideoDecoderFeedInputFailTimes = 0;

    private int mWidth;
    private int mHeight;
    private Bitmap mResultBitmap;

    public H264ToRGBPipeline(String strMP4File) {
        mMP4File = strMP4File;
    }

    /**
     * Shared by demuxer and decoder; only code -3 is acted on and all other codes are ignored. The
     * result update is queued before the exit message on the same Handler, so it is handled first
     * and the code is in place when the looper quits.
     */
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

    Demuxer.Listener demuxerListener = new Demuxer.Listener() {
        @Override
        public void onVideoFormat(MediaFormat format) {
            MLogger.log(TAG, "demuxerListener.onVideoFormat() : .format=" + format);
            // Kept only for the elapsed-time log at the end of run().
            mVideoDurationUs = format.getLong(MediaFormat.KEY_DURATION);
            MLogger.log(TAG, "transcoding video duration: " + (mVideoDurationUs / 1000) + " ms");
            mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

            // force a zero rotation before handing the format to the decoder
            String kRotationDegree = "rotation-degrees";
            if (format.containsKey(kRotationDegree)) {
                MLogger.log(TAG, "demuxerListener.onVideoFormat() : found '" + kRotationDegree
                        + "' in format, we enforce it to be 0");

                format.setInteger(kRotationDegree, 0);
            }

            // The decoder needs the track format, so it exists only after this callback; it is
            // handed the demuxer to draw access units from.
            mVideoDecoder = new RgbVideoDecoder(mDemuxer, format, videoDecoderListener, null,
                    codecWorkerThreadCallbacks, null);

            // configure with the smaller of the two video dimensions
            mVideoDecoder.configure(mWidth < mHeight ? mWidth : mHeight);

            // Started only after configure, which receives the smaller frame dimension, e.g. 360
            // for a 640x360 track.
            mVideoDecoder.start();
        }

        @Override
        public void onAudioFormat(MediaFormat format) {
            MLogger.log(TAG, "demuxerListener.onAudioFormat() : .format=" + format);
            // audio is not processed
        }

        @Override
        public void onAccessUnitAvailable(boolean isVideo, long auPtsUs) {
            if (isVideo) {
                // One feed attempt per video access unit; mVideoDecoder is set in onVideoFormat,
                // so format delivery has to come before access units.
                boolean rc = mVideoDecoder.driveFeedInput();
                if (!rc) {
                    ++mVideoDecoderFeedInputFailTimes;
                } else {
                    mVideoDecoderFeedInputFailTimes = 0;
                }
                // Up to 60 failures in a row are tolerated; the 61st posts result -3 and stop, and
                // each further failure posts them again.
                if (mVideoDecoderFeedInputFailTimes > 60) {
                    MLogger.log(TAG, "post to stop pipeline for mVideoDecoderFeedInputFailTimes=" + mVideoDecoderFeedInputFailTimes);
                    postMessage2UpdateResult(-3);
                    postMessage2Stop();
                }
            } else {
                // should not happen here
                MLogger.log(TAG, "demuxerListener.onAccessUnitAvailable() audio AU, should not see it here!");
            }
        }
    };

    Decoder.Listener videoDecoderListener = new Decoder.Listener() {
        // Size of the decoded output, taken from the decoder's output format; it stays 0 until
        // that callback runs and is used to size the result bitmap.
        private int mDecodedWidth = 0;
        private int mDecodedHeight = 0;

        @Override
        public void onOutputMediaFormatChanged(MediaFormat format) {
            MLogger.log(TAG, "videoDecoderListener.onOutputMediaFormatChanged() : .format=" + format);

            mDecodedWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            mDecodedHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        @Override
        public void onFrameDecoded(Decoder.DecodedFrame decFrame) {
            // Counts every frame, including one flagged end of stream.
            ++mVideoDecodedFrameNum;

            // An end-of-stream frame still goes through the capture and release below; the stop is
            // only queued, so it takes effect later on the looper thread.
            boolean endOfStream = decFrame.isEOS();
            if (endOfStream) {
                // reach the last frame
                postMessage2Stop();
            }

            // only the first decoded frame is kept as the result bitmap
            if (mVideoDecodedFrameNum == 1) {
                // The decoder buffer is copied as raw ARGB_8888 pixels, so it must hold
                // width*height*4 bytes from its start, e.g. 640x360 needs 921,600 bytes;
                // copyPixelsFromBuffer reads from the buffer's current position, hence the rewind.
                mResultBitmap = Bitmap.createBitmap(mDecodedWidth, mDecodedHeight, Bitmap.Config.ARGB_8888);
                ((Buffer) decFrame.data).rewind();
                mResultBitmap.copyPixelsFromBuffer(decFrame.data);
            }

            // The bitmap holds its own copy of the pixels, so the frame can be released even when
            // it was the one captured.
            decFrame.releaseFrame(); // immediate release this frame since we no longer reference it
        }

        @Override
        public void onError(int errCode) {
            if (errCode == -3) {
                MLogger.log(TAG, "videoDecoderListener.onError : ERROR_ILLEGAL_STATE");
                postMessage2UpdateResult(-3);
                postMessage2Stop(); // no more data to handle, directly stop
            }
        }
    };

    /**
     * Called from listener threads; the code travels in the message bundle under "rc" and is
     * stored by myDispatchMessage on the looper thread.
     */
    synchronized void postMessage2UpdateResult(int newCode) {
        Message msg = mHandler.obtainMessage(WHAT_UPDATE_RESULT);
        msg.getData().putInt("rc", newCode);
        mHandler.sendMessage(msg);
    }

    /**
     * Before run() creates the Handler a stop request is dropped.
     */
    synchronized void postMessage2Stop() {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(WHAT_EXIT);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * In this class the resulting onTriggerEOS only writes a log line.
     */
    synchronized void postMessage2TriggerEOS() {
        // for debug
        MLogger.log(TAG, "postMessage2TriggerEOS() called. mHandler=" + mHandler);
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(WHAT_TRIGGER_EOS);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the looper thread from WHAT_SETUP; once started, the demuxer calls demuxerListener
     * with the format and then with access units.
     */
    void onSetup() {
        mDemuxer = new Demuxer(demuxerListener, codecWorkerThreadCallbacks);
        int numTracks = mDemuxer.probe(mMP4File, true, false); // parse video track only
        MLogger.log(TAG, "onSetup : .numTracks=" + numTracks);
        mDemuxer.start();
    }

    /**
     * Runs on the looper thread right before it quits; demuxer is stopped before decoder, and
     * nulling the fields makes a second call do nothing.
     */
    void onStop() {
        MLogger.log(TAG, "onStop() entered : .mVideoDecodedFrameNum=" + mVideoDecodedFrameNum);
        if (mDemuxer != null) {
            mDemuxer.stop();
            mDemuxer = null;
        }
        if (mVideoDecoder != null) {
            mVideoDecoder.stop();
            mVideoDecoder = null;
        }
    }

    private void onTriggerEOS() {
        MLogger.log(TAG, "onTriggerEOS() called.");
    }

    /**
     * Handles the non-negative codes; a code not listed here is dropped without effect.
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
     * Blocks the calling thread until an exit message arrives. A Looper is prepared only if the
     * thread has none, and the Handler has to be created after that because its no-argument
     * constructor binds to the current thread's Looper. Setup is queued before loop() so it is the
     * first message handled.
     */
    public void run() {
        MLogger.log(TAG, "run() entered.");
        long startTimeNs = System.nanoTime();

        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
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

        // Returns only after the exit branch in handleMessage calls quit().
        Looper.loop();
        MLogger.log(TAG, "run() ended.");
        long endTimeNs = System.nanoTime();

        // Nanoseconds divided by 1,000,000 give milliseconds, e.g. 1,500,000,000 ns logs as
        // 1500ms.
        MLogger.log(TAG, "Extracting RGB used time " + (endTimeNs - startTimeNs) / 1000000 + "ms, videoDurationMs=" + (mVideoDurationUs / 1000));
    }

    /**
     * Return the RGB bitmap of the first decoded frame of input MP4 file
     */
    public Bitmap getTranscodedRGBBitmap() {
        // Null until the first frame has been decoded.
        return mResultBitmap;
    }

    /**
     * Get the result code for transcoding
     */
    public int getResultCode() {
        // 0 unless an error or feed stall posted -3.
        return mPipelineResultCode;
    }
}
