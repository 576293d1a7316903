/*
 * Produces synthetic raw video instead of decoding. start() paints a bitmap of the configured
 * size, top third red and the rest blue, copies its ARGB pixels into a direct ByteBuffer, and
 * spawns a worker that hands that same buffer to the listener as a decoded frame again and again.
 * Only one frame is outstanding at a time: the worker raises mRefCount before each delivery and
 * waits while it is positive, and the frame's release hook lowers it, rewinds the buffer and wakes
 * the worker. signalEndOfStream() makes the worker send a null-data end-of-stream frame and exit;
 * stop() exits without one. Frames are paced only by the consumer's releases.
 */
package com.brirenix.media2.dec;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.brirenix.media2.demux.Demuxer;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.util.MediaWorkerThread;

import java.nio.ByteBuffer;

public class RGBFrameGenerator extends Decoder {
	
	private final static String TAG = "RGBFrameGenerator" ;
	
	private Thread mThread ;
	private volatile boolean mRequestExit ;
	private Object mSyncObjThreadStart = new Object() ;
	private Object mSyncObjConsumerReady = new Object() ;
	private boolean mThreadStarted = false ;	// protected by mSyncObjThreadStart
	private volatile long mStartTimeUs ;
	private volatile int mFramesNum = 0 ;
	
	private ByteBuffer mColorDataByteBuffer ;
	private volatile int mRefCount = 0 ;	// protected by mSyncObjConsumerReady
	
	private volatile boolean _EOSSignaled = false ;
	
    /*
     * Size of the generated RGB frame.
     */
    private int mRGBFrameWidth;
    private int mRGBFrameHeight;
	private int[]        mColorsData ;
	private Bitmap        mBitmap ;
	
	/**
	 * Called when the consumer releases a delivered frame; it rewinds the shared buffer to its
	 * mark at position 0 so the next delivery reads the full image again.
	 */
	Decoder.DecodedFrame.ReleaseCallbackIf releaseCallbackIf = new Decoder.DecodedFrame.ReleaseCallbackIf() {
		@Override
		public void onRelease(Object owner, int outSlotIndex) {
			synchronized (mSyncObjConsumerReady) {
				mRefCount-- ;
				ByteBuffer buf = mColorDataByteBuffer ;
				if (buf != null)
					buf.reset() ;
				mSyncObjConsumerReady.notifyAll() ;
			}
		}
	};
	
	// just a place holder for parent class compile
	@Override
	public boolean driveFeedInput() {
		// Always false: there is no demuxed input to feed, and frames come from the worker alone.
		return false ;
	}
	
	/**
	 * Null until start() has run initBitmap().
	 */
	public Bitmap getRawRGBBitmap() {
		return mBitmap ;
	}
	
	private void initBitmap() {
		// The first third of the rows, rounded down, is filled red and the remaining rows blue;
		// for a height of 480, rows 0-159 are red and rows 160-479 blue.
		int greenHeights = mRGBFrameHeight / 3 ;
		
		mColorsData = new int[mRGBFrameWidth * mRGBFrameHeight] ;
		for (int y = 0 ; y < greenHeights ; y++)
		{
		    for (int x = 0 ; x < mRGBFrameWidth ; x++)
		    {
		    	mColorsData[y * mRGBFrameWidth + x] = Color.rgb(255, 0, 0) ;
		    }
		}
		
		MLogger.log(TAG, "initBitmap() : redLines="+greenHeights);

		for (int y = greenHeights ; y < mRGBFrameHeight; y++)
		{
		    for (int x = 0 ; x < mRGBFrameWidth ; x++)
		    {
		    	mColorsData[y * mRGBFrameWidth + x] = Color.rgb(0, 0, 255) ;
		    }
		}
		
		mBitmap = Bitmap.createBitmap(mColorsData, 0, mRGBFrameWidth, mRGBFrameWidth, mRGBFrameHeight, Bitmap.Config.ARGB_8888) ;
		
		// ARGB_8888 takes four bytes per pixel, so a 640x480 frame needs 1,228,800 bytes.
		// copyPixelsToBuffer advances the position, hence the rewind to 0 and the mark that the
		// release hook later returns to via reset().
		mColorDataByteBuffer = ByteBuffer.allocateDirect(mColorsData.length * 4) ;
		mColorDataByteBuffer.clear() ;
		mBitmap.copyPixelsToBuffer(mColorDataByteBuffer) ;
		mColorDataByteBuffer.position(0) ;
		mColorDataByteBuffer.limit(mColorsData.length * 4) ;
		mColorDataByteBuffer.mark() ;
		MLogger.log(TAG, "initBitmap() : data prepared!" + " .position=" + mColorDataByteBuffer.position()
				+ " .limit=" + mColorDataByteBuffer.limit() + " .capacity=" + mColorDataByteBuffer.capacity()) ;
	}
	
	public RGBFrameGenerator(Demuxer demux, MediaFormat mediaFormat, Decoder.Listener listener,
			MediaWorkerThread.Callbacks workerThreadCallbacks,
			int rgbFrameWidth, int rgbFrameHeight) {
		
		super(demux, mediaFormat, listener, workerThreadCallbacks);
		
		mRGBFrameWidth = rgbFrameWidth ;
		mRGBFrameHeight = rgbFrameHeight ;
	}
	
