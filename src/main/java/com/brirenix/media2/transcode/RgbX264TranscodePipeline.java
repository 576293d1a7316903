/*
 * Works like RgbTranscodePipeline, but with an X264VideoEncoder in place of the RGB encoder. The
 * video decoder setup is the same: an RgbVideoDecoder with the video effect, configured to the
 * smallest-side size and then started. Before configuring the encoder, it sets
 * setNV12OrNV21ForYUV420SP(true) on the colour info that the policy picked. It then configures the
 * encoder with the same bit rate and fixed 30 as the RGB pipeline and starts it, turning any
 * failure into a RuntimeException.
 */
package com.brirenix.media2.transcode;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.brirenix.bean.ServerConfig;
import com.brirenix.media2.ProcessCallback;
import com.brirenix.media2.dec.Decoder;
import com.brirenix.media2.dec.RgbVideoDecoder;
import com.brirenix.media2.demux.Demuxer;
import com.brirenix.media2.effect.IVideoEffect;
import com.brirenix.media2.enc.Encoder;
import com.brirenix.media2.enc.X264VideoEncoder;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.policy.VideoEncodeFormatPolicy;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class RgbX264TranscodePipeline extends BaseTranscodePipeline
{ 
	private static final String TAG = "RgbX264TranscodePipeline";
	
	public RgbX264TranscodePipeline(String inputFilepath, String outputFilepath,
			int outputSmallestSidePixels,
			ProcessCallback progressCb,
			IVideoEffect videoEffect)
	{
		super(inputFilepath, outputFilepath, outputSmallestSidePixels, progressCb, videoEffect);
	}
	
	@Override
	Decoder onCreateAndStartVideoDecoder(
			Demuxer demux,
			MediaFormat format,
			Decoder.Listener videoDecListener,
			Surface decodeTargetSurface
			)
	{
		RgbVideoDecoder videoDec = 
				new RgbVideoDecoder(demux, format, videoDecListener, decodeTargetSurface, 
						codecWorkerThreadCallbacks, mVideoEffect);
		videoDec.configure(mVideoDecoderOutputSmallestSidePixels);
		videoDec.start();
		
		return videoDec;
	}
	@Override
	Encoder onCreateAndStartVideoEncoder(int w, int h, com.brirenix.media2.enc.Encoder.Listener videoEncListener)
	{
		final String TAG_M = "onCreateAndStartVideoEncoder() ";
		
		// The encoder shares codecWorkerThreadCallbacks with the decoder, so both report on the
		// same worker-thread callbacks.
		X264VideoEncoder videoEnc = new X264VideoEncoder(videoEncListener, codecWorkerThreadCallbacks);

		try
		{
			VideoEncodeFormatPolicy.VideoEncoderInputColorInfo videoEncColorInfo = 
					VideoEncodeFormatPolicy.instance().decideEncoderColorFormat(null);
			// This flag is set on the policy's result before it is logged and passed to configure;
			// it is the one setup difference from the RGB pipeline.
			videoEncColorInfo.setNV12OrNV21ForYUV420SP(true);
			MLogger.log(TAG, TAG_M + "selected video/enc color format colorInfo=" + videoEncColorInfo);
			// The bit rate is the server byte rate times 8, for example 50000 becomes 400000.
			videoEnc.configure(w, h,
					ServerConfig.getVideo_byterate() * 8,
					30,
					videoEncColorInfo);
			
			videoEnc.start();
		}
		catch(Exception e)
		{
			// Failures are logged and passed on to the caller; the encoder is returned only when
			// configure and start completed.
			MLogger.log(TAG, TAG_M + ": exception e=" + e.getMessage(), e.getStackTrace() );
			throw new RuntimeException(e);
		}
		return videoEnc;
	}
}
