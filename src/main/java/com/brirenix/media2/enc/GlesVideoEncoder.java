/*
 * Encodes frames drawn with GL onto a MediaCodec input surface into AVC (H.264) output and hands
 * each encoded unit to the listener. configure() must run first: it creates the codec and its
 * input surface and makes that surface current. start() then starts the codec, caches its output
 * buffers and launches a worker that pulls output until told to exit. feedDecodedFrame() either
 * stamps and swaps the surface to submit a frame, or signals end of input and records the time for
 * the worker's 500 ms end check. stop() joins the worker before releasing the codec and the
 * surface, and releaseBuffer() returns output buffers by index.
 */
package com.brirenix.media2.enc;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import com.brirenix.media2.dec.Decoder;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.util.MediaWorkerThread;

import java.nio.ByteBuffer;

@TargetApi(value = 18)
public class GlesVideoEncoder extends Encoder implements IMediaCodecOutputBufferManager {

	private static final String TAG = "GlesVideoEncoder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int IFRAME_INTERVAL = 1;          // 1 second between I-frames

	private MediaCodec mMediaCodec;
	private MediaFormat mEncodedFormat;

	private GlesInputSurface mInputSurface;

	private ByteBuffer[] mOutBuffers;

	private int mWidth;
	private int mHeight;

	/**
	 * Set together with the time below when end of input is signalled; the worker reads both to
	 * decide when to give up waiting for output.
	 */
	private boolean mEOSSubmittedFlag;
	private long mEOSSubmittedTimeMs;

	private Thread mOutputThread;
	/**
	 * Read by the worker on every pass; set by stop(), by a last unit, or by the end-of-input
	 * timeout.
	 */
	private volatile boolean mRequestOutputExit;

	/**
	 * When true, feedDecodedFrame throws before touching the codec or surface.
	 */
	private volatile boolean mInsufficientInputCapacity = false;
	
    public GlesVideoEncoder(Listener l, MediaWorkerThread.Callbacks wtc) {
		super(l, wtc);
	}

    public static int probeMaxInputResolutionPixels(String mime, int nInputCaps_Width, int nInputCaps_Height)
    {
    	return -1;
    }

    /**
     * Lists every codec, decoders included, that names AVC among its types, and logs its name,
     * encoder flag, types and color formats.
     */
    private void dumpAllVideoEncoderCaps()
    {
    	final int NumCodecs = MediaCodecList.getCodecCount();
    	MLogger.log(TAG, "dumpAllVideoEncoderCaps() : device's supported codecs count = " + NumCodecs);
    	
    	for (int nCodecIdx = 0 ; nCodecIdx < NumCodecs ; nCodecIdx ++) {
    		MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(nCodecIdx);
    		String theName = mci.getName();
			boolean isEnc = mci.isEncoder();
    		String[] theSupportedTypes = mci.getSupportedTypes();
    		
    		if (!typesContainAVC(theSupportedTypes))
    			continue; // we just dump the AVC(H264) solution
    		
	    	MediaCodecInfo.CodecCapabilities mcCaps = mci.getCapabilitiesForType(GlesVideoEncoder.MIME_TYPE);
	    	MLogger.log(TAG, "             codec[" + nCodecIdx + "] .name=" + theName + 
					", .isEnc=" + isEnc + 
	    			", .supportedTypes=" + strArr2String(theSupportedTypes) +
	    			", .codec-caps=" + caps2String(mcCaps));
    	}
    }
    
	private String strArr2String(String []strArr)
	{
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0 ; i < strArr.length ; i ++) {
			if (i > 0)
				sb.append(",");
			sb.append(strArr[i]);
		}
		
