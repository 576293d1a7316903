/*
 * Runs one video transcode by trying the GLES, RGB and RGB-with-x264 pipelines in that order,
 * running each attempt on its own worker thread and blocking until it ends. Within a path, a
 * decode error (-2) triggers a retry at an output smallest side 16 pixels smaller, and a codec
 * illegal state (-3) triggers a retry until a shared count reaches 3. Success (0) and
 * unrecoverable (-1) end the path. For GLES and RGB, the outcome of the first finished attempt on
 * this device is saved in DeviceMediaCapsInfo. Later, a path that succeeded before is forced and
 * throws if it fails, while a path that failed before is skipped. stop() sets a flag and forwards
 * to the running pipeline; once a path's loop sees the flag, that path returns true.
 */
package com.brirenix.media2.transcode;

import android.os.Build;

import com.brirenix.common.DeviceMediaCapsInfo;
import com.brirenix.media2.ProcessCallback;
import com.brirenix.media2.effect.IVideoEffect;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.policy.VideoEncodeFormatPolicy;

public class VideoTranscoder
{
	private final static String TAG = "VideoTranscoder";
	
	/**
	 * The constructor clears this when a video effect is given, because only the RGB-based
	 * pipelines receive mVideoEffect.
	 */
	private boolean gEnabledGlesTranscoder = true;
	private boolean gEnabledRGBTranscoder  = true;
	private boolean gEnabledRGBX264Transcoder  = true;
	
	private ProcessCallback mProgressCallback;
	private String mSrcVideoPath;
	private String mDstVideoPath;
	
	/**
	 * These are volatile because stop() and isAlive() read them while run() is blocked waiting for
	 * the worker thread.
	 */
	private volatile boolean mAlive;
	private volatile TranscodePipelineThread mPipelineThread;
	/**
	 * Shrinking from decode-error retries applies to this instance only. Each retry subtracts 16,
	 * so 480 reaches 320 after 10 retries.
	 */
	private int mOutputSmallestSidePixels = 480;
	
	/**
	 * Each -2 result shrinks the size by 16; going below 320 ends the path with -1.
	 */
	private final static int SMALLEST_SIDE_SHRINK_STEP = 16;
	private final static int SMALLEST_SIDE_MINIMAL_ALLOW_LEN = 320;
	private final static int MAX_TIMES_TRY_CODEC_ILLEGAL_STATE = 3;
	
	/**
	 * Never reset, so -3 results from every path and attempt of this instance add to one count.
	 */
	private int mIllegalStateTryTimes;
	private volatile boolean mStopRequested;
	private IVideoEffect mVideoEffect;
	
	public VideoTranscoder(IVideoEffect videoEffect)
	{
		mIllegalStateTryTimes = 0;
		mVideoEffect = videoEffect;
		
		mAlive = true;
		
		if(videoEffect != null)
		{
			gEnabledGlesTranscoder = false;
		}
	}
	
	public VideoTranscoder()
	{
		this(null);
	}
	
	/**
	 * Returns true from construction until run() returns or throws, whether or not the transcode
	 * succeeded.
	 */
	public boolean isAlive()
	{
		return mAlive;
	}
	
	/**
	 * mAlive is cleared when _run_impl returns or throws.
	 */
	public void run(String inputFilepath, String outputFilepath, ProcessCallback progressCb) 
			throws Exception
	{
		try
		{
			_run_impl(inputFilepath, outputFilepath, progressCb);
		}
		finally
		{
			mAlive = false;
		}
	}
	
	/**
	 * Each path method returns true for success or stop, returns false to pass on to the next
	 * path, or throws; the final throw happens only if the x264 path returns false, which it does
	 * only when gEnabledRGBX264Transcoder is false.
	 */
	public void _run_impl(String inputFilepath, String outputFilepath, ProcessCallback progressCb)
			throws Exception
	{
		mSrcVideoPath = inputFilepath;
		mDstVideoPath = outputFilepath;
		mProgressCallback = progressCb;
		
		boolean bOk = false;
		
		// The first checking. gles
		bOk = _run_impl_gles();
		if(bOk)
		{
			return;
		}
		else
		{
			// The second checking. rgb
			bOk = _run_impl_rgb();
			if(bOk)
				return;
			
			// The rgb_x264
			bOk = _run_impl_x264();
			if(bOk)
				return;
		}
		
		throw new RuntimeException("Video transcoding failure runtime exception!");
	}
	
