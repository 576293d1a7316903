/*
 * Captures microphone PCM with AudioRecord and presents it through the Decoder interface as
 * decoded raw-audio frames. start creates and starts the recorder, then starts a worker that
 * announces the raw format and loops, reading blocks into one shared array and handing each to the
 * listener with an elapsed-time timestamp. signalEndOfStream makes the worker send an
 * end-of-stream frame and exit. stop joins the worker before releasing the recorder. There is no
 * compressed input, so driveFeedInput does nothing.
 */
package com.brirenix.media2.dec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.brirenix.media2.demux.Demuxer;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.util.MediaWorkerThread;

import java.nio.ByteBuffer;

public class AudioRecordPcmGenerator extends Decoder {

    private static final String TAG = "AudioRecordPcmGenerator AV-Sync :";

    private AudioRecord         mAudioRecord;
    /**
     * Fixed capture parameters (44100 Hz, mono, 16-bit) that createAudioRecord and the announced
     * format both use; nothing here changes them.
     */
    private int                 mSampleRate = 44100; //available sample rate list can be queried.
    private int                 mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int                 mChannels = 1;
    private int                 mPCMBitScheme = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * State read right after construction; it decides whether recording starts and whether the
     * worker ever reads.
     */
    private int                 mAudioRecordState;
    /**
     * Sized to the recorder's minimum buffer size and reused for every read, so each frame's data
     * points into this same array.
     */
    private byte[]              mAudioData;
    private volatile boolean    mRequestExit;
    /**
     * Start handshake flag, read and written only while holding mSyncObjThreadStart.
     */
    private boolean             mThreadStartNotified;
    private Thread              mThread;
    /**
     * True only if the recorder initialized; otherwise the worker sleeps in 1 ms steps until exit
     * or end of stream.
     */
    private volatile boolean    mAudioRecordStarted;
    private Object              mSyncObjThreadStart = new Object();
    private volatile int        mFramesNum = 0;
    private volatile boolean    mEOSSignaled = false;
    /**
     * Base for timestamps, in microseconds of System.nanoTime.
     */
    private volatile long       mStartTimeUs;
    /**
     * Does nothing because frames wrap mAudioData directly and there is no buffer pool to return
     * to.
     */
    Decoder.DecodedFrame.ReleaseCallbackIf releaseCallbackIf =
            new DecodedFrame.ReleaseCallbackIf() {
                @Override
                public void onRelease(Object owner, int bufIndex) {

                }
            };


    public AudioRecordPcmGenerator(Demuxer demux, MediaFormat format, Listener listener,
                                   MediaWorkerThread.Callbacks workerCallbacks) {
        super(demux, format, listener, workerCallbacks);
        MLogger.log(TAG, " AudioRecordPcmGenerator() ctor");
    }

    @Override
    public boolean driveFeedInput() {
        // There is no demuxed input to feed, so this always reports false.
        return false;
    }

    public void signalEndOfStream() {
        // Takes effect at the worker's next loop check, which comes after any read that is in
        // progress.
        mEOSSignaled = true;
    }

    @Override
    public void stop() {
        MLogger.log(TAG, "stop() entered");
        if (mThread != null) {
            if (mThread.isAlive()) {
                // The worker sees this at its next iteration, so join can wait for one blocking
                // read to finish.
                mRequestExit = true;
                MLogger.log(TAG, "stop() before mThread.join()");
                try {
                    mThread.join();
                } catch (InterruptedException e) {
                    MLogger.log(TAG, "stop()", e.fillInStackTrace());
                }
                MLogger.log(TAG, "stop() after mThread.join()");
            }
            mThread = null;
        }
        //-----------------------------------
        destroyAudioRecord();
        MLogger.log(TAG, "stop() ended");
    }

