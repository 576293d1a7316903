/*
 * Wraps a native encoder engine behind a MediaCodec-style buffer API. Callers dequeue an input
 * slot, fill its ByteBuffer, queue it with a timestamp and flags, then dequeue encoded output and
 * release it. configure() must run first: it sizes three input and three output direct buffers and
 * configures the native side. start() then launches a worker thread and blocks until it runs. The
 * worker takes queued input indices in FIFO order, feeds each frame to the engine, copies any
 * encoded access unit into a free output slot, and on end-of-stream drains the engine; input state
 * is guarded by the mInputBuffers monitor and output state by mOutputBuffers.
 */
package com.brirenix.media2.enc;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.util.MediaWorkerThread;
import com.brirenix.util.JNILibsLoader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MediaCodecX264 {
    private static final String TAG = "MediaCodecX264";

    /**
     * Fixed pool sizes: at most three frames can be held by the caller or the worker at once, and
     * at most three encoded units can sit between the worker and the consumer.
     */
    private static final int MAX_INPUT_BUFFERS_NUM = 3;
    private static final int MAX_OUT_BUFFERS_NUM = 3;
    private int mWidth;
    private int mHeight;
    private int mBitrate;
    private int mFrameRate;
    private int mAndroidColorFormat;
    private long mNativeObject;

    /**
     * Each slot array holds the buffers with their ownership status and is also the lock and
     * wait/notify monitor for its own slot list. Each list is a FIFO of indices ready for the
     * worker (input) or the consumer (output).
     */
    private BufferItem[] mInputBuffers;
    private List<Integer> mInputSlots;
    private BufferItem[] mOutputBuffers;
    private List<Integer> mOutputSlots;

    /**
     * mSyncObj and mThreadStarted form the handshake that lets start() return only once the worker
     * is running.
     */
    private Object mSyncObj = new Object();
    private Thread mThread;
    private boolean mThreadStarted;
    /**
     * Set by stop() under the input lock, and by the worker itself once it sees end-of-stream.
     */
    private boolean mRequestExit;
    private MediaWorkerThread.Callbacks mWorkerThreadCallbacks;

    static {
        // Runs once per class load, so the native libraries are loaded before any native method
        // can be reached.
        JNILibsLoader.ensureLoaded();
    }
    public MediaCodecX264(MediaWorkerThread.Callbacks workerCallbacks) {
        mWorkerThreadCallbacks = workerCallbacks;
    }

    public void configure(MediaFormat format) {
        MLogger.log(TAG, "configure() : .format=" + format);
        // All five keys must be present as integers in the format.
        mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        mBitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        mFrameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        mAndroidColorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);

        mInputBuffers = new BufferItem[MAX_INPUT_BUFFERS_NUM];
        for (int i = 0; i < mInputBuffers.length; i++) {
            mInputBuffers[i] = new MediaCodecX264.BufferItem();
            mInputBuffers[i].index = i;
            // Two bytes per pixel, so a 640x480 format gives 614,400 bytes per buffer; output
            // buffers use the same size. Every configure() replaces all buffers and slot lists.
            mInputBuffers[i].dataBuf = ByteBuffer.allocateDirect(mWidth * mHeight * 2);
            mInputBuffers[i].status = BufferStatus.OWN_BY_NOBODY;
        }
        mInputSlots = new ArrayList<Integer>();

        mOutputBuffers = new BufferItem[MAX_OUT_BUFFERS_NUM];
        for (int i = 0; i < mOutputBuffers.length; i++) {
            mOutputBuffers[i] = new MediaCodecX264.BufferItem();
            mOutputBuffers[i].index = i;
            mOutputBuffers[i].dataBuf = ByteBuffer.allocateDirect(mWidth * mHeight * 2);
            mOutputBuffers[i].status = BufferStatus.OWN_BY_NOBODY;
        }
        mOutputSlots = new ArrayList<Integer>();

        // The native engine is configured last, after the Java-side pools exist.
        nativeConfigure(mWidth, mHeight, mBitrate, mFrameRate, mAndroidColorFormat);
    }

    /**
     * Returns the very ByteBuffer objects the worker reads, so what the caller writes into element
     * i is what the engine receives for slot i.
     */
    public ByteBuffer[] getInputBuffers() {
        ByteBuffer[] inputBufs = new ByteBuffer[mInputBuffers.length];
        for (int i = 0; i < mInputBuffers.length; i++) {
            inputBufs[i] = mInputBuffers[i].dataBuf;
        }
        return inputBufs;
    }
    public ByteBuffer[] getOutputBuffers() {
        ByteBuffer[] outputBufs = new ByteBuffer[mOutputBuffers.length];
        for (int i = 0; i < mOutputBuffers.length; i++) {
            outputBufs[i] = mOutputBuffers[i].dataBuf;
        }
        return outputBufs;
    }

    /**
     * Blocks on the output monitor until a slot is OWN_BY_NOBODY; the search marks it OWN_BY_USR,
     * so the slot is reserved for the worker before any fetch. releaseOutputBuffer() is what frees
     * slots and wakes this wait; an interrupt just resumes waiting.
     */
    private int _wait4IdleOutputBufferSlot() {
        synchronized (mOutputBuffers) {
            int foundBufferIdx = -1;
            while (foundBufferIdx < 0) {
                foundBufferIdx = _findBufferIndex4Usr(mOutputBuffers, BufferStatus.OWN_BY_NOBODY);
                if (foundBufferIdx < 0) {
                    try {
                        mOutputBuffers.wait();
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
            return foundBufferIdx;
        }
    }
    /**
     * Position 0 and limit auSize make the consumer read exactly the encoded bytes. Every call
     * site holds the mOutputBuffers lock.
     */
    private void _fillOutputBufferSlot(int idx, int auSize) {
        mOutputBuffers[idx].bufferInfo.offset = 0;
        mOutputBuffers[idx].bufferInfo.size = auSize;
        mOutputBuffers[idx].dataBuf.position(0);
        mOutputBuffers[idx].dataBuf.limit(auSize);
    }

    private void _threadMain() {
        MLogger.log(TAG, "_threadMain() entered.");

        // Wakes start(), which is waiting on mSyncObj for this flag.
        synchronized (mSyncObj) {
           mThreadStarted = true;
           mSyncObj.notify();
        }

        boolean bGotInputEOS = false;
        while (true) {
            if (bGotInputEOS) {
                break;
            }
            if (mRequestExit) {
                break;
            }

            //Feed data to "x264 engine"
            int encodedAUSize = 0;
            int inputBufIdx = -1;
            synchronized (mInputBuffers) {
                // 1. Waiting until data-buffer is available
                while (mInputSlots.size() == 0 && !mRequestExit) {
                    try {
                        // Wait for a frame to become available
                        mInputBuffers.wait();
                    } catch (InterruptedException ie) {
                        // shouldn't happen
                    }
                }
                // 2. get a idle buffer
                if (mInputSlots.size() > 0) {
                    // Takes the oldest queued index, so frames reach the engine in queue order.
                    inputBufIdx = mInputSlots.get(0);
                    mInputSlots.remove(0);
                } else {
                    //Maybe we already be requested to exit
                    break;
                }
            }
            if (inputBufIdx > -1) {
                // The engine is given the buffer's full capacity as the frame length; the offset
                // and size passed to queueInputBuffer are not stored. A positive result means one
                // encoded unit is ready to fetch.
                encodedAUSize = nativeFeedFrame(mInputBuffers[inputBufIdx].dataBuf, mInputBuffers[inputBufIdx].dataBuf.capacity());
                // The flag is tested after feeding, so the end-of-stream frame itself is still
                // encoded.
                if ((mInputBuffers[inputBufIdx].bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    MLogger.log(TAG, "_threadMain() : We already found input EOS.");
                    bGotInputEOS = true;
                }
            }

            // Fill the data into EncodedDataQueue
            if (encodedAUSize > 0) {
                // Find idle slot
                int outSlotIdx = _wait4IdleOutputBufferSlot();

                // Move data
                mOutputBuffers[outSlotIdx].dataBuf.clear();
                // clear() resets position and limit, so the whole capacity is offered to the
                // fetch.
                encodedAUSize = nativeFetchEncodedAU(mOutputBuffers[outSlotIdx].dataBuf, mOutputBuffers[outSlotIdx].dataBuf.capacity());
                if (encodedAUSize <= 0) {
                    MLogger.log(TAG, "_threadMain() : Should not happened because nativeFeedFrame() said one AU encoded!");
                    break;
                }

                synchronized (mOutputBuffers) {
                    // Update status and inform
                    _fillOutputBufferSlot(outSlotIdx, encodedAUSize);
                    mOutputBuffers[outSlotIdx].bufferInfo.flags = 0;
                    // The output timestamp is the one queued with the input frame just fed, so a
                    // frame queued at 33333 µs yields an output unit at 33333 µs.
                    mOutputBuffers[outSlotIdx].bufferInfo.presentationTimeUs = mInputBuffers[inputBufIdx].bufferInfo.presentationTimeUs;
                    // DATA_READY together with the list entry is what makes the slot visible to
                    // dequeueOutputBuffer().
                    mOutputBuffers[outSlotIdx].status = BufferStatus.DATA_READY;
                    mOutputSlots.add(outSlotIdx);
                    mOutputBuffers.notifyAll();
                }
            }

            if (bGotInputEOS) {
                // Drain the remaining AUs; each one is published only once the next fetch is known,
                // so the last one can carry END-OF-STREAM
                mRequestExit = true;
                int outSlotIdx = -1;
                int outSlotIdx2 = -1;
                while (true) {
                    // outSlotIdx2 is the slot fetched on the previous pass, still held back. Trace
                    // with two units A and B left in the engine: pass one fetches A into s0 and
                    // holds it; pass two publishes s0 and fetches B into s1; pass three gets size
                    // 0 and publishes s1 with END_OF_STREAM.
                    outSlotIdx2 = outSlotIdx;
                    outSlotIdx = _wait4IdleOutputBufferSlot();

                    //Fetch
                    mOutputBuffers[outSlotIdx].dataBuf.clear();
                    encodedAUSize = nativeFetchEncodedAU(mOutputBuffers[outSlotIdx].dataBuf, mOutputBuffers[outSlotIdx].dataBuf.capacity());

                    //Fill into EncodedDataQueue
                    MLogger.log(TAG, "_threadMain() : for EOS : Just called nativeFetchEncodedAU(), .encodedAUSize=" + encodedAUSize);
                    // A size of zero or less means the engine has nothing left to flush. The
                    // held-back AU, or an empty buffer when none is held back, is published with
                    // the end-of-stream flag, and the drain loop ends.
                    if (encodedAUSize <= 0) {
                        //Inform END-OF-STREAM to user
                        synchronized (mOutputBuffers) {
                            if (outSlotIdx2 >= 0) {
                                // Update status and inform
                                mOutputBuffers[outSlotIdx2].bufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                mOutputBuffers[outSlotIdx2].status = BufferStatus.DATA_READY;
                                mOutputSlots.add(outSlotIdx2);
                                mOutputBuffers.notifyAll();
                            }
                            else {
                                _fillOutputBufferSlot(outSlotIdx, 0);
                                mOutputBuffers[outSlotIdx].bufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                // With no unit held back, the empty end-of-stream buffer takes the
                                // timestamp of the last input frame.
                                mOutputBuffers[outSlotIdx].bufferInfo.presentationTimeUs = mInputBuffers[inputBufIdx].bufferInfo.presentationTimeUs;
                                mOutputBuffers[outSlotIdx].status = BufferStatus.DATA_READY;
                                mOutputSlots.add(outSlotIdx);
                                mOutputBuffers.notifyAll();
                            }
                            break;
                        }
                    }
                    else {
                        //This mean x264 engine has more than one encoded data
                        synchronized (mOutputBuffers) {
                            if (outSlotIdx2 >= 0) {
                                // Update status and inform
                                mOutputBuffers[outSlotIdx2].status = BufferStatus.DATA_READY;
                                mOutputSlots.add(outSlotIdx2);
                                mOutputBuffers.notifyAll();
                            }
                            _fillOutputBufferSlot(outSlotIdx, encodedAUSize);
                            mOutputBuffers[outSlotIdx].bufferInfo.flags = 0;
                            mOutputBuffers[outSlotIdx].bufferInfo.presentationTimeUs = mInputBuffers[inputBufIdx].bufferInfo.presentationTimeUs;
                        }
                    }
                } //while (true) {
            }

            // The input slot stays OWN_BY_CODEC through feeding and any drain and is only freed
            // here; notifyAll wakes callers blocked in dequeueInputBuffer().
            if (inputBufIdx > -1) {
                // Mark input buffer ready to use
                synchronized (mInputBuffers) {
                    mInputBuffers[inputBufIdx].status = BufferStatus.OWN_BY_NOBODY;
                    mInputBuffers.notifyAll();
                }
            }
        } //while (true) {

        MLogger.log(TAG, "_threadMain() ended.");
    }

    /**
     * The worker runs inside MediaWorkerThread with the callbacks given to the constructor. The
     * wait loop retries after an interrupt, so start() returns only once _threadMain() has set
     * mThreadStarted.
     */
    public void start() {
        mThread = new MediaWorkerThread(MediaCodecX264.class.getSimpleName(), mWorkerThreadCallbacks, new Runnable() {
            public void run() {
                _threadMain();
            }
        });
        mThread.start();
        synchronized (mSyncObj) {
            while(!mThreadStarted) {
                try {
                    mSyncObj.wait();
                }
                catch (InterruptedException e) {
                    MLogger.log(TAG, "start()", e.fillInStackTrace());
                }
            }
        }
    }
    /**
     * The flag is set under the input lock with notifyAll, so a worker waiting for input wakes,
     * sees it and leaves its loop; join() then waits for that exit. A worker blocked on a free
     * output slot keeps join() waiting until the consumer releases one.
     */
    public void stop() {
        MLogger.log(TAG, "stop() ended");

        synchronized (mInputBuffers) {
            mRequestExit = true;
            mInputBuffers.notifyAll();
        }

        if (mThread != null) {
            if (mThread.isAlive()) {
                try {
                    mThread.join();
                }
                catch (InterruptedException e) {
                    MLogger.log(TAG, "stop()", e.fillInStackTrace());
                }
            }
            mThread = null;
        }

        MLogger.log(TAG, "stop() ended");
    }
    /**
     * Only the native engine is released; the worker is not stopped here and may still call into
     * the engine until stop() has joined it.
     */
    public void release() {
        MLogger.log(TAG, "release() entered");
        nativeReleaseCodec();
        MLogger.log(TAG, "release() ended");
    }

    /**
     * The returned slot is marked OWN_BY_USR and is owned by the caller until queueInputBuffer().
     * An interrupt during the unlimited wait breaks out with -1.
     */
    public int dequeueInputBuffer(long timeoutUs) {
        synchronized (mInputBuffers) {
            int foundBufferIndex = -1;
            // A timeout of -1 waits without limit. Any other value gives one timed wait, with
            // microseconds cut to milliseconds, so 10000 µs waits 10 ms. Values under 1000 µs
            // do not wait. The result is -1 if nothing is free.
            if (timeoutUs == -1) {
                while ((foundBufferIndex = _findBufferIndex4Usr(mInputBuffers, BufferStatus.OWN_BY_NOBODY)) == -1) {
                    try {
                        mInputBuffers.wait();
                    }
                    catch (InterruptedException e) {
                        break;
                    }
                }
            }
            else {
                if ((foundBufferIndex = _findBufferIndex4Usr(mInputBuffers, BufferStatus.OWN_BY_NOBODY)) == -1) {
                    try {
                        if (timeoutUs/1000 > 0) {
                            mInputBuffers.wait(timeoutUs/1000);
                        }
                    }
                    catch (InterruptedException e) {
                        return foundBufferIndex;
                    }
                    foundBufferIndex = _findBufferIndex4Usr(mInputBuffers, BufferStatus.OWN_BY_NOBODY);
                }
            }
            return foundBufferIndex;
        }
    }
    /**
     * Scans in index order and claims the first match by setting OWN_BY_USR as a side effect. Each
     * caller holds the lock of the array it passes.
     */
    private int _findBufferIndex4Usr(MediaCodecX264.BufferItem[] items, BufferStatus statusWanted) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].status == statusWanted) {
                items[i].status = BufferStatus.OWN_BY_USR;
                return i;
            }
        }
        return -1;
    }
    /**
     * index must come from dequeueInputBuffer(); no range or status check is made. Only flags and
     * timestamp are kept; the worker reads them after taking the index from mInputSlots.
     */
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        synchronized (mInputBuffers) {
            BufferItem item = mInputBuffers[index];
            item.status = BufferStatus.OWN_BY_CODEC;
            item.bufferInfo.flags = flags;
            item.bufferInfo.presentationTimeUs = presentationTimeUs;
            mInputSlots.add(index);
            mInputBuffers.notify();
        }
    }
    /**
     * Copies field by field, so the caller's BufferInfo stays separate from the slot's own object.
     */
    private void _copyBufferInfo(MediaCodec.BufferInfo dst, MediaCodec.BufferInfo src) {
        dst.flags = src.flags;
        dst.offset = src.offset;
        dst.presentationTimeUs = src.presentationTimeUs;
        dst.size = src.size;
    }
    /**
     * Pops the oldest ready index and copies its BufferInfo into info; the slot's buffer belongs
     * to the caller until releaseOutputBuffer(). Timeouts behave as in dequeueInputBuffer(): -1
     * waits without limit, other values give one timed wait in milliseconds, and -1 is returned if
     * nothing is ready.
     */
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        synchronized (mOutputBuffers) {
            int foundBufferIndex = -1;
            if (timeoutUs == -1) {
                while (true) {
                    while (mOutputSlots.size() == 0) {
                        try {
                            mOutputBuffers.wait();
                        }
                        catch (InterruptedException e) {
                            return -1;
                        }
                    }
                    foundBufferIndex = mOutputSlots.get(0);
                    mOutputSlots.remove(0);
                    if (foundBufferIndex > -1) {
                        _copyBufferInfo(info, mOutputBuffers[foundBufferIndex].bufferInfo);
                        break;
                    }
                }
            }
            else {
                if (mOutputSlots.size() > 0) {
                    foundBufferIndex = mOutputSlots.get(0);
                    mOutputSlots.remove(0);
                    _copyBufferInfo(info, mOutputBuffers[foundBufferIndex].bufferInfo);
                }
                else {
                    try {
                        if (timeoutUs/1000 > 0) {
                            mOutputBuffers.wait(timeoutUs/1000);
                        }
                    }
                    catch (InterruptedException e) {
                        return foundBufferIndex;
                    }
                    if (mOutputSlots.size() > 0) {
                        foundBufferIndex = mOutputSlots.get(0);
                        mOutputSlots.remove(0);
                        _copyBufferInfo(info, mOutputBuffers[foundBufferIndex].bufferInfo);
                    }
                }
            }
            return foundBufferIndex;
        }
    }
    /**
     * Marks the slot free so the worker waiting in _wait4IdleOutputBufferSlot() can reuse it;
     * index must be one returned by dequeueOutputBuffer().
     */
    public void releaseOutputBuffer(int index) {
        synchronized (mOutputBuffers) {
            BufferItem item = mOutputBuffers[index];
            item.status = BufferStatus.OWN_BY_NOBODY;
            mOutputBuffers.notify();
        }
    }

    /**
     * OWN_BY_NOBODY is free; OWN_BY_USR is claimed by the caller, or by the worker for an output
     * slot; OWN_BY_CODEC is queued input; DATA_READY is output waiting for the consumer.
     */
    private enum BufferStatus {
        OWN_BY_NOBODY, OWN_BY_USR, OWN_BY_CODEC, DATA_READY
    }
    /**
     * index mirrors the item's position in its array; bufferInfo carries flags and timestamp
     * alongside the data.
     */
    private static final class BufferItem {
        public ByteBuffer dataBuf;
        public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        public int index;
        public BufferStatus status;
    }

    /**
     * As used by the worker, nativeFeedFrame returns a positive size when an encoded unit is
     * ready, and nativeFetchEncodedAU copies one unit into the buffer and returns its size, or
     * zero or less when nothing is left.
     */
    private native int nativeFeedFrame(ByteBuffer yuvSrc, int srcLen);
    private native int nativeFetchEncodedAU(ByteBuffer encodedBuf, int bufSize);

    private native void nativeConfigure(int width, int height, int bitrate, int frameRate, int androidColorFormat);
    private native void nativeReleaseCodec();
}