	// Result codes: 99999 = no previous attempt, 0 = success, -1 = unrecoverable,
	// -2 = video decode error, -3 = codec illegal state.
	private boolean _run_impl_gles() throws Exception
	{
		boolean bOk = false;
		
		int prevTranscodeResult = 0;
		int curTranscodeResult = 0;
		
		if(gEnabledGlesTranscoder)
		{
			// Below API 18, GLES is skipped and the RGB path runs.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
				return false;
			
			// On the first run on this device, attempts repeat until 0 or -1, and the result is
			// saved for later runs.
			if(!DeviceMediaCapsInfo.getGlesTriedFlag()) // GLES not tried yet on this device
			{
				MLogger.log(TAG, "First time try GLES transcoder...");
				// 99999 makes _tryTranscode do one plain attempt. After that, each attempt's code
				// decides the next one; any code other than 0, -1, -2 or -3 makes the next
				// _tryTranscode call throw.
				prevTranscodeResult = 99999;
				curTranscodeResult = 0;
				
				while(true)
				{
					if(!mStopRequested)
					{
						curTranscodeResult = _tryTranscode(
								TranscoderType.TRANSCODER_GLES, 
								prevTranscodeResult
								);
						if(curTranscodeResult == -1)
						{
							MLogger.log(TAG, "Transcoding break for TRANSCODE_UNRECOVERABLE error.");
							break;
						}
						else if(curTranscodeResult == 0)
						{
							MLogger.log(TAG, "Transcoding break for success.");
							break;
						}
					}
					else
					{
						return true;
					}
					
					prevTranscodeResult = curTranscodeResult;
				}
				
				// The flags are saved only when no stop was requested, so a stopped first attempt
				// leaves GLES untried for the next run.
				if(!mStopRequested)
				{
					// Set the tried gles's status
					DeviceMediaCapsInfo.setGlesTriedFlag(true);
					DeviceMediaCapsInfo.setGlesTriedStatus( ( curTranscodeResult == 0) );
					
					if(curTranscodeResult == 0)
					{
						MLogger.log(TAG, "First time try GLES is OK.");
						bOk = true;
					}
					else
					{
						bOk = false;
					}
				}
				else
				{
					return true;
				}
				
				return bOk;
			}
			else// Now, enforce to follow the glesTriedStatus
			{	
				// GLES succeeded on this device before, so a failure now throws instead of falling
				// back to RGB.
				if(DeviceMediaCapsInfo.getGlesTriedStatus()) // Has tried gles successfully, then follow it by force.
				{
					prevTranscodeResult = 99999;
					curTranscodeResult = 0;
					
					while(true)
					{
						if(!mStopRequested)
						{
							curTranscodeResult = _tryTranscode(
									TranscoderType.TRANSCODER_GLES, 
									prevTranscodeResult
									);
							if(curTranscodeResult == -1)
							{
								MLogger.log(TAG, "Transcoding break for TRANSCODE_UNRECOVERABLE error.");
								break;
							}
							else if(curTranscodeResult == 0)
							{
								MLogger.log(TAG, "Transcoding break for success.");
								break;
							}
						}
						else
						{
							return true;
						}
						
						prevTranscodeResult = curTranscodeResult;
					}
					
					if(!mStopRequested)
					{
						bOk = (curTranscodeResult == 0) ? true : false;
						MLogger.log(TAG, "Since we previously tried GLES OK, now return from GLES path, result=" + bOk);
						if(!bOk)
						{
							throw new RuntimeException("GLES Video transcoding failure runtime exception!");
						}
					}
					else
					{
						return true;
					}
					
					return bOk;
				}
				
				// bOk is still false here, so _run_impl goes on to the RGB path.
				MLogger.log(TAG, "Fall through to other path even >=JB4.3. Cauz gles failed.");
				
				return bOk;
			}
		}
		else
		{
			return bOk;
		}
	}
	