    private void _threadMain() {
        MLogger.log(TAG, "worker thread _threadMain() entered");
        synchronized (mSyncObjThreadStart) {
            mThreadStartNotified = true;
            mSyncObjThreadStart.notify();
        }
        long  loopCount = 0;
        // The format is announced before any data so the listener knows rate and channel count,
        // 44100 Hz mono by default.
        MediaFormat audioFmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, mSampleRate, mChannels);
        if (mListener != null) {
            MLogger.log(TAG, "_threadMain() : .audioFmt="+audioFmt + ", .mChannels=" + mChannels);
            mListener.onOutputMediaFormatChanged(audioFmt);
        }
        // Resets the timestamp base so the first frame's PTS is measured from the start of the
        // loop, replacing the value set in start().
        mStartTimeUs = System.nanoTime()/1000;
        int gotBytesNum = 0;
        while (!mRequestExit) {
            // The end-of-stream frame has null data, the EOS flag and PTS 0; the loop ends whether
            // or not a listener exists.
            if (mEOSSignaled == true ) {
                MLogger.log(TAG, "_threadMain() break looper for mEOSSignaled="+mEOSSignaled);
                if (mListener != null) { //EOS
                    DecodedFrame outputFrame = new DecodedFrame();
                    outputFrame.data = null;
                    outputFrame.bufferInfo = new MediaCodec.BufferInfo();
                    outputFrame.bufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    outputFrame.bufferInfo.presentationTimeUs = 0;
                    mListener.onFrameDecoded(outputFrame);
                }
                break;
            }
            if (! mAudioRecordStarted) {
                // wait until the recorder has been started
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            } else {
                //read data then feed
                if (mListener != null) {
                    // A blocking read of up to mAudioData.length bytes; a negative result is an
                    // error code, so the loop sleeps 1 ms and retries.
                    gotBytesNum = mAudioRecord.read(mAudioData, 0, mAudioData.length);
                    if (gotBytesNum < 0) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }
                    loopCount++;
                    if (loopCount == 1) { //dbg log
                        MLogger.log(TAG, "Got first audio frame @timeMs="+System.currentTimeMillis());
                    }
                    DecodedFrame outputFrame = new DecodedFrame();
                    // Wraps the shared array without copying, so the next read overwrites these
                    // bytes; a listener that keeps the frame after onFrameDecoded returns will see
                    // later samples.
                    outputFrame.data = ByteBuffer.wrap(mAudioData, 0, gotBytesNum);
                    outputFrame.bufferInfo = new MediaCodec.BufferInfo();
                    outputFrame.bufferInfo.flags = 0;
                    // PTS is the time elapsed since the loop began when the read returned; for
                    // example, 23 ms later gives 23000.
                    outputFrame.bufferInfo.presentationTimeUs = _getPTSUs();
                    outputFrame.setReleaseHook(releaseCallbackIf, null, 0);
                    mListener.onFrameDecoded(outputFrame);

                }
            }
        }
        MLogger.log(TAG, "worker thread _threadMain() ended.");
    }

    private long _getPTSUs() {
        // Dividing nanoTime by 1000 gives microseconds on a monotonic clock, so wall-clock changes
        // do not affect timestamps.
        long result = System.nanoTime()/1000 - mStartTimeUs;
        return result;
    }

    @Override
    public void start() {
        MLogger.log(TAG, "start() entered.");
        mStartTimeUs = System.nanoTime()/1000;
        MLogger.log(TAG, "before createAudioRecord()");
        long t0 = System.currentTimeMillis();
        createAudioRecord();
        MLogger.log(TAG, "after createAudioRecord(), before startAudioRecord()");
        startAudioRecord();
        // Recording began only when the state is STATE_INITIALIZED, so this flag matches whether
        // startRecording ran.
        mAudioRecordStarted = mAudioRecordState == AudioRecord.STATE_INITIALIZED;
        long t1 = System.currentTimeMillis();
        MLogger.log(TAG, "started AudioRecord used time "+ (t1-t0) + " ms. curTimeMs=" + t1);

        mThread = new MediaWorkerThread(AudioRecordPcmGenerator.class.getSimpleName(), mWorkerThreadCallbacks,
                new Runnable() {
                    public void run() {
                        _threadMain();
                    }
                }
        );
        // Cleared under the lock before the thread starts so the wait below blocks for this
        // worker's notify.
        synchronized (mSyncObjThreadStart) {
            mThreadStartNotified = false;
        }
        mThread.start();

        // The loop guards against spurious wakeups; an interrupt ends the wait early.
        synchronized (mSyncObjThreadStart) {
            try {
                while (!mThreadStartNotified) {
                    mSyncObjThreadStart.wait();
                }
            } catch (InterruptedException e) {
                MLogger.log(TAG, "start()", e.fillInStackTrace());
            }
        }
    }

    private void createAudioRecord() {
        int bufferSizeInBytes = AudioRecord.getMinBufferSize( mSampleRate, mChannelConfig, mPCMBitScheme);
        try {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                    mChannelConfig,
                    mPCMBitScheme,
                    bufferSizeInBytes
            );
            // If the constructor throws, the state keeps its previous value, which is 0
            // (STATE_UNINITIALIZED) on the first call, so recording does not start.
            mAudioRecordState = mAudioRecord.getState();

            if (mAudioRecordState == AudioRecord.STATE_UNINITIALIZED) {
                MLogger.log(TAG, "createAudioRecord() : oops! AudioRecord failed on initialization.");
            } else {
                MLogger.log(TAG, "createAudioRecord() : created AudioRecord OK");
            }
        } catch (Exception e ) {
        }
        mAudioData = new byte[bufferSizeInBytes];
    }

    private void startAudioRecord() {
        // startRecording throws IllegalStateException on an uninitialized recorder, so it is only
        // called after initialization succeeded.
        if (mAudioRecordState == AudioRecord.STATE_INITIALIZED) {
            mAudioRecord.startRecording();
        }
    }

    private void destroyAudioRecord() {
        if (mAudioRecord != null){
            try {
                // stop throws IllegalStateException if recording never started; catching it lets
                // release still run.
                mAudioRecord.stop();
            }
            catch(IllegalStateException e) {
                e.printStackTrace();
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    /**
     * When this listener receives a periodic notification, it reads a block into the same
     * mAudioData the worker uses and emits it with PTS 0.
     */
    private AudioRecord.OnRecordPositionUpdateListener mPositionUpdater = new AudioRecord.OnRecordPositionUpdateListener() {

        @Override
        public void onMarkerReached(AudioRecord arg0) {
            //not used yet
            MLogger.log(TAG, "marker reached");
        }

        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
            MLogger.log(TAG, "onPeriodicNotification() called");

            if ( mListener != null ) {
                // A negative result would be an error code, and ByteBuffer.wrap throws on a
                // negative length.
                int nBytesRead = recorder.read(mAudioData, 0, mAudioData.length);
                MLogger.log(TAG, "loop read audio pcm : .read() " + nBytesRead + " bytes, recv buffer length = " + mAudioData.length);
                DecodedFrame frame = new DecodedFrame();
                frame.data = ByteBuffer.wrap(mAudioData, 0, nBytesRead);
                frame.bufferInfo = new MediaCodec.BufferInfo();
                frame.bufferInfo.flags = 0;
                frame.bufferInfo.presentationTimeUs = 0;
                frame.setReleaseHook(releaseCallbackIf, null, 0);
                mListener.onFrameDecoded(frame);
            }
        }

    };

}
