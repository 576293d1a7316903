/*
 * Transcodes a source file into an MP4 by running every pipeline step as messages on the thread
 * that calls run(), which blocks in Looper.loop() until an exit message is handled. A setup
 * message builds and starts the demuxer. Its format callbacks create the video decoder through a
 * subclass hook and the audio decoder, decoder format changes create the encoders, and encoded AUs
 * go to the muxer. Each track raises mStartedTracksNum, and once as many end-of-stream events
 * arrive an exit is posted. Errors post a result code before the exit, so onStop and run() see it
 * when the loop ends.
 */
package com.brirenix.media2.transcode;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.brirenix.MyApplication;
import com.brirenix.media2.ProcessCallback;
import com.brirenix.media2.dec.AudioDecoder;
import com.brirenix.media2.dec.Decoder;
import com.brirenix.media2.demux.Demuxer;
import com.brirenix.media2.effect.IVideoEffect;
import com.brirenix.media2.enc.AudioEncoder;
import com.brirenix.media2.enc.Encoder;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.mux.BabyMpeg4Muxer;
import com.brirenix.media2.util.MediaWorkerThread;
import com.brirenix.util.VideoUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class BaseTranscodePipeline {
	private static final String TAG = "BaseTranscodePipeline";

	final static int WHAT_SETUP = 1;
	final static int WHAT_EXIT = -1;
	final static int WHAT_UPDATE_RESULT = 2;

	String mSrcFilePath;
	String mDstFilePath;
	/**
	 * Passed to the video decoder hook; the GLES subclass configures its decoder with it.
	 */
	int mVideoDecoderOutputSmallestSidePixels;
	/**
	 * Highest progress percent already sent to mProgressCB. Progress is reported only when it
	 * rises above this, so 100 is sent at most once.
	 */
	int mVideoProgressPercentReported;
	ProcessCallback mProgressCB;

	// Below members will be initialized in constructor.
	IVideoEffect mVideoEffect;
	BabyMpeg4Muxer mMp4Muxer;

	Demuxer mDemuxer;
	Handler mHandler;
	/**
	 * mStartedTracksNum counts tracks whose format the demuxer reported, and mEndedTracksNum
	 * counts their end-of-stream events. The pipeline exits when the second catches up with the
	 * first.
	 */
	int mStartedTracksNum;
	int mEndedTracksNum;

	/**
	 * Result returned by run(): 0 unless a posted code (-2 or -3) or a failed finishMuxing (-1)
	 * sets it.
	 */
	int mProcessResultCode = 0;

	/**
	 * Set from the video format's KEY_DURATION and used both for progress percent and for the
	 * frame rate given to the muxer.
	 */
	long mVideoDurationUs = 0;
	/**
	 * Stays -1 until the first video AU arrives; progress is measured from that timestamp.
	 */
	long mVideoFirstPtsUs = -1;
	/**
	 * Kept when reading the source rotation throws; an empty or missing value sets 0 instead.
	 */
	int mVideoRotation = 90;

	long mVideoDecodedFrameNum = 0;
	long mVideoEncodedFrameNum = 0;
	long mAudioDecodedFrameNum = 0;
	long mAudioEncodedFrameNum = 0;
	/**
	 * Counts consecutive failed driveFeedInput calls per track and is reset to 0 on each success.
	 */
	long mVideoDecoderFeedInputFailTimes = 0;
	long mAudioDecoderFeedInputFailTimes = 0;


	BaseTranscodePipeline(String srcPath, String dstPath,
			int videoDecoderOutputSmallestSidePixels, ProcessCallback progressCB, IVideoEffect videoEffect) {
		mSrcFilePath = srcPath;
		mDstFilePath = dstPath;
		mVideoDecoderOutputSmallestSidePixels = videoDecoderOutputSmallestSidePixels;
		mProgressCB = progressCB;
		mVideoEffect = videoEffect;

		// setDataSource throws if the source can't be opened, which aborts construction; the
		// retriever is released either way.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(mSrcFilePath);
		}
		finally {
			try {
				retriever.release();
			}
			catch (Exception e) {
				MLogger.log(TAG, "release retriever fails. e=" + e.getMessage());
			}
		}
		try {
			// A value like "90" parses to 90. A non-numeric value throws, is logged, and leaves
			// the default 90 in place.
			String strRotate = VideoUtil.getRotation(mSrcFilePath);
			if (strRotate == null || strRotate.trim().length() == 0) {
				mVideoRotation = 0;
			}
			else {
				mVideoRotation = Integer.valueOf(strRotate);
			}
		}
		catch (Exception e) {
			MLogger.log(TAG, "get rotation degree of mp4 fails. e=" + e.getMessage());
		}
		
		// The third argument is the effect's music path, or null without an effect.
		mMp4Muxer = new BabyMpeg4Muxer(dstPath,
				MyApplication.getFilePath(),
				mVideoEffect == null ? null : mVideoEffect.getEffectMusicPath());
	}

	/**
	 * Messages are handled in send order, so a code posted before an exit is set before onStop
	 * runs, and the last code posted wins. Requires mHandler, which run() creates.
	 */
	synchronized void postMessage2UpdateResult(int newCode) {
		Message msg = mHandler.obtainMessage(WHAT_UPDATE_RESULT);
		msg.getData().putInt("rc", newCode);
		mHandler.sendMessage(msg);
	}

	/**
	 * Does nothing before run() has created mHandler. It is synchronized, like
	 * postMessage2UpdateResult, because codec callbacks and stop() post through it.
	 */
	synchronized void postMessage2Stop() {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(WHAT_EXIT);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Exit messages never reach here, because run()'s handler handles negative what codes itself.
	 */
	void myDispatchMessage(Message msg) {
		if (msg.what == WHAT_SETUP) {
			onSetup();
		}
		else if (msg.what == WHAT_UPDATE_RESULT) {
			mProcessResultCode = msg.getData().getInt("rc");
		}
	}

	/**
	 * Called once per ended track. Only when the ended count reaches the started count is 100
	 * percent reported (if not already sent) and an exit posted.
	 */
	void onTrackEndOfStream(boolean isVideo) {
		mEndedTracksNum++;
		if (mEndedTracksNum >= mStartedTracksNum) {
			MLogger.log(TAG, "All " + mStartedTracksNum + " tracks reached EOS, request to stop pipeline.");
			int reportPorcess = 100;
			if (reportPorcess - mVideoProgressPercentReported > 0) {
				mProgressCB.OnProcess(reportPorcess);
				mVideoProgressPercentReported = reportPorcess;
			}
			postMessage2Stop();
		}
	}

	// AAC audio is passed through without re-encoding on SM-N900x devices running API level 18.
	private boolean _canSkipAudioTranscoding(MediaFormat format) {
		String strMime = format.getString(MediaFormat.KEY_MIME);
		// Any other mime, a missing csd-0, or a csd-0 that isn't exactly two bytes keeps normal
		// transcoding.
		if (strMime.trim().equals("audio/mp4a-latm")) {
			ByteBuffer dsi = format.getByteBuffer("csd-0");
			if (dsi != null && dsi.remaining() == 2) {
				if (Build.MODEL.trim().startsWith("SM-N900")
						&& Build.VERSION.SDK_INT == 18) {
					MLogger.log(TAG, "We will skip aac audio transcoding for this device of 'SM-N900x && Android 4.3,level 18'");
					return true;
				}
			}
		}
		return false;
	}

	void onSetup() {
		// The demuxer reports formats and AUs to demuxerListener and worker-thread errors to
		// codecWorkerThreadCallbacks. The probed track count is only logged.
		mDemuxer = new Demuxer(demuxerListener, codecWorkerThreadCallbacks);
		int numTracks = mDemuxer.probe(mSrcFilePath, true, true);
		MLogger.log(TAG, "onSetup : .numTracks=" + numTracks);

		mDemuxer.start();
	}

	void onStop() {
		MLogger.log(TAG, "transcoding ended : "
					+ ".mVideoDecodedFrameNum=" + mVideoDecodedFrameNum + ", mVideoEncodedFrameNum=" + mVideoEncodedFrameNum
					+ ", mAudioDecodedFrameNum=" + mAudioDecodedFrameNum + ", mAudioEncodedFrameNum=" + mAudioEncodedFrameNum);
		
		// Each component is null-checked so onStop works when setup stopped part way, and nulled
		// afterwards. The demuxer stops first, then the decoders, then the encoders, before the
		// file is finished.
		if (mDemuxer != null) {
			mDemuxer.stop();
			mDemuxer = null;
		}
		if (mVideoDecoder != null) {
			mVideoDecoder.stop();
			mVideoDecoder = null;
		}
		if (mAudioDecoder != null) {
			mAudioDecoder.stop();
			mAudioDecoder = null;
		}
		if (mVideoEncoder != null) {
			mVideoEncoder.stop();
			mVideoEncoder = null;
		}
		if (mAudioEncoder != null) {
			mAudioEncoder.stop();
			mAudioEncoder = null;
		}
		if (mMp4Muxer != null) {
			// Frame rate is encoded frames per second of source duration. For example, 300 frames
			// over 10000000 us gives 30.0.
			// A failed mux makes the run fail with -1 unless an error code is already set.
			if (!mMp4Muxer.finishMuxing((float) (mVideoEncodedFrameNum * 1000000.0 / mVideoDurationUs), mVideoRotation)
					&& mProcessResultCode == 0) {
				mProcessResultCode = -1;
			}
		}
	}

	/**
	 * Blocks the caller until an exit message quits the loop. Returns the last posted result code,
	 * or, if none was posted, -1 when muxing failed and 0 otherwise.
	 */
	public int run() {
		MLogger.log(TAG, "run() entered.");
		long _onRunStartNs = System.nanoTime();

		// Lets run() be called on a thread without a Looper; the Handler below binds to this
		// thread's Looper.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A negative what is the exit. onStop runs on this thread before the loop quits,
				// so run() returns only after muxing has finished.
				if (msg.what < 0) {
					Log.d(TAG, "quit looper since recv msg.what=" + msg.what);
					onStop();
					Looper.myLooper().quit();
				}
				else {
					myDispatchMessage(msg);
				}
			}
		};

		// Setup runs as the first message on the loop, once Looper.loop() starts.
		Message msgSetup = mHandler.obtainMessage(WHAT_SETUP);
		mHandler.sendMessage(msgSetup);

		Looper.loop();
		MLogger.log(TAG, "run() ended.");

		long _onRunEndNs = System.nanoTime();
		MLogger.log(TAG, "transcoding used time " + (_onRunEndNs - _onRunStartNs) /1000000 + "ms, videoDurationMs=" + mVideoDurationUs /1000);

		return mProcessResultCode;
	}

	/**
	 * Can be called from any thread; before run() creates the handler it has no effect.
	 */
	public void stop() {
		postMessage2Stop();
	}


	MediaWorkerThread.Callbacks codecWorkerThreadCallbacks = new MediaWorkerThread.Callbacks() {
		@Override
		public void onError(int err) {
			// Only -3 is acted on; any other error code is ignored here.
			if (err == -3) {
				MLogger.log(TAG, "codecWorkerThreadCallbacks.onError : ERROR_ILLEGAL_STATE");
				
				postMessage2UpdateResult(-3);
				postMessage2Stop();
			}
		}
	};

	Demuxer.Listener demuxerListener = new Demuxer.Listener() {
		// Buffer for passed-through audio AUs. It is 32 KiB unless the audio format gives a
		// positive KEY_MAX_INPUT_SIZE.
		private int maxInputSize = 32*1024;
		private ByteBuffer audioAUByteBuf = ByteBuffer.allocateDirect(maxInputSize);
		private boolean skipAudioTranscoding = false;
		
		@Override
		public void onVideoFormat(MediaFormat format) {
			MLogger.log(TAG, "demuxerListener.onVideoFormat() : .format=" + format);

			mVideoDurationUs = format.getLong(MediaFormat.KEY_DURATION);
			MLogger.log(TAG, "transcoding video duration: " + mVideoDurationUs / 1000 + " ms");

			// Source rotation is carried in mVideoRotation, which goes to the effect and to
			// finishMuxing, so the format handed to the decoder is set to 0.
			String vRotation = "rotation-degrees";
			if (format.containsKey(vRotation)) {
				MLogger.log(TAG, "demuxerListener.onVideoFormat() : found '" + vRotation + "' in format, we enforce it to be 0");
				format.setInteger(vRotation, 0);
			}
			
			if (mVideoEffect != null) {
				mVideoEffect.onVideoInfo(mVideoRotation, mVideoDurationUs);
			}

			// Counted before the decoder exists, so this track is awaited for end of stream.
			mStartedTracksNum++;
			mVideoDecoder = onCreateAndStartVideoDecoder(mDemuxer, format,
					videoDecoderListener, null);
		}

		@Override
		public void onAudioFormat(MediaFormat format) {
			MLogger.log(TAG, "demuxerListener.onAudioFormat() : .format=" + format);

			mStartedTracksNum++;
			int maxInputSize = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0;
			if (maxInputSize > 0) {
				this.maxInputSize = maxInputSize;
				audioAUByteBuf = ByteBuffer.allocateDirect(this.maxInputSize);
			}
			
			skipAudioTranscoding = _canSkipAudioTranscoding(format);
			
			if (!skipAudioTranscoding) {
				mAudioDecoder = new AudioDecoder(mDemuxer, format,
												audioDecoderListener, codecWorkerThreadCallbacks);
				mAudioDecoder.configure();
				mAudioDecoder.start();
			}
			else {
				// Audio AUs will be passed through in 'onAccessUnitAvailable'.
				MLogger.log(TAG, "demuxerListener.onAudioFormat() : Skipped Audio transcoding!");

				// Set the dsi that audio encoder could have generated.
				ByteBuffer audioDsi = format.getByteBuffer("csd-0");
				// csd-0 goes to the muxer as the first audio AU, before any passed-through data.
				mMp4Muxer.feedAudioAU(audioDsi);
			}
		}

		@Override
		public void onAccessUnitAvailable(boolean isVideoAU, long sampleTimeUs) {
			if (isVideoAU) {
				// The first video AU's timestamp is the zero point for progress.
				if (mVideoFirstPtsUs < 0) {
					mVideoFirstPtsUs = sampleTimeUs;
				}

				if (mVideoFirstPtsUs >= 0) {
					if (sampleTimeUs > mVideoFirstPtsUs) {
						// Percent is elapsed time over one hundredth of the duration. With a
						// duration of 10000000 us and 2500000 us elapsed, 2500000 / 100000 = 25,
						// reported only if above the last value.
						long reportPorcess = (sampleTimeUs - mVideoFirstPtsUs)
								/ (mVideoDurationUs / 100);
						if (reportPorcess - mVideoProgressPercentReported > 0) {
							mProgressCB.OnProcess((int) reportPorcess);
							mVideoProgressPercentReported = (int) reportPorcess;
						}
					}
				}

				boolean rc = mVideoDecoder.driveFeedInput();
				if (!rc) {
					mVideoDecoderFeedInputFailTimes++;
				}
				else {
					mVideoDecoderFeedInputFailTimes = 0;
				}
				
				// Give up after more than 60 consecutive failed 'driveFeedInput' calls.
				if (mVideoDecoderFeedInputFailTimes > 60) {
					// Every further failure posts again until the exit is handled.
					MLogger.log(TAG, "post to stop pipeline for mVideoDecoderFeedInputFailTimes=" + mVideoDecoderFeedInputFailTimes);
					postMessage2UpdateResult(-3);
					postMessage2Stop();
				}
			}
			else {
				// With no audio decoder and no passthrough, audio AUs are ignored.
				if (mAudioDecoder != null) {
					boolean rc = mAudioDecoder.driveFeedInput();
					if (!rc) {
						mAudioDecoderFeedInputFailTimes++;
					}
					else {
						mAudioDecoderFeedInputFailTimes = 0;
					}
					
					// Give up after more than 60 consecutive failed 'driveFeedInput' calls.
					if (mAudioDecoderFeedInputFailTimes > 60) {
						MLogger.log(TAG, "post to stop pipeline for mAudioDecoderFeedInputFailTimes=" + mAudioDecoderFeedInputFailTimes);
						postMessage2UpdateResult(-3);
						postMessage2Stop();
					}
				}
				else {
					// The buffer is cleared before each fetch, so a previous AU's position and
					// limit don't carry over.
					if (skipAudioTranscoding) {
						Demuxer.AUInfo auInfo = new Demuxer.AUInfo();
						((Buffer) audioAUByteBuf).clear();
						mDemuxer.fetchAudioAU(audioAUByteBuf, auInfo);
						if (auInfo.auSize > 0) {
							mMp4Muxer.feedAudioAU(audioAUByteBuf);
						}
						// Passthrough audio has no encoder, so its end of stream is signalled here
						// from the demuxer's EOS flag.
						if (auInfo.isEOS) {
							onTrackEndOfStream(false);
						}
					}
				}
			}
		}
	};

	abstract Decoder onCreateAndStartVideoDecoder(Demuxer demux,
			MediaFormat format, Decoder.Listener videoDecoderListener, Surface outputSurface);

	Decoder.Listener videoDecoderListener = new Decoder.Listener() {
		@Override
		public void onOutputMediaFormatChanged(MediaFormat format) {
			MLogger.log(TAG, "videoDecoderListener.onOutputMediaFormatChanged() : .format=" + format);

			// The encoder is sized to the decoder's output, not to the source format.
			int vw = format.getInteger(MediaFormat.KEY_WIDTH);
			int vh = format.getInteger(MediaFormat.KEY_HEIGHT);

			mVideoEncoder = onCreateAndStartVideoEncoder(vw, vh, videoEncoderListener);
		}

		@Override
		public void onFrameDecoded(Decoder.DecodedFrame decodedFrame) {
			mVideoDecodedFrameNum++;
			try {
				// If the encoder can't take the frame, the run ends with -2.
				mVideoEncoder.feedDecodedFrame(decodedFrame);
			} catch (Encoder.InsufficientInputCapacityException e) {
				MLogger.log(TAG, "videoDecoderListener.onFrameDecoded() : Exception happened!", e.fillInStackTrace());
				
				postMessage2UpdateResult(-2);
				postMessage2Stop();
			}
		}

		@Override
		public void onError(int err) {
			if (err == -3) {
				MLogger.log(TAG, "videoDecoderListener.onError : ERROR_ILLEGAL_STATE");

				postMessage2UpdateResult(-3);
				postMessage2Stop();
			}
		}
	};

	abstract Encoder onCreateAndStartVideoEncoder(int vw, int vh,
			Encoder.Listener videoEncoderListener);

	Encoder.Listener videoEncoderListener = new Encoder.Listener() {
		@Override
		public void onOutputFormat(MediaFormat format) {

		}

		@Override
		public void onAUEncoded(Encoder.EncodedAU encodedAU) {
			// The last AU carries no frame. It is released and ends the video track without being
			// counted or muxed.
			if (encodedAU.isLastAU()) {
				MLogger.log(TAG, "videoEncoderListener.onAUEncoded(), It already reach EOS.");
				encodedAU.releaseAU();
				onTrackEndOfStream(true);
			}
			else {
				mVideoEncodedFrameNum++;
				// Released only after the muxer has taken its data.
				mMp4Muxer.feedVideoAU(encodedAU.data);
				encodedAU.releaseAU();
			}
		}

		@Override
		public void onError(int err) {
			if (err == -3) {
				MLogger.log(TAG, "videoEncoderListener.onError : ERROR_ILLEGAL_STATE");

				postMessage2UpdateResult(-3);
				postMessage2Stop();
			}
		}
	};

	private Decoder mVideoDecoder;

	private AudioDecoder mAudioDecoder;

	Decoder.Listener audioDecoderListener = new Decoder.Listener() {
		@Override
		public void onOutputMediaFormatChanged(MediaFormat format) {
			MLogger.log(TAG, "audioDecoderListener.onOutputMediaFormatChanged() : .format=" + format);

			// The encoder follows the decoder's output sample rate and channel count.
			mAudioEncoder = new AudioEncoder(audioEncoderListener, codecWorkerThreadCallbacks);
			mAudioEncoder.configure(format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
					format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
			mAudioEncoder.start();
		}

		@Override
		public void onFrameDecoded(Decoder.DecodedFrame decodedFrame) {
			try {
				mAudioDecodedFrameNum++;
				mAudioEncoder.feedDecodedFrame(decodedFrame);
			} catch (Encoder.InsufficientInputCapacityException e) {
				// Unlike video, an audio frame the encoder can't take is only logged and dropped,
				// and the run continues.
				MLogger.log(TAG, "audioDecoderListener.onFrameDecoded()", e.fillInStackTrace());
			}
		}

		@Override
		public void onError(int err) {
			if (err == -3) {
				MLogger.log(TAG, "audioDecoderListener.onError : ERROR_ILLEGAL_STATE");

				postMessage2UpdateResult(-3);
				postMessage2Stop();
			}
		}
	};

	private Encoder mVideoEncoder;

	Encoder.Listener audioEncoderListener = new Encoder.Listener() {
		@Override
		public void onOutputFormat(MediaFormat format) {
			// Not reached in passthrough mode, where csd-0 is fed instead. The muxer gets the AAC
			// profile, sample rate and channel count.
			int profile = format.getInteger("aac-profile");
			int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

			mMp4Muxer.setAudioFormat(profile, sampleRate, channelCount);
		}

		@Override
		public void onAUEncoded(Encoder.EncodedAU encodedAU) {
			if (encodedAU.isLastAU()) {
				MLogger.log(TAG, "audioEncoderListener.onAUEncoded(), It already reach EOS.");
				encodedAU.releaseAU();
				// onTrackEndOfStream only counts ends, so the flag passed has no effect.
				onTrackEndOfStream(true);
			}
			else {
				mAudioEncodedFrameNum++;
				mMp4Muxer.feedAudioAU(encodedAU.data);
				encodedAU.releaseAU();
			}
		}

		@Override
		public void onError(int err) {
			if (err == -3) {
				MLogger.log(TAG, "audioEncoderListener.onError : ERROR_ILLEGAL_STATE");

				postMessage2UpdateResult(-3);
				postMessage2Stop();
			}
		}
	};

	private AudioEncoder mAudioEncoder;
}