	private boolean _run_impl_rgb() throws Exception
	{
		boolean bOk = false;
		
		int prevTranscodeResult = 0;
		int curTranscodeResult = 0;
		
		if(gEnabledRGBTranscoder)
		{
			// The YUV420SP UV order is detected only while it is still 0 and the policy reports
			// YUV420SP support, and this runs before any RGB attempt.
			if( (DeviceMediaCapsInfo.getYUV420SPUVOrder() == 0) // UV order not detected yet
					&& VideoEncodeFormatPolicy.instance().checkSupportYUV420SP() )
			{
				MLogger.log(TAG, "First time go RGB transcoder path, do DeviceMediaCapsInfo.detectYUV420SPUVOrder()");
				DeviceMediaCapsInfo.detectYUV420SPUVOrder();
			}
			
			// The size may already be below 320 from earlier shrinking in this run. In that case
			// this throws before any attempt.
			if(mOutputSmallestSidePixels < SMALLEST_SIDE_MINIMAL_ALLOW_LEN)
			{
				MLogger.log(TAG, "No need to do transcoding because " 
						+ SMALLEST_SIDE_MINIMAL_ALLOW_LEN + ">mOutputSmallestSidePixels:" + mOutputSmallestSidePixels);
				
				throw new RuntimeException("Video transcoding failure runtime exception! " 
						+ SMALLEST_SIDE_MINIMAL_ALLOW_LEN + ">mOutputSmallestSidePixels");
			}
			
			// On the first RGB run on this device, this uses the same loop and saved-flag pattern
			// as the GLES first run.
			if(!DeviceMediaCapsInfo.getRGBTriedFlag())
			{
				prevTranscodeResult = 99999;
				curTranscodeResult = 0;
				
				while(true)
				{
					if(!mStopRequested)
					{
						curTranscodeResult = _tryTranscode(
								TranscoderType.TRANSCODER_RGB, 
								prevTranscodeResult
								);
						if(curTranscodeResult == -1)
						{
							MLogger.log(TAG, "RGB-path : Transcoding break for TRANSCODE_UNRECOVERABLE error.");
							break;
						}
						else if(curTranscodeResult == 0)
						{
							MLogger.log(TAG, "RGB-path : Transcoding break for success.");
							break;
						}
					}
					else
					{
						return true;
					}
					
					prevTranscodeResult = curTranscodeResult;
				}
				
				if(!mStopRequested)
				{
					// Set the tried RGB's status
					DeviceMediaCapsInfo.setRGBTriedFlag(true);
					DeviceMediaCapsInfo.setRGBTriedStatus
							( ( curTranscodeResult == 0) );
					
					if(curTranscodeResult == 0)
					{
						bOk = true;
					}
					else
					{
						bOk = false;
					}
				}
				else
				{
					return true;
				}
			}
			else// Now, enforce to follow the rgbTriedStatus
			{	
				// RGB succeeded on this device before, so a failure now throws instead of going on
				// to x264.
				if(DeviceMediaCapsInfo.getRGBTriedStatus()) // Has tried rgb successfully, then follow it by force.
				{
					prevTranscodeResult = 99999;
					curTranscodeResult = 0;
					
					while(true)
					{
						if(!mStopRequested)
						{
							curTranscodeResult = _tryTranscode(
									TranscoderType.TRANSCODER_RGB, 
									prevTranscodeResult
									);
							if(curTranscodeResult == -1)
							{
								MLogger.log(TAG, "RGB-path : Transcoding break for TRANSCODE_UNRECOVERABLE error.");
								break;
							}
							else if(curTranscodeResult == 0)
							{
								MLogger.log(TAG, "RGB-path : Transcoding break for success.");
								break;
							}
						}
						else
						{
							return true;
						}
						
						prevTranscodeResult = curTranscodeResult;
					}
					
					if(!mStopRequested)
					{
						bOk = (curTranscodeResult == 0) ? true : false;
						if(!bOk)
						{
							throw new RuntimeException("RGB Video transcoding failure runtime exception!");
						}
					}
					else
					{
						return true;
					}
				}
				else
				{	
					// RGB failed on this device before, so no RGB attempt is made and x264 runs
					// next.
					MLogger.log(TAG, "Fall through to other path. Cauz RGB path failed.");
					
					bOk = false;
				}
			}
		}
		else
		{
			bOk = false;
		}

		return bOk;
	}
	
