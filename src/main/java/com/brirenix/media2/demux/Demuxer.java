/*
 * Reads one media file with MediaExtractor on a worker thread and hands compressed access units to
 * a listener one at a time. probe() selects the video and audio tracks; start() runs a loop that
 * announces the next sample through onAccessUnitAvailable(). The loop advances only after the
 * listener has pulled the sample with fetchVideoAU() or fetchAudioAU(). At end of stream both
 * kinds get a final callback, and later fetches report EOS. The extractor is shared between the
 * loop, the fetch methods and stop(), which all access it under the instance lock.
 */
package com.brirenix.media2.demux;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.util.MediaWorkerThread;

import java.nio.ByteBuffer;

@TargetApi(16)
public class Demuxer {
	private static final String TAG = "Demuxer";
	
	public interface Listener {
		public void onVideoFormat(MediaFormat videoFormat);
		public void onAudioFormat(MediaFormat audioFormat);
		
		// User has to call Demuxer fetchVideoAU/fetchAudioAU if callback onAccessUnitAvailable() happens
		public void onAccessUnitAvailable(boolean isVideo,long PTSUs);
	}
	private long mMediaDurationMs = 0;
	private int mVideoTrackIndex = -1, mAudioTrackIndex = -1;
	private int mAudioFormat_MaxInputSize = 0;
	
	private MediaFormat mVideoFormat,mAudioFormat;
	
	private MediaExtractor mExtractor;
	
	/**
	 * Volatile because the worker loop reads these while stop() and the fetch methods may set or
	 * test them from other threads.
	 */
	private volatile boolean mReachedEOS,mRequestExit;
	
	private Listener mListener;
	
	private Thread mThread;
	
	private boolean mThreadStarted;
	
	/**
	 * Set by the worker before each callback and cleared by a successful fetch; the worker
	 * advances the extractor only when the flag was cleared.
	 */
	private boolean mAUPendingForFetch;
	
	/**
	 * Static, so probe() on any instance sets it for all; when false, audio samples are skipped
	 * without a callback.
	 */
	private static boolean sEnabledAudioPath = true;
	
	private MediaWorkerThread.Callbacks mWorkerThreadCallbacks = null;
	
	public Demuxer(Listener listener, MediaWorkerThread.Callbacks workerThreadCallbacks){
		mListener = listener;
		mWorkerThreadCallbacks = workerThreadCallbacks;
	}
	
	public int probe(String sourcePath, boolean enabledVideo, boolean enabledAudio) {

		// Each matching track is selected; if several video or audio tracks exist, the last one of
		// each kind becomes the fetched track. Example: KEY_DURATION 10500000 µs gives 10500 ms.
		sEnabledAudioPath = enabledAudio;
		
		int numTracks = 0;
		
		try {
			if ( mExtractor != null ) {
				mExtractor.release();
			}
			mExtractor = new MediaExtractor();
			mExtractor.setDataSource(sourcePath);
			numTracks = mExtractor.getTrackCount();
			for(int i=0;i<numTracks; i++) {
				MediaFormat format = mExtractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if ( mime.startsWith("video/") && enabledVideo){
					mVideoTrackIndex = i;
					mVideoFormat = format;
					mMediaDurationMs = format.getLong(MediaFormat.KEY_DURATION) / 1000;
					MLogger.log(TAG, "selectTrack() for video, videoDurationMs="+mMediaDurationMs);
					mExtractor.selectTrack(i);
					continue;
				}
				if ( mime.startsWith("audio/") && enabledAudio ){
					mAudioTrackIndex = i;
					mAudioFormat = format;
					if ( mAudioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ) {
						mAudioFormat_MaxInputSize = mAudioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
					}
					MLogger.log(TAG, "selectTrack() for audio");
					mExtractor.selectTrack(i);
					continue;
				}		
			}
		} catch (Exception e) {
			// Any failure is only logged. numTracks stays 0 if the source could not be opened,
			// otherwise it holds the full track count even when a later step threw.
			MLogger.log(TAG, "probe()", e.fillInStackTrace());
		}
		return numTracks;
	}
			
	private void _threadMain(){
		MLogger.log(TAG, "worker thread _threadMain() entered");
		
		// Locks on the thread object itself, matching start(), which assigns mThread before
		// starting the thread so this read is never null.
		synchronized(mThread){
			mThreadStarted = true;
			mThread.notify();
		}
		
		if ( mVideoTrackIndex > -1 ){
			mListener.onVideoFormat(mVideoFormat);
		}
		if ( mAudioTrackIndex > -1 ){
			mListener.onAudioFormat(mAudioFormat);
		}
		
		while ( !mReachedEOS && !mRequestExit ){
			int curTrackIndex;
			
			synchronized(this){
				// Read under the instance lock so it cannot run while a fetch or stop() is using
				// or releasing the extractor.
				curTrackIndex = mExtractor.getSampleTrackIndex();
			}

			if ( curTrackIndex > -1){ // Not reached EOS
				if ( curTrackIndex == mVideoTrackIndex ) {
					// ......call back when video access unit is available
					mAUPendingForFetch = true;
					// If the listener fetches inside this callback, the flag is cleared and the
					// extractor advances. If not, the same sample is announced again on the next
					// iteration until it is fetched.
					mListener.onAccessUnitAvailable(true, mExtractor.getSampleTime());
					if ( !mAUPendingForFetch ) {
						mExtractor.advance();
					}
				}
				else if( curTrackIndex == mAudioTrackIndex ){
					// ......call back when audio access unit is available
					if ( sEnabledAudioPath )
					{
						mAUPendingForFetch = true;
						mListener.onAccessUnitAvailable(false, mExtractor.getSampleTime());
						if ( !mAUPendingForFetch ) {
							mExtractor.advance();
						}
					}else{
						mExtractor.advance();
					}
				}
				else {
					// Samples of other selected tracks are skipped without a callback.
					mExtractor.advance();
				}
				
				continue;
			}
			
			// A track index of -1 means no samples remain. Both callbacks are then sent with PTS
			// 0, so listener fetches hit the EOS early return.
			MLogger.log(TAG, "worker thread _threadLoop() encountered EOS, since .curTrackIndex="+curTrackIndex);
			// if reached here, means it have encountered end-of-stream.
			mReachedEOS=true;
			mListener.onAccessUnitAvailable(true, 0);
			mListener.onAccessUnitAvailable(false, 0);
		}	
		MLogger.log(TAG, "worker thread _threadLoop() ended,.mReachedEOS="+mReachedEOS+", .mRequestExit="+mRequestExit);
	}
	
