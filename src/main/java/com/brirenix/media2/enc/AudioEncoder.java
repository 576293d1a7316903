/*
 * Encodes PCM audio into AAC with the platform MediaCodec. configure builds the format and the
 * codec and must come before start. start starts the codec, caches its buffer arrays and launches
 * a worker thread that drains encoded output. feedDecodedFrame splits each decoded frame across
 * codec input buffers on the caller's thread, while output units go to the listener, which hands
 * them back through releaseBuffer. stop ends the worker, then stops and releases the codec.
 */
package com.brirenix.media2.enc;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.brirenix.device.DeviceInfo;
import com.brirenix.media2.dec.Decoder;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.util.MediaWorkerThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(16)
public class AudioEncoder extends Encoder implements IMediaCodecOutputBufferManager {
    private static final String TAG = "AudioEncoder";

    //vars
    private MediaCodec mMediaCodec;
    private MediaFormat mUsedFormat;
    /**
     * Set by stop, or by the last output unit, to end the worker loop; volatile because two
     * threads use it.
     */
    private volatile boolean mRequestExit;
    private Thread mThread;
    /**
     * Wall-clock time of start in microseconds; input timestamps are measured from it.
     */
    private long mStartTimeUs;
    private ByteBuffer[] mInBuffers;
    private ByteBuffer[] mOutBuffers;
    /**
     * Reused copy of the incoming PCM bytes; it grows to the largest frame capacity seen and never
     * shrinks.
     */
    private byte[] mTempBuf;

    //constants
    private static final String MIME_TYPE = "audio/mp4a-latm";
    /**
     * False until the first encoded unit after start, when the configured format is reported once.
     */
    private boolean mFirstAUSeen;
    //config value
    private int mAudioProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    /**
     * 1024*64 = 65,536 bits per second.
     */
    private int mBitRate = 1024*64;


    public AudioEncoder(Listener listener, MediaWorkerThread.Callbacks workerThreadCallbacks) {
        super(listener, workerThreadCallbacks);

    }

