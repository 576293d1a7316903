/*
 * Decodes one video track with MediaCodec on a worker thread. If a display Surface is given,
 * frames are rendered straight to it. Otherwise they go to an off-screen RGB surface, are copied
 * into slot buffers and handed to the listener. start() spawns the thread, which configures and
 * starts the codec and then lets start() return. After that, each driveFeedInput() call pushes one
 * Demuxer access unit into the codec while the thread drains its output. Each delivered RGB frame
 * holds a slot until its release hook returns it. stop() raises the exit flag, joins the thread,
 * then tears down the codec and the surface.
 */
package com.brirenix.media2.dec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.brirenix.media2.demux.Demuxer;
import com.brirenix.media2.effect.IVideoEffect;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.util.MediaWorkerThread;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Off-screen frames are scaled so their shorter side equals mSmallestSidePixels and their longer
 * side is rounded up to a multiple of 32.
 */
@TargetApi(16)
public class RgbVideoDecoder extends Decoder {

	private static final String TAG = "RgbVideoDecoder";
	
	private Thread mThread;
	private Surface mDisplaySurface = null;
	/**
	 * Volatile because stop() and the EOS branch set it while the worker loop polls it between
	 * codec calls.
	 */
	private volatile boolean mRequestExit;
	private OutputRgbSurface mGlFBOSurfaceHolder;
	private IVideoEffect mVideoEffect;
	private boolean mAlreadyReportOutputFormatChanged;
	/**
	 * Static, so a configure() call on any instance changes it for all of them. It is read only
	 * when _doConfigure() runs on the worker thread, so it must be set before start() to affect
	 * this decoder.
	 */
	private static int mSmallestSidePixels = 480;
	private int mDestWidth,mDestHeight;
	
	public RgbVideoDecoder( Demuxer demux, MediaFormat mediaFormat, 
			Listener listener, Surface displaySurface, MediaWorkerThread.Callbacks workerThreadCallbacks,
			IVideoEffect videoEffect
			) {
		super(demux,mediaFormat,listener,workerThreadCallbacks);
		mDisplaySurface = displaySurface;
		mVideoEffect = videoEffect;
	}
	
	public boolean configure(int smallestSidePixels)
	{
		mSmallestSidePixels = smallestSidePixels;
		MLogger.log(TAG, "configure(), .smallestSidePixels="
					+smallestSidePixels
					+", .mSmallestSidePixels="
					+mSmallestSidePixels);
		return true;
	}
	
	
	private Object mSyncObjThreadStart = new Object();
	private boolean mThreadStarted;
	
    /**
     * The owner is the OutputRgbSurface passed to setReleaseHook() when the frame was built;
     * releasing returns that slot so the decode loop can dequeue it again. A null owner is
     * ignored.
     */
    private DecodedFrame.ReleaseCallbackIf mReleaseCallbackIf = new DecodedFrame.ReleaseCallbackIf(){
		@Override
		public void onRelease(Object owner, int outputBufferIndex) {
			if ( owner != null ) {
				OutputRgbSurface surface = (OutputRgbSurface) owner;
				surface.releaseOutBufferSlot(outputBufferIndex);
			}
		}};
	
	private void _doConfigure() {
		// The target size must be known before the off-screen surface is created below, because
		// that surface is built with mDestWidth and mDestHeight.
		_updateTargetResolution(mMediaFormat);
		String mime = mMediaFormat.getString(MediaFormat.KEY_MIME);
		try
		{
			// If creation throws, the listener gets error -3 and the codec field is not assigned
			// here; _threadMain() checks for null right after this call.
			mMediaCodec = MediaCodec.createDecoderByType(mime);
		}
		catch(Exception e){
			MLogger.log(TAG, "createDecoderByType() exception e="+e.getMessage());
			if ( mListener != null )
				mListener.onError(-3);
			return;
		}
		
		if ( mDisplaySurface == null ) // Decode into an off-screen RGB surface
		{
			MLogger.log(TAG, "Create CodecOutputSurface(), .mDestWidth="+mDestWidth
					+", .mDestHeight="
					+mDestHeight);
			// With no display surface, the codec renders into this off-screen surface's input
			// Surface, and frames are read back as RGB from its buffer slots.
			mGlFBOSurfaceHolder = new OutputRgbSurface(mDestWidth,mDestHeight);
			mMediaCodec.configure(mMediaFormat, mGlFBOSurfaceHolder.getSurface(), null, 0);
		}
		else
		{
			mMediaCodec.configure(mMediaFormat, mDisplaySurface, null, 0);
		}
	}
	