	public void signalEndOfStream () {
		synchronized (mSyncObjConsumerReady) {
			// Set under the consumer lock and followed by notifyAll, so a worker blocked on an
			// outstanding frame wakes and sends end-of-stream.
			_EOSSignaled = true ;
			mSyncObjConsumerReady.notifyAll() ;
		}
	}
	
	private long _getPTSUs() {
		// mFramesNum is incremented at the top of each loop pass, so the first frame is stamped
		// 33,000 microseconds and the tenth 330,000.
		return (mFramesNum * 33L * 1000); 	// TODO :: HARDCODED to 30 FPS so far
	}
	
	private void _threadMain () {
		MLogger.log(TAG, "worker thread _threadMain() entered");
		
		// signal start() to get out of wait
        synchronized (mSyncObjThreadStart) {
        	// Notified before any other work, so start() returns as soon as the worker is running.
        	mThreadStarted = true ;
        	mSyncObjThreadStart.notify() ;
        }
        
        MediaFormat outFormat = MediaFormat.createVideoFormat("video/raw", mRGBFrameWidth, mRGBFrameHeight);
        if (mListener != null)
        	mListener.onOutputMediaFormatChanged(outFormat) ;
        
		mStartTimeUs = System.nanoTime() / 1000 ;
        
        while (mRequestExit == false) {
        	
        	mFramesNum++ ;
        	
        	synchronized (mSyncObjConsumerReady) {
        		// Waits only while the previous frame is still held and neither end-of-stream nor
        		// exit is pending. Checking both flags under the lock keeps a signal sent just
        		// before wait() from being missed.
        		if (mRefCount > 0) {
        			if (_EOSSignaled == false && mRequestExit == false) {
        				try {
    						mSyncObjConsumerReady.wait();
    					} catch (InterruptedException e) {
    					}
        			}
        		}
        	}
        	
        	// The end-of-stream frame is sent even while a frame is still held. Its timestamp is
        	// one step past the last data frame.
        	if (_EOSSignaled) {
        		MLogger.log(TAG, "_threadMain() break looper for mEOSSignaled="+_EOSSignaled) ;
        		if (mListener != null) {
        			Decoder.DecodedFrame f = new Decoder.DecodedFrame() ;
        			f.data = null ;
        			f.bufferInfo = new MediaCodec.BufferInfo() ;
        			f.bufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM ;
        			f.bufferInfo.presentationTimeUs = _getPTSUs() ;
        			mListener.onFrameDecoded(f) ;
        		}
        		break ;
        	}
        	
    		if (mRefCount == 0) {
    			if (mListener != null) {
        			Decoder.DecodedFrame f = new Decoder.DecodedFrame() ;
        			f.data = mColorDataByteBuffer ;
        			f.bufferInfo = new MediaCodec.BufferInfo() ;
        			f.bufferInfo.flags = 0 ;
        			f.bufferInfo.presentationTimeUs = _getPTSUs() ;
        			f.setReleaseHook(releaseCallbackIf, null, 0) ;
        			synchronized (mSyncObjConsumerReady) {
        				// Counted before the callback, so a consumer that releases inside
        				// onFrameDecoded brings the count back to 0 rather than below it.
        				mRefCount++;
        			}
        			mListener.onFrameDecoded(f) ;
        		}
    		}
        }
        
		MLogger.log(TAG, "worker thread _threadMain() ended.");
	}
	
	@Override
	public void start () {
		MLogger.log(TAG, "start() entered.") ;
		initBitmap () ;
		MLogger.log(TAG, "start() after initBitmap()") ;
		
		mThread = new MediaWorkerThread (RGBFrameGenerator.class.getSimpleName()
				, mWorkerThreadCallbacks
				, new Runnable() {
					@Override
					public void run() {
						_threadMain() ;
					}
				}) ;
		// Cleared before the thread starts; the while loop below still works when the worker sets
		// the flag and notifies before start() reaches wait().
		mThreadStarted = false ;
		mThread.start() ;
		
		synchronized (mSyncObjThreadStart) {
			try {
        		while (mThreadStarted == false)
        			mSyncObjThreadStart.wait();
        	} catch (InterruptedException e) {
        		MLogger.log(TAG, "start()", e.fillInStackTrace()) ;
        	}
		}
	}
	
	@Override
	public void stop () {
		MLogger.log(TAG, "stop() entered") ;
		if (mThread != null) {
			if (mThread.isAlive()) {
				// A worker waiting on a held frame is woken here too, so join() returns without a
				// release or signalEndOfStream().
				synchronized (mSyncObjConsumerReady) {
					// Set under the same lock the worker holds while checking before it waits, so
					// the wakeup cannot fall between that check and wait().
					mRequestExit = true ;
					mSyncObjConsumerReady.notifyAll() ;
				}
				MLogger.log(TAG, "stop() before mThread.join()") ;
				try {
					mThread.join();
				} catch (InterruptedException e) {
					MLogger.log(TAG, "stop()", e.fillInStackTrace());
				}
				MLogger.log(TAG, "stop() after mThread.join()") ;
			}
			mThread = null ;
		}
		if (mColorDataByteBuffer  != null) {
			// A release arriving after this finds null and skips the reset.
			mColorDataByteBuffer = null ;
		}
		MLogger.log(TAG, "stop() ended") ;
	}
} // of 'class RGBFrameGenerator'