		return sb.toString();
	}

    private boolean typesContainAVC(String []test)
    {
    	for (int i = 0 ; i < test.length ; i ++) {
    		if (test[i].equals(GlesVideoEncoder.MIME_TYPE)) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
	/**
	 * Only the color formats are appended, as comma-separated integers in brackets, for example "
	 * .color-forats:[1,2]".
	 */
	private String caps2String(MediaCodecInfo.CodecCapabilities mcc)
    {
    	StringBuffer sb = new StringBuffer();
		int[] colorFormats = mcc.colorFormats;
		MediaCodecInfo.CodecProfileLevel[] profileLevels = mcc.profileLevels;
		
		sb.append(" .color-forats:[");
		for (int i = 0 ; i < colorFormats.length ; i ++) {
			if (i > 0)
				sb.append(",");
			sb.append(colorFormats[i] + "");
		}
		sb.append("]");
		
    	return sb.toString();
    }

    /**
     * Failures throw rather than return false. The surface color format means input arrives
     * through createInputSurface(), which must come after configure and before start.
     */
    public boolean configure(int nWidth, int nHeight, int nBitrate, int nFrameRate) throws Exception {
    	dumpAllVideoEncoderCaps();

    	mWidth = nWidth;
    	mHeight = nHeight;

        MediaFormat ThisMediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        
        ThisMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        ThisMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, nBitrate);
        ThisMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, nFrameRate);
        ThisMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        
        MLogger.log(TAG, "Configured format=" + ThisMediaFormat);
        
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
		MLogger.log(TAG, "createEncoderByType() return mMediaCodec=" + mMediaCodec);
        
        mMediaCodec	.configure(ThisMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

		Surface encInputSurface = mMediaCodec.createInputSurface();
		MLogger.log(TAG, "after mMediaCodec.configure, and encInputSurface=" + encInputSurface);
		
		mInputSurface = new GlesInputSurface(encInputSurface);

		// Later GL drawing and swapBuffers on this thread go to the encoder's input surface.
		mInputSurface.makeCurrent();
		
        return true;
    }

    private void _threadMain() {
		MLogger.log(TAG, "worker thread _threadMain() entered");
    	
    	// start() holds this monitor until it waits, so this block cannot run, and the notify
    	// cannot be lost, before start() is waiting.
    	synchronized (mOutputThread) {
    		mOutputThread.notify();
    	}
    	
    	MediaCodec.BufferInfo mcbi = new MediaCodec.BufferInfo();
    	while (!mRequestOutputExit) { // NO END-Of-Stream FLAG CHECKING
        	// pull the output
        	int encoderStatus = -3;
        	try {
            	// A 50 ms timeout makes an idle loop recheck the exit flag at least that often.
            	encoderStatus = mMediaCodec.dequeueOutputBuffer(mcbi, 50000); // TIMEOUT uSec
        	} catch (java.lang.IllegalStateException ise) {
        		if (mListener != null)
        			mListener.onError(-3);
        		MLogger.log(TAG, "mMediaCodec.dequeueOutputBuffer : exception e=" + ise.getMessage(), ise.getStackTrace());
        		break;
        	}
        	
        	if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
        		// retry later
        		// no output available yet
        		if (mEOSSubmittedFlag) { // we will count EOS always end
        			long nowTimeMs = System.currentTimeMillis();
        			
        			if ((nowTimeMs - mEOSSubmittedTimeMs) > 500) {
            			MLogger.log(TAG, "_threadMain() already ellapsed 500ms time after submitted EOS to input port, we trigger end-of-video-encoder.");

        				Encoder.EncodedAU theAU = new Encoder.EncodedAU();
        				theAU.bufferInfo = new MediaCodec.BufferInfo();
        				theAU.bufferInfo.flags |= (MediaCodec.BUFFER_FLAG_END_OF_STREAM);

        				if (mListener != null) {
        					mListener.onAUEncoded(theAU);
        				}
        				mRequestOutputExit = true;
        			}
        		}
        		continue;
        	}
        	else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        		MLogger.log(TAG, "_threadMain() : case INFO_OUTPUT_BUFFERS_CHANGED");
        		// not expected for an encoder
        		mOutBuffers = mMediaCodec.getOutputBuffers();
        		continue;
        	}
        	else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        		MLogger.log(TAG, "_threadMain() : case INFO_OUTPUT_FORMAT_CHANGED");
        		// should happen before receiving buffers, and should only happen once

        		mEncodedFormat = mMediaCodec.getOutputFormat();
        		MLogger.log(TAG, "encoder output format changed: " + mEncodedFormat);
        		if (mListener != null)
        			mListener.onOutputFormat(mEncodedFormat);
        		continue;
        	}
        	else if (encoderStatus < 0) {
        		MLogger.log(TAG, "encoder encounter error encoderStatus=" + encoderStatus);
        		continue;
        	}

        	// A non-negative status is a buffer index. The buffer is narrowed to the valid bytes;
        	// for example, offset 0 and size 4096 give position 0 and limit 4096.
        	ByteBuffer encodedData = mOutBuffers[encoderStatus];
        	Encoder.EncodedAU theAU = new Encoder.EncodedAU();
        	theAU.bufferInfo = mcbi;

        	if (mcbi.size > 0) {
				encodedData.position(mcbi.offset);
				encodedData.limit(mcbi.offset + mcbi.size);

				theAU.data = encodedData;
				
				// Passes this encoder and the index to the unit so the buffer can later come back
				// through releaseBuffer().
				theAU.set(this, encoderStatus);
        	}
        	else {
        		theAU.set(this, encoderStatus);
        	}

        	// The exit flag is set before delivery, so the current unit is still delivered and
        	// then the loop ends.
        	if (theAU.isLastAU())
        		mRequestOutputExit = true;

			if (mListener != null) {
				mListener.onAUEncoded(theAU);
			}
			else {
            	theAU.releaseAU();
			}
    	}
		MLogger.log(TAG, "worker thread _threadMain() ended.");
    }
    
	@Override
	public void start() {
		mMediaCodec.start();
    	
    	mOutBuffers = mMediaCodec.getOutputBuffers();

		mOutputThread = new MediaWorkerThread(GlesVideoEncoder.class.getSimpleName(), mWorkerThreadCallbacks, new Runnable() {
			@Override
			public void run() {
				_threadMain(); // as Producer
			}
		});
    	// start() returns only after the worker has entered _threadMain.
    	synchronized(mOutputThread) {
    		mOutputThread.start();
    		try {
				mOutputThread.wait();
			} catch (InterruptedException e) {
				MLogger.log(TAG, "start()", e.fillInStackTrace());
			}
    	}
	}

	@Override
	public void stop() {
		MLogger.log(TAG, "stop() entered");

		if (mOutputThread != null) {
			if (mOutputThread.isAlive()) {
				// The worker sees the flag within one 50 ms dequeue timeout. Joining it first
				// keeps dequeueOutputBuffer from running while the codec is stopped and released
				// below.
				mRequestOutputExit = true;
				
				try {
					mOutputThread.join();
				} catch (InterruptedException e) {
					MLogger.log(TAG, "stop()", e.fillInStackTrace());
				}
			}
			mOutputThread = null;
		}

		if (mMediaCodec != null) {
			try {
				mMediaCodec.stop();
				mMediaCodec.release();
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
			mMediaCodec = null;
		}
		if (mInputSurface != null) {
			mInputSurface.release();
			mInputSurface = null;
		}

		MLogger.log(TAG, "stop() ended");
	}

	@Override
	public int feedDecodedFrame(Decoder.DecodedFrame frame) throws InsufficientInputCapacityException
	{
		if (mInsufficientInputCapacity) {
		InsufficientInputCapacityException ex = new InsufficientInputCapacityException(
			"Overflow on RgbVideoEncoder input buffer");
		throw ex;
		}
	
		MediaCodec.BufferInfo bufferInfo = frame.bufferInfo;
			
		// The loop runs once; break lets the end-of-stream case skip rendering.
		do { // one loop.
			// An EOS frame is not rendered; the codec is told input ended and the time is kept for
			// the 500 ms end check.
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				MLogger.log(TAG, "doSWS() : Mark EOS to MediaCodec(Encoder)");
				frame.releaseFrame();
				mMediaCodec.signalEndOfInputStream();
				
				mEOSSubmittedFlag = true;
				mEOSSubmittedTimeMs = System.currentTimeMillis();
				break;
			}
			
			// Converts microseconds to the nanoseconds the surface expects; for example, 33333 µs
			// becomes 33333000 ns.
			mInputSurface.setPresentationTime(bufferInfo.presentationTimeUs * 1000);
			// Swapping submits the drawn frame to the encoder with the timestamp set above.
			mInputSurface.swapBuffers();
		} while (false);

		return 0;
	}

	@Override
	public void releaseBuffer(int bufIdx) {
		// false because the encoder has no output surface to render to.
		mMediaCodec.releaseOutputBuffer(bufIdx, false);
	}
}
