/*
 * Decodes a demuxed video track with MediaCodec on a worker thread, rendering either straight to a
 * caller-supplied display Surface or to an offscreen GLES surface scaled so its short side equals
 * mSmallestSidePixels. start() spawns the worker, which configures and starts the codec and then
 * releases start() from its wait. driveFeedInput() is called from outside to push one access unit
 * per call, while the worker loop drains output buffers. Frames and end-of-stream go to
 * Decoder.Listener.onFrameDecoded and failures to onError(-3). stop() sets the exit flag, joins
 * the worker, then releases the codec and the offscreen surface.
 */
package com.brirenix.media2.dec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.brirenix.media2.demux.Demuxer;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.util.MediaWorkerThread;

import java.nio.ByteBuffer;

@TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GlesVideoDecoder extends Decoder {

	private final static String TAG = "GlesVideoDecoder" ;
	
	/**
	 * Static, so a configure() call on any instance changes the target short side for every
	 * instance configured afterwards; defaults to 480.
	 */
	private static int mSmallestSidePixels = 480 ;
	private int mDestHeight ;
	private int mDestWidth ;
	
	/**
	 * Written by stop() and by the worker on end-of-stream; volatile so the worker loop sees
	 * stop()'s write.
	 */
	private volatile boolean		mRequestExit ;
	/**
	 * Never reset, so the raw output format is reported at most once per instance, even across
	 * repeated start() calls.
	 */
	private boolean		mAlreadyReportOutputFormatChanged ;
	
	private Surface mDisplaySurface ;
	
	private OutputGlesBufferSurface mOutputSurfaceHolder ;
	
	private Object mSyncObjThreadStart = new Object() ;
	private Thread mThread ;
	
	private Decoder.DecodedFrame.ReleaseCallbackIf mReleaseCallbackIf = new Decoder.DecodedFrame.ReleaseCallbackIf() {
		@Override
		public void onRelease(Object owner, int outSlotIndex) {
			if (owner != null) {
				((OutputRgbSurface)owner).releaseOutBufferSlot(outSlotIndex);
			}
		}
	};
	
	public GlesVideoDecoder(Demuxer demux, MediaFormat mediaFormat, Decoder.Listener listener, Surface surface, MediaWorkerThread.Callbacks workerThreadCallbacks) {
		super(demux, mediaFormat, listener, workerThreadCallbacks);
		
		mDisplaySurface = surface ;
	}
	
	// just for GlesVideoDecoder
	public boolean configure(int smallestSidePixelsSpecified) {
		// Takes effect only if called before start(), since _doConfigure() reads it on the worker
		// thread when computing the target size.
		mSmallestSidePixels = smallestSidePixelsSpecified ;
		MLogger.log(TAG, "configure(), .smallestSidePixels="+smallestSidePixelsSpecified+", .mSmallestSidePixels="+mSmallestSidePixels);
		return true ;
	}
	
	/**
	 * Runs on the worker. It computes the target size, reports it once as a video/raw format,
	 * creates a decoder for the track's MIME type and binds it to the display surface if one was
	 * given, otherwise to a new offscreen surface of the target size. The reported size is the
	 * scaled target even when decoding to the display surface. Creation failures are rethrown as
	 * IllegalStateException so _threadMain() handles them like a configure failure.
	 */
	private void _doConfigure () {
		_updateTargetResolution (mMediaFormat) ;
		
		if (mAlreadyReportOutputFormatChanged == false) {
			// now construct the decoded output format
			MediaFormat outFormat = MediaFormat.createVideoFormat("video/raw", mDestWidth, mDestHeight) ;
			if (mListener != null)
				mListener.onOutputMediaFormatChanged(outFormat) ;
			mAlreadyReportOutputFormatChanged = true ;
		}
		
		String command = mMediaFormat.getString(MediaFormat.KEY_MIME) ;
        
		try {
			mMediaCodec = MediaCodec.createDecoderByType(command) ;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage()) ;
		}
		
        if (mDisplaySurface == null) {
        	MLogger.log(TAG, "Create OutputGlesBufferSurface(), .mDestWidth="+mDestWidth+", .mDestHeight="+mDestHeight);
        	mOutputSurfaceHolder = new OutputGlesBufferSurface(mDestWidth, mDestHeight) ;
        	MLogger.log(TAG, "before mMediaCodec.configure()(gles/dec) : .mMediaFormat="+mMediaFormat);
        	mMediaCodec.configure(mMediaFormat, mOutputSurfaceHolder.getSurface(), null, 0) ;
        }
        else {
        	mMediaCodec.configure(mMediaFormat, mDisplaySurface, null, 0) ;
        }
				
	}
	
	private void _threadMain() {
		
		MLogger.log(TAG, "worker thread _threadMain() entered");
		
		try {
			_doConfigure() ;
		}
		catch (IllegalStateException e) {
			if (mListener != null) {
             	mListener.onError(-3);
             }
             MLogger.log(TAG, "_doConfigure : exception e="+e.getMessage());
             // Wakes start() even on failure so it does not stay blocked; the worker then ends
             // without starting the codec.
             synchronized (mSyncObjThreadStart) {
             	mSyncObjThreadStart.notify() ;
             }
             return ;
		}
		
		mMediaCodec.start() ;
		
        // The cached input buffer array is what driveFeedInput() indexes, so feeding relies on
        // this having run first.
        mInputBufs = mMediaCodec.getInputBuffers() ;
        mOutputBufs = mMediaCodec.getOutputBuffers() ;
        
        // signal the 'start()' call that we have entered into main loop
        synchronized (mSyncObjThreadStart) {
        	mSyncObjThreadStart.notify() ;
        }
        
		// One BufferInfo is reused for every dequeue, so listeners get the same object each frame
		// and must copy its fields if they keep them past the callback.
		MediaCodec.BufferInfo outBufInfo = new MediaCodec.BufferInfo() ;
        while (mRequestExit == false) {
            int decoderStatus ;
            try {
            	// The timeout is in microseconds; returning periodically lets the loop recheck
            	// mRequestExit when no output arrives.
            	decoderStatus = mMediaCodec.dequeueOutputBuffer(outBufInfo, 100000);	// hang till 100ms
            } catch (IllegalStateException e) {
            	if (mListener != null) {
                	mListener.onError(-3);
                }
                MLogger.log(TAG, "mMediaCodec.dequeueOutputBuffer : exception e="+e.getMessage());
                break ;
            }

            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet.
            	MLogger.log(TAG, "_threadMain() - case INFO_TRY_AGAIN_LATER");
            	continue;
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            	// just ignore this
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                MediaFormat newFormat = mMediaCodec.getOutputFormat() ;
                MLogger.log(TAG, "decoded output format=" + newFormat);
            } else if (decoderStatus < 0) {
            	MLogger.log(TAG, "decoder encounter error decoderStatus="+decoderStatus);
            } else {
            	// With a display surface the buffer is only rendered and the end-of-stream flag is
            	// not examined, so the loop keeps running until stop().
            	if (mDisplaySurface != null) {
	                mMediaCodec.releaseOutputBuffer(decoderStatus, true);
            	}
            	else if (mOutputSurfaceHolder != null){
            		// End-of-stream is reported as a frame with null data carrying the final
            		// buffer info, after which the worker leaves its loop.
            		if ((outBufInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            			if (mListener != null) {
                			Decoder.DecodedFrame f = new Decoder.DecodedFrame() ;
                			f.data = null ;
                			f.bufferInfo = outBufInfo ;
                			mListener.onFrameDecoded(f) ;
                		}
            			mRequestExit = true ;
            			continue ;
            		}
            		
            		// Passing render=true sends the decoded image to the offscreen holder's
            		// surface, which the loop below waits on before drawing.
            		mMediaCodec.releaseOutputBuffer(decoderStatus, true);
            		
            		// wait up to 3 times for the frame to reach the GLES surface
            		boolean waitGlesFrameAvailableOK = false;
            		for (int i = 0; i <= 2; i++) {
                		if (true == (mOutputSurfaceHolder.awaitNewImage())) {
                			waitGlesFrameAvailableOK = true ;
                			break ;
                		}
                	}
            		
            		if (waitGlesFrameAvailableOK) {
            			// On this path the listener gets only the buffer info; f.data is not set.
            			mOutputSurfaceHolder.drawImage() ;
            			// pass the decoded frame to the 'Listener'
                		if (mListener != null) {
                			Decoder.DecodedFrame f = new Decoder.DecodedFrame() ;
                			f.bufferInfo = outBufInfo ;
                			mListener.onFrameDecoded(f) ;
                		}
            		}
            		else {
            			// A frame that never arrives is reported as an error, but the loop goes on
            			// to the next output buffer.
            			if (mListener != null) {
                        	mListener.onError(-3);
                        }
            			MLogger.log(TAG, "mOutputSurfaceHolder.awaitNewImage() failed 3 times, so escalate this illegal state exception.");
            		}
            	}
            }
        }
        
		MLogger.log(TAG, "worker thread _threadMain() ended.");
	} // of _threadMain()
    
	@Override 
	public void start() {
		mThread = new MediaWorkerThread (GlesVideoDecoder.class.getSimpleName(), mWorkerThreadCallbacks, new Runnable() {
			@Override
			public void run() {
				_threadMain() ;
			}
		}) ;
		
		// The lock is held while the thread starts and is released only by wait(), so the worker's
		// notify under the same lock cannot come before start() is waiting. start() returns once
		// the codec is running or configuration has failed.
		synchronized (mSyncObjThreadStart) {
			mThread.start() ;
			try {
        		mSyncObjThreadStart.wait();
        	} catch (InterruptedException e) {
        		MLogger.log(TAG, "start()", e.fillInStackTrace()) ;
        	}
		}
	} // of start()
	
	@Override 
	public void stop() {
		MLogger.log(TAG, "stop() entered") ;
		
		if (mThread != null) {
			if (mThread.isAlive()) {
				// The worker polls this flag between dequeues, so join() returns only after its
				// current dequeue or frame handling finishes.
				mRequestExit = true ;
				try {
					mThread.join() ;
				} catch (InterruptedException e) {
					MLogger.log(TAG, "stop()", e.fillInStackTrace());
				}
			}
			mThread = null ;
		}
		
		if (mMediaCodec != null) {
			try {
				// The codec is torn down only after the worker has been joined, so the worker is
				// no longer using it.
				mMediaCodec.stop() ;
        		mMediaCodec.release() ;
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
			mMediaCodec = null ;
		}
		if (mOutputSurfaceHolder != null) {
			mOutputSurfaceHolder.release() ;
			mOutputSurfaceHolder = null ;
		}
		
		MLogger.log(TAG, "stop() ended") ;
	}
	
	@Override 
	public boolean driveFeedInput() {
		int inputBufIndex ;
		boolean ret = false ;
		
        try {
        	inputBufIndex = mMediaCodec.dequeueInputBuffer(1000*1000);	// -1 is infinite wait, 1000 * 1000 is 1 second
        } catch (IllegalStateException e) {
            if (mListener != null) {
            	mListener.onError(-3);
            }
            MLogger.log(TAG, "driveFeedInput() - mMediaCodec.dequeueInputBuffer : exception e="+e.getMessage());
      	  	return false ;
        }
	        
		if (inputBufIndex >= 0) {
			ByteBuffer inputBuf = mInputBufs[inputBufIndex] ;
			inputBuf.clear() ;
			Demuxer.AUInfo auInfo = new Demuxer.AUInfo() ;
			if (mDemuxer.fetchVideoAU(inputBuf, auInfo) == false) {
				MLogger.log(TAG, "fetchVideoAU() failed!") ;
				mMediaCodec.queueInputBuffer(inputBufIndex, 0, 0, 0, 0) ;
			}
			else {
		          if (auInfo.isEOS) {
		        	  MLogger.log(TAG, "driveFeedInput() End-Of-Stream to MediaCodec");
		              // The flag is queued together with the AU's size and timestamp, so a final
		              // AU delivered with isEOS is still decoded.
		              mMediaCodec.queueInputBuffer(inputBufIndex, 0, auInfo.auSize, auInfo.auPTSUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		          } 
		          else {
		        	  // queue one access unit to the decoder
		              mMediaCodec.queueInputBuffer(inputBufIndex, 0, auInfo.auSize, auInfo.auPTSUs, 0);
		          }
		          
		          ret = true ;
			}
		}
		else {
			MLogger.log(TAG, "driveFeedInput() failed to dequeue InputBuffer, seems hang?") ;
		}
		
        return ret ;
	}
	
	/***************************************/
	/********** PRIVATE FUNCTIONS **********/
	/***************************************/

	// scales the long side to mSmallestSidePixels for the short side, rounded up to a multiple of 32
    private int _getLongLineSize(int shortLineSize, int longLineSize) {
    	// Example with mSmallestSidePixels 480 and a 1920x1080 source: 1920/1080 * 480 = 853.3,
    	// truncated to 853; 853 % 32 = 21, so 11 is added, giving 864. Exact multiples of 32 are
    	// left unchanged.
    	float f = (float)longLineSize / (float)shortLineSize ;
    	int retValue = (int)(f*mSmallestSidePixels) ;
    	int modValue = retValue % 32 ;
    	if (modValue > 0) 
    		retValue += (32 - modValue) ;
    	return retValue ;
    }
   
	private void _updateTargetResolution(MediaFormat mediaFormat) {
        int sideA = mediaFormat.getInteger(MediaFormat.KEY_WIDTH) ;
        int sideB = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT) ;
        
        // The shorter source side maps to mSmallestSidePixels and the other side keeps the aspect
        // ratio, so a 720x1280 portrait source gives 480x864. Square sources take the landscape
        // branch.
        if (sideA < sideB) {
        	// Portrait video case
        	mDestWidth = mSmallestSidePixels ;
        	mDestHeight = _getLongLineSize (sideA, sideB) ;
        }
        else {
        	// Landscape video case
        	mDestHeight = mSmallestSidePixels ;
        	mDestWidth = _getLongLineSize (sideB, sideA) ;
        }
	}
} // of 'class GlesVideoDecoder'