    /**
     * Returns false only when no encoder can be created; errors from the codec's configure
     * propagate to the caller.
     */
    public boolean configure(int audioSampleRate, int channelCount) {

        mUsedFormat = new MediaFormat();
        mUsedFormat.setString(MediaFormat.KEY_MIME, MIME_TYPE);
        mUsedFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, mAudioProfile);
        mUsedFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, audioSampleRate);
        mUsedFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        mUsedFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);

        try {
            mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (Exception e) {
            MLogger.log(TAG, "configure()", e);
            return false;
        }
        mMediaCodec.configure(mUsedFormat,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
        return true;
    }

    public MediaFormat getConfiguredFormat() {
        return mUsedFormat;
    }

    private void _threadMain() {
        MLogger.log(TAG, "worker thread _threadMain() entered");
        // Wakes start(), which waits on this same monitor. start holds the monitor until its
        // wait() releases it, so this notify cannot run before start is waiting.
        synchronized (mThread) {
            mThread.notify();
        }
        MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
        int encoderStatus;
        while(!mRequestExit) {
            try {
                // The one-second timeout lets the loop check mRequestExit at least once a second
                // when no output arrives.
                encoderStatus = mMediaCodec.dequeueOutputBuffer(bufInfo, 1000000);
            }catch (IllegalStateException e) {
                // A codec in the wrong state ends the worker after error -3 is reported.
                if(mListener!=null) mListener.onError(-3);
                MLogger.log(TAG, "mMediaCodec.dequeueOutputBuffer : exception e="+e.getMessage());
                break;
            }
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The cached array must be refreshed here, or output indexes would point into
                // stale buffers.
                mOutBuffers = mMediaCodec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outFormat = mMediaCodec.getOutputFormat();
                MLogger.log(TAG, "outFormat="+outFormat);
            } else if (encoderStatus < 0) {
                MLogger.log(TAG, "encoder encounter error encoderStatus="+encoderStatus);
            } else {
                // The listener receives the configured format, not the output format the codec
                // reports.
                if(!mFirstAUSeen) {
                    if(mListener!=null) mListener.onOutputFormat(mUsedFormat);
                    mFirstAUSeen = true;
                }
                ByteBuffer encodedData = mOutBuffers[encoderStatus];
                EncodedAU au = new EncodedAU();
                au.bufferInfo = bufInfo;
                // A zero-size output leaves the data unset; the buffer binding is always set.
                if(bufInfo.size>0) {
                    encodedData.position(bufInfo.offset);
                    encodedData.limit(bufInfo.offset+ bufInfo.size);
                    au.data = encodedData;
                }
                // Binds the unit to this encoder and its buffer index, registering this encoder as
                // the unit's buffer manager.
                au.set(this, encoderStatus);
                // The end-of-stream unit stops the loop after it is handed on.
                if(au.isLastAU()) {
                    mRequestExit = true;
                }
                // A listener takes ownership and must release the unit; with no listener it is
                // released at once, so the codec's output buffers are given back.
                if(mListener!=null) {
                    mListener.onAUEncoded(au);
                }else {
                    au.releaseAU();
                }
            }
        }
        MLogger.log(TAG, "worker thread _threadMain() ended");
    }

    @Override
    public void start() {

        // Reset on each start, so this session's timestamps begin near zero.
        mStartTimeUs = System.nanoTime()/1000;
        mFirstAUSeen = false;

        mMediaCodec.start();
        mInBuffers = mMediaCodec.getInputBuffers();
        mOutBuffers = mMediaCodec.getOutputBuffers();

        mThread = new MediaWorkerThread(AudioEncoder.class.getSimpleName(),
                mWorkerThreadCallbacks, new Runnable() {
            @Override
            public void run() {
                _threadMain();
            }
        });

        // The monitor is taken before the thread starts, so the worker's notify cannot arrive
        // before wait().
        synchronized (mThread){
            try {
                mThread.start();
                // Blocks until the worker has entered _threadMain.
                mThread.wait();
            } catch (InterruptedException e) {
                MLogger.log(TAG,"start()",e.fillInStackTrace());
            }
        }
    }

    @Override
    public void stop() {

        // Signals the worker and waits for it to finish; the flag is then reset so a later start
        // can run.
        if(mThread!=null) {
            if(mThread.isAlive()) {
                mRequestExit = true;
                try {
                    mThread.join();
                } catch (InterruptedException e) {
                    MLogger.log(TAG,"stop()",e.fillInStackTrace());
                }
            }
            mRequestExit = false;
            mThread = null;
        }
        if(mMediaCodec!=null) {
            try {
                // A stop failure is printed and does not prevent the cleanup below.
                mMediaCodec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Release is skipped on devices that DeviceInfo flags; the reference is dropped either
            // way.
            if(!DeviceInfo.isSamsungDefectPhoneWithAudioEncoder()&&mMediaCodec!=null) {
                mMediaCodec.release();
            }
            mMediaCodec = null;
        }

    }

    @Override
    public int feedDecodedFrame(Decoder.DecodedFrame decodedFrame) throws InsufficientInputCapacityException {
        _pushPCMData(decodedFrame);
        return 0;
    }
    private int _tryGetMediaCodecInputBufferIndex(int timeoutUs) {
        // Stays -1 when the codec throws IllegalStateException, which is also reported as error
        // -3; a timeout also gives a negative index.
        int indexIn = -1;
        try {
            indexIn = mMediaCodec.dequeueInputBuffer(timeoutUs);
        }catch (IllegalStateException isE) {
            if(mListener!=null) {
                mListener.onError(-3);
            }
        }
        return indexIn;
    }
    private long _getPTSUs() {
        // Example: 250,000 us after start gives a timestamp of 250,000, whatever the frame's own
        // time.
        long result = System.nanoTime() / 1000L;
        result -= mStartTimeUs;
        return result;
    }

    private void _pushPCMData( Decoder.DecodedFrame decodedFrame) throws InsufficientInputCapacityException {
        MediaCodec.BufferInfo bufInfo = decodedFrame.bufferInfo;
        int len = 0;
        int offset = 0;
        // Null data gives len 0, so only an end-of-stream flag causes anything to be queued.
        if(decodedFrame.data!=null) {
            if(mTempBuf==null) {
                mTempBuf = new byte[decodedFrame.data.capacity()];
            }else if(decodedFrame.data.capacity()>mTempBuf.length) {
                mTempBuf = new byte[decodedFrame.data.capacity()];
            }

            // Copies from the buffer's current position and advances it past the remaining bytes.
            len = decodedFrame.data.remaining();
            decodedFrame.data.get(mTempBuf, 0, len);
        }
        // The loop runs while bytes remain or the frame carries end-of-stream. The end-of-stream
        // flag goes on the last PCM chunk, or on an empty buffer when no PCM bytes remain.
        while((bufInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0||len!=0) {
            // Each chunk waits up to one second for an input buffer.
            int indexIn = _tryGetMediaCodecInputBufferIndex(1000000);
            if (indexIn >= 0) {
                if(len==0 && (bufInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0) {
                    mMediaCodec.queueInputBuffer(indexIn,0,0,bufInfo.presentationTimeUs,bufInfo.flags);
                    break;
                }
                // Example: 10,000 bytes into 4,096-byte buffers are queued as 4,096, 4,096 and
                // 1,808; only the last chunk keeps the end-of-stream flag.
                ByteBuffer buffInUser = mInBuffers[indexIn];
                buffInUser.clear();
                int bufCapacity = buffInUser.capacity();
                int thisTime;
                if(bufCapacity>len) {
                    thisTime = len;
                }else {
                    thisTime = bufCapacity;
                }
                buffInUser.put(mTempBuf, offset, thisTime);
                len -= thisTime;
                offset += thisTime;
                // Every PCM chunk is queued with the time elapsed since start().
                long useTimeUs = _getPTSUs();
                int useFlags = len==0 ? bufInfo.flags : (bufInfo.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                mMediaCodec.queueInputBuffer(indexIn, 0, thisTime, useTimeUs , useFlags);
                if(len==0) {
                    break;//this time pcm data has been put to encoder
                }
            } else {
                //无可用input buffer idx
                decodedFrame.releaseFrame();
                throw new InsufficientInputCapacityException("No AudioEncoder input buffer, " + len + " bytes not queued");
            }
        }
        decodedFrame.releaseFrame();
    }


    @Override
    public void releaseBuffer(int output_buffer_idx) {
        // Returns the output buffer to the codec without rendering it.
        mMediaCodec.releaseOutputBuffer(output_buffer_idx, false);
    }
}