	private void _threadMain(){
		
		MLogger.log(TAG, "worker thread _threadMain() entered");
		_doConfigure();
		// start() blocks until mThreadStarted is set, so the failure path must still set it and
		// notify; otherwise start() would wait forever.
		if ( mMediaCodec == null ) {
			synchronized(mSyncObjThreadStart){
				mThreadStarted = true;
				mSyncObjThreadStart.notify();
			}
			return;
		}
		
		mMediaCodec.start();
		
		mInputBufs = mMediaCodec.getInputBuffers();
		mOutputBufs = mMediaCodec.getOutputBuffers();
		
				// The signal comes only after the codec is started and its buffer arrays are
				// fetched, so a driveFeedInput() call made right after start() returns finds
				// mInputBufs ready.
				synchronized(mSyncObjThreadStart){
					mThreadStarted = true;
					mSyncObjThreadStart.notify();
				}
		
		int accumulatedExceptionFrames = 0;
		
		MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
		
				while ( !mRequestExit ) {
					int decoderStatus;
					try{
						// The timeout is 100000 µs (100 ms), so the loop rechecks mRequestExit at
						// least that often even when no output arrives.
						decoderStatus = mMediaCodec.dequeueOutputBuffer( bufInfo, 100000);
					}
					catch(IllegalStateException e)
					{
						if ( mListener != null )
							mListener.onError(-3);
						MLogger.log(TAG, "mMediaCodec.dequeueOutputBuffer : exception e="+e.getMessage());
						break;
					}
					// Negative statuses are control codes rather than buffer indexes. Each is
					// logged or ignored and the loop polls again; only an index of zero or more
					// reaches the rendering code.
					if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
						// no output available yet
				    	MLogger.log(TAG, "_threadMain() - case INFO_TRY_AGAIN_LATER");
				    	continue;
					} else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				        // not important for us, since transferred data to a intermediate buffer.
						continue;
					} else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						// should happen before receiving buffers, and should only happen once
						MediaFormat newFormat = mMediaCodec.getOutputFormat();
						MLogger.log(TAG, "decoded output format="+newFormat);
						continue;
					} else if (decoderStatus < 0) {
						MLogger.log(TAG, "decoder encounter error decoderStatus="+decoderStatus);
						continue;
					}
					
					if ( mDisplaySurface != null )
					{
						// Display mode: releasing with render set to true shows the frame on the
						// caller's surface, and no DecodedFrame is reported.
						mMediaCodec.releaseOutputBuffer(decoderStatus, true /* dec surface display valid */);
					}
					else if ( mGlFBOSurfaceHolder != null )
					{
						// Reported once, on the first real output buffer. It carries the scaled
						// target size, not the codec's own output size.
						if ( mAlreadyReportOutputFormatChanged == false )
						{
							MediaFormat outputFormat = MediaFormat.createVideoFormat(
									"video/raw",
									mDestWidth,
									mDestHeight);
							if ( mListener != null )
							{
								mListener.onOutputMediaFormatChanged(outputFormat);
							}
							mAlreadyReportOutputFormatChanged = true;
						}
						
						// On end of stream the listener gets the last RGB buffer with no release
						// hook, and the exit flag ends the loop after this iteration.
						if ( (bufInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 ){
							//Send EOS to user
							if ( mListener != null ) {
								DecodedFrame decodedFrame = new DecodedFrame();
									decodedFrame.data = mGlFBOSurfaceHolder.getLastRGBBuffer();
									decodedFrame.bufferInfo = bufInfo;
								mListener.onFrameDecoded(decodedFrame);
							}
							mRequestExit = true;
						}
						else{
							
							// Render Surface by setting decoder output buffer valid
							mMediaCodec.releaseOutputBuffer(decoderStatus, true /* dec surface display valid */);
							
							int curRGBBufferSlot = -1;
							// Polls every 20 ms until a slot is free, which happens when a
							// consumer releases an earlier frame through its hook, or until exit
							// is requested.
							while ( curRGBBufferSlot < 0 && mRequestExit == false )
							{
								curRGBBufferSlot = mGlFBOSurfaceHolder.dequeueWritableOutBufferSlot();
								if ( curRGBBufferSlot < 0 )
								{
									try {
										Thread.sleep(20);
									} catch (InterruptedException e) {
									}
								}
							}
							if ( curRGBBufferSlot >= 0)
							{
							System.nanoTime();
							int waitNewImageTryTimes = 0;
							boolean isThisFrameFailed = false;
							
								// Waits for the rendered image to reach the off-screen surface,
								// retrying after exceptions. On the third consecutive exception
								// the frame is marked failed.
								for(;;){
									// Wait new decoded image if the rendering surface of decoder is valid.
									if ( mRequestExit )
										break;
									waitNewImageTryTimes++;
									boolean isException = false;
									try {
										mGlFBOSurfaceHolder.awaitNewImage();
									} catch (RuntimeException e) {
										isException = true;
										MLogger.log(TAG, "mGlFBOSurfaceHolder.awaitNewImage() exception e="+e.getMessage());
									}
									
									if ( isException == false )
										break;
									
									if ( waitNewImageTryTimes >= 3 ){
										isThisFrameFailed = true;
										break;
									}
								}
								
								if ( isThisFrameFailed ){
									accumulatedExceptionFrames++;
									mGlFBOSurfaceHolder.releaseOutBufferSlot(curRGBBufferSlot);
									if ( accumulatedExceptionFrames >= 5) {
										if ( mListener != null ){
											mListener.onError(-3);
										}
									}
									continue;
								}
								accumulatedExceptionFrames = 0;
								// Render image
							mGlFBOSurfaceHolder.drawImage(true);
							try {
								// With an effect, it is applied using the frame's presentation
								// time; otherwise the frame is saved as-is. An IOException is only
								// logged, and the frame is still delivered.
								if ( mVideoEffect != null )
									mGlFBOSurfaceHolder.applyEffect(mVideoEffect,bufInfo.presentationTimeUs);
								else
									mGlFBOSurfaceHolder.saveFrame(null);
							} catch (IOException e) {
								MLogger.log(TAG, "_threadMain(), mGlFBOSurfaceHolder.saveFrame() exception",e.fillInStackTrace());
							}
									
							if ( mListener != null ) {
								DecodedFrame decodedFrame = new DecodedFrame();
								// The current slot's buffer and index are captured before
								// doneWritableOutBuffer(). The release hook later returns that
								// same index through mReleaseCallbackIf.
								OutputRgbSurface.OutputBufferItem outBufItem = mGlFBOSurfaceHolder.getCurOutputBuffer();
								decodedFrame.data = outBufItem.byteBuffer;
								decodedFrame.bufferInfo = bufInfo;
								decodedFrame.setReleaseHook(mReleaseCallbackIf, mGlFBOSurfaceHolder, outBufItem.index);
								mGlFBOSurfaceHolder.doneWritableOutBuffer();
								
								
								mListener.onFrameDecoded(decodedFrame);
							}
							
							}
							
						}
					}
		}
		
		MLogger.log(TAG, "worker thread _threadMain() ended.");
	}
	
	@Override
	public void start() {
		mThreadStarted = false;
		mThread = new MediaWorkerThread(RgbVideoDecoder.class.getSimpleName(), mWorkerThreadCallbacks,
				new Runnable() {
					
					@Override
					public void run() {
						_threadMain();
					}
				});
		mThread.start();
		// Waits until the worker has either started the codec or failed to create it; both paths
		// set mThreadStarted.
		synchronized(mSyncObjThreadStart){
			try {
				while ( !mThreadStarted )
					mSyncObjThreadStart.wait();
			} catch (InterruptedException e) {
				MLogger.log(TAG, "start()", e.fillInStackTrace());
			}
		}
	}

	@Override
	public void stop() {
		MLogger.log(TAG, "stop() entered");
		if ( mThread != null ) {
			if ( mThread.isAlive() ){
				// The worker sees the flag within one 100 ms dequeue timeout or one 20 ms slot
				// poll, and join() waits for it to leave the loop.
				mRequestExit = true;
				MLogger.log(TAG, "stop() before mThread.join()");
				try {
					mThread.join();
				} catch (InterruptedException e) {
					MLogger.log(TAG, "stop()", e.fillInStackTrace());
				}
				MLogger.log(TAG, "stop() after mThread.join()");
			}
			mThread=null;
		}
		// The codec is stopped and released before the surface it renders into is released.
		if ( mMediaCodec != null ) {
			mMediaCodec.stop();
			mMediaCodec.release();
			mMediaCodec = null;
		}
		if ( mGlFBOSurfaceHolder != null ) {
			mGlFBOSurfaceHolder.release();
			mGlFBOSurfaceHolder = null;
		}
		MLogger.log(TAG, "stop() ended");
	}

	@Override
	public boolean driveFeedInput() {
		int indexIn;
		try
		{
			// Waits up to 1000000 µs (1 s) for a free input buffer. A negative index is treated as
			// a stall and returns false.
			indexIn = mMediaCodec.dequeueInputBuffer(1000000);
		}
		catch(IllegalStateException e)
		{
			if ( mListener != null )
				mListener.onError(-3);
			MLogger.log(TAG, "driveFeedInput() - mMediaCodec.dequeueInputBuffer : exception e="+e.getMessage());
			return false;
		}
		if (indexIn >= 0) {
			ByteBuffer buf = mInputBufs[indexIn];
			buf.clear();
			
			Demuxer.AUInfo auInfo = new Demuxer.AUInfo();
			
			if ( !mDemuxer.fetchVideoAU(buf, auInfo) ){
				MLogger.log(TAG, "fetchVideoAU() failed!");
				// The dequeued input index is queued back empty, with size 0 and no flags, so the
				// codec does not lose that buffer when the demuxer fetch fails.
				mMediaCodec.queueInputBuffer(indexIn, 0, 0, 0, 0);
				return false;
			}
			
			// The Demuxer's EOS paths leave AUInfo at its defaults, so end of stream is queued
			// with size 0 and timestamp -1, carrying only the flag.
			if ( auInfo.isEOS ){
				MLogger.log(TAG, "driveFeedInput() End-Of-Stream to MediaCodec");
				mMediaCodec.queueInputBuffer(indexIn, 0, auInfo.auSize, auInfo.auPTSUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			}
			else{
				mMediaCodec.queueInputBuffer(indexIn, 0, auInfo.auSize, auInfo.auPTSUs, 0);
			}
			return true;	
		}
		else {
			MLogger.log(TAG, "driveFeedInput() failed to dequeue InputBuffer, seems hang?");
			return false;
		}
	}

	/**
	 * Scales mSmallestSidePixels by the long/short ratio and rounds up to a multiple of 32.
	 * Example: short 720, long 1280, smallest 480 gives ratio 1.777…, 853 after truncation, 853 %
	 * 32 = 21, so 853 + 11 = 864.
	 */
	private int _getLongLineSize(int rotatedSrcWidth, int rotatedSrcHeight){
		float ratio = (float)rotatedSrcHeight / rotatedSrcWidth;
		int size= (int) ( ratio * mSmallestSidePixels );
		int mod = size % 32; // round up to a multiple of 32
		if ( mod > 0 )
			size += (32 - mod);
		return size;
	}
	
	private void _updateTargetResolution(MediaFormat mediaFormat){
		final int srcWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
		final int srcHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
		
		// Portrait sources fix the width, others fix the height. A 1280x720 source with 480
		// becomes 864x480, 720x1280 becomes 480x864, and a square 720x720 becomes 480x480.
		if ( srcWidth < srcHeight ){
			mDestWidth = mSmallestSidePixels;
			mDestHeight = _getLongLineSize(srcWidth,srcHeight);
		}
		else{
			mDestHeight = mSmallestSidePixels;
			mDestWidth = _getLongLineSize(srcHeight,srcWidth);
		}
	}
}