	private boolean _run_impl_x264() throws Exception
	{
		boolean bOk = false;
		// The x264 path has no saved device flag; it is attempted whenever enabled and throws on
		// any final code other than 0.
		if(gEnabledRGBX264Transcoder)
		{
			int prevTranscodeResult = 0;
			int curTranscodeResult = 0;
			
			prevTranscodeResult = 99999;
			curTranscodeResult = 0;
			
			while(true)
			{
				if(!mStopRequested)
				{
					curTranscodeResult = _tryTranscode(
							TranscoderType.TRANSCODER_RGB_X264, 
							prevTranscodeResult
							);
					if(curTranscodeResult == -1)
					{
						MLogger.log(TAG, "RGB_X264-path : Transcoding break for TRANSCODE_UNRECOVERABLE error.");
						break;
					}
					else if(curTranscodeResult == 0)
					{
						MLogger.log(TAG, "RGB_X264-path : Transcoding break for success.");
						break;
					}
				}
				else
				{
					// A stop leaves the loop and the call returns true below.
					break;
				}
				
				prevTranscodeResult = curTranscodeResult;
			}
			
			if(mStopRequested)
			{
				return true;
			}
			
			if(curTranscodeResult != 0)
			{
				throw new RuntimeException("RGB_X264 Video transcoding failure runtime exception!");
			}
			
			bOk = (curTranscodeResult == 0) ? true : false;
		}
		return bOk;
	}
	
	/**
	 * Chooses the next attempt from the previous code and returns its code, or -1 when the size
	 * floor or the illegal-state limit is reached.
	 */
	private int _tryTranscode(TranscoderType transcoderType, int prevTranscodeResult)
	{
		int curTranscodeResult = 0;
		
		if(prevTranscodeResult == 99999)
		{
			curTranscodeResult = _doTranscode(transcoderType);
			
			// A -3 on a plain attempt is also counted, but the limit is checked only after retries
			// that follow a -3.
			if(curTranscodeResult == -3)
			{
				mIllegalStateTryTimes++;
			}
		}
		else if(prevTranscodeResult == -2)
		{
			// Retry with a smaller output resolution after a video decode error
			mOutputSmallestSidePixels -= SMALLEST_SIDE_SHRINK_STEP;
			// Starting at 480, ten decode errors give retries at 464 down to 320; the eleventh
			// shrink reaches 304, so the path ends with -1 without another attempt.
			if(SMALLEST_SIDE_MINIMAL_ALLOW_LEN > mOutputSmallestSidePixels)
			{
				MLogger.log(TAG, "No need to retry by shrinking transcoded resolution, " 
						+ "SMALLEST_SIDE_MINIMAL_ALLOW_LEN > mOutputSmallestSidePixels=" 
						+ mOutputSmallestSidePixels);
				
				curTranscodeResult = -1;
			}
			else
			{
				curTranscodeResult = _doTranscode(transcoderType);
			}
		}
		else if(prevTranscodeResult == -3)
		{
			curTranscodeResult = _doTranscode(transcoderType);
			if(curTranscodeResult == -3)
			{
				mIllegalStateTryTimes++;
			}
			
			// Because the count is shared across paths, the limit can be reached with fewer than
			// three -3 results on this path, and it replaces this attempt's code with -1.
			if( (mIllegalStateTryTimes >= MAX_TIMES_TRY_CODEC_ILLEGAL_STATE) )
			{
				MLogger.log(TAG, "TRANSCODE_CODEC_ILLEGAL_STATE try times exceeds " 
						+ MAX_TIMES_TRY_CODEC_ILLEGAL_STATE + "");
				
				curTranscodeResult = -1;
			}
		}
		else
		{
			// Reached for any previous code that has no retry rule, such as a positive code other
			// than 99999.
			MLogger.log(TAG, "oops! should not go here. lastResultCode=" + prevTranscodeResult);
			throw new RuntimeException("Video transcoding failure runtime exception!");
		}
		
		return curTranscodeResult;
	}
	