	public void start() { // *IMPORTANT* make sure mThread must not race within this function.
		MLogger.log(TAG, "start() entered.");
		// Without any selected track, no thread is created and the listener never gets a callback.
		if ( mVideoTrackIndex == -1 && mAudioTrackIndex == -1 ){
			MLogger.log(TAG, "No a/v tracks parsed or not initialized yet!");
			return;
		}
		mThreadStarted = false;
		mRequestExit = false;
		mThread = new MediaWorkerThread(Demuxer.class.getSimpleName(),mWorkerThreadCallbacks,
				new Runnable(){

					@Override
					public void run() {
						_threadMain();
					}
				});
		mThread.start();
		synchronized(mThread){
			try {
				while ( !mThreadStarted )
					mThread.wait();
			} catch (InterruptedException e) {
				MLogger.log(TAG, "start()", e.fillInStackTrace());
			}
		}
	}
	
	public void stop() {
		MLogger.log(TAG, "stop() entered");
		if ( mThread != null ) {
			if ( mThread.isAlive() ){
				mRequestExit = true;
				try {
					mThread.join();
				} catch (InterruptedException e) {
					MLogger.log(TAG, "stop()", e.fillInStackTrace());
				}
			}
			mThread=null;
		}
		// The extractor is released under the same lock as the fetch methods, so a fetch cannot be
		// in the middle of reading it. Afterwards, mRequestExit makes later fetches report EOS.
		synchronized(this){
			if ( mExtractor != null ) {
				mExtractor.release();
				mExtractor = null;
			}
		}
		MLogger.log(TAG, "stop() ended");
	}
	
	/**
	 * Defaults stay in place on EOS paths, so an EOS result has size 0 and timestamp -1.
	 */
	public static class AUInfo {
		public boolean isEOS=false;
		public int auSize=0;
		public long auPTSUs=-1;
	};
	
	public synchronized boolean fetchVideoAU(ByteBuffer buf, AUInfo info){
		// Once ended or stopped, the method reports EOS without touching the extractor, which
		// stop() may already have released.
		if ( mReachedEOS || mRequestExit ) {
			info.isEOS = true;
			return true;
		}
		
		boolean isRetValueSettingDone = false;
		
		do {
			int curTrackIndex = mExtractor.getSampleTrackIndex();
			// Returns false without reading when the current sample belongs to another track; the
			// caller queues an empty buffer in that case.
			if ( curTrackIndex != mVideoTrackIndex ) {
				MLogger.log(TAG, "Should not happened! Current track index is not video track index:"+mVideoTrackIndex);
				break;
			}
			int sampleSize = mExtractor.readSampleData(buf, 0 /* offset */);
			if ( sampleSize < 0) { // Reached end-of-stream
				info.isEOS = true;
				isRetValueSettingDone = true;
				break;
			}

			// Position 0 and a limit of the sample size leave the buffer covering exactly the
			// sample just read.
			buf.position(0);
			buf.limit(sampleSize);
			info.auSize = sampleSize;
			info.auPTSUs = mExtractor.getSampleTime();
			
			mAUPendingForFetch = false;
			
			isRetValueSettingDone = true;
			
		}while(false);
		return isRetValueSettingDone;
	}
	
	public synchronized boolean fetchAudioAU(ByteBuffer buf, AUInfo info) {
		if ( mReachedEOS || mRequestExit ) {
			info.isEOS = true;
			return true;
		}
		
		boolean isRetValueSettingDone = false;
		
		do {
			int curTrackIndex = mExtractor.getSampleTrackIndex();
			if ( curTrackIndex != mAudioTrackIndex ){
				MLogger.log(TAG, "Should not happened! Current track index is not audio track index:"+mAudioTrackIndex);
				break;
			}
			
			int sampleSize = mExtractor.readSampleData(buf, 0 /* offset */);
			if ( sampleSize < 0) { // Reached end-of-stream	
				info.isEOS = true;
				isRetValueSettingDone = true;
				break;
			}
			
			// Drop samples that exceed both the declared max input size and 1 MiB
			if ( sampleSize >= mAudioFormat_MaxInputSize && sampleSize >= 1024*1024 ){
				sampleSize = 0;
			}

			buf.position(0);
			buf.limit(sampleSize);
			info.auSize = sampleSize;
			info.auPTSUs = mExtractor.getSampleTime();
			
			mAUPendingForFetch = false;
			
			isRetValueSettingDone = true;
			
		}while(false);
		return isRetValueSettingDone;
	}

	
}