	/**
	 * Builds a fresh pipeline for the type with the current paths, size, callback and effect. It
	 * runs the pipeline on a new thread, waits for it to finish and returns its code.
	 */
	private int _doTranscode(TranscoderType transcoderType)
	{
		BaseTranscodePipeline transcodePipeline = null;
		if(transcoderType == TranscoderType.TRANSCODER_GLES)
		{
			transcodePipeline = new GlesTranscodePipeline(
					mSrcVideoPath, 
					mDstVideoPath, 
					mOutputSmallestSidePixels, 
					mProgressCallback
					);
		}
		else if(transcoderType == TranscoderType.TRANSCODER_RGB)
		{
			transcodePipeline = new RgbTranscodePipeline(
					mSrcVideoPath, 
					mDstVideoPath, 
					mOutputSmallestSidePixels, 
					mProgressCallback,
					this.mVideoEffect);
		}
		else if(transcoderType == TranscoderType.TRANSCODER_RGB_X264)
		{
			transcodePipeline = new RgbX264TranscodePipeline(
					mSrcVideoPath, 
					mDstVideoPath, 
					mOutputSmallestSidePixels, 
					mProgressCallback,
					this.mVideoEffect);
		}
		
		// The thread is stored before the stop check, so a concurrent stop() either finds this
		// thread or is seen here; a stop seen here gives -1 and nothing starts.
		mPipelineThread = new TranscodePipelineThread(transcodePipeline);
		if(mStopRequested)
		{
			mPipelineThread = null;
			return -1;
		}
		mPipelineThread.start();
		TranscodePipelineThread.waitForComplete(mPipelineThread);
		int resultCode = mPipelineThread.getResultCode();
		// Cleared after the wait, so a later stop() only sets the flag and does not reach a
		// finished pipeline.
		mPipelineThread = null;
		
		return resultCode;
	}
	
	/**
	 * The flag is set first, so even if no pipeline is running, the path loops return true before
	 * their next attempt.
	 */
	public void stop()
	{
		mStopRequested = true;
		try
		{
			if(null != mPipelineThread)
				mPipelineThread.requestStop();
		}
		catch(Exception e)
		{
			MLogger.log(TAG, "VideoTranscoder.stop() exception e=" + e.getMessage() );
		}
	}
	
	/**
	 * Runs one pipeline's run() and keeps its code. waitForComplete blocks on lockObj until
	 * threadCompleted is set and then joins the thread. resultCode is written before the
	 * synchronized block, so the waiter sees it after taking the lock.
	 */
	private static class TranscodePipelineThread extends Thread
	{
		private int resultCode; 
		private Object lockObj;
		private boolean threadCompleted = false;
		private BaseTranscodePipeline mPipeline;
		
		TranscodePipelineThread(BaseTranscodePipeline pipeline)
		{
			lockObj = new Object();
			mPipeline = pipeline;
		}
		
		@Override
		public void run()
		{
			resultCode = mPipeline.run(); 
			synchronized(lockObj)
			{
				threadCompleted = true;
				lockObj.notifyAll();
			}
		}
		
		public static void waitForComplete(TranscodePipelineThread threadObj)
		{
			synchronized(threadObj.lockObj)
			{
				// The loop guards against wakeups that come before the flag is set; an interrupt
				// is logged and the wait goes on.
				while(!threadObj.threadCompleted)
				{
					try
					{
						threadObj.lockObj.wait();
					}
					catch(InterruptedException e)
					{
						MLogger.log(TAG, "TranscodePipelineThread.waitForComplete()",
								e.fillInStackTrace());
					}
				}
			}
			
			try
			{
				// The join comes after the flag, so the caller returns only after run() has fully
				// ended.
				threadObj.join();
			}
			catch(InterruptedException e)
			{
				MLogger.log(TAG, "TranscodePipelineThread.waitForComplete() : on this.join()",
						e.fillInStackTrace());
			}
		}
		
		/**
		 * Exceptions from the pipeline's stop() are logged, not thrown, so VideoTranscoder.stop()
		 * always finishes.
		 */
		public void requestStop()
		{
			try
			{
				if( (null != mPipeline) )
					mPipeline.stop();
			}
			catch(Exception e)
			{
				MLogger.log(TAG, "TranscodePipelineThread.requestStop() exception e=" + e.getMessage() );
			}
		}
		
		public int getResultCode()
		{
			return this.resultCode;
		}
	}
}
