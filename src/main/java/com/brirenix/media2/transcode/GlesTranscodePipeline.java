/*
 * Supplies the GLES-based video decoder and encoder that the base pipeline's hooks create, with no
 * video effect. The decoder is configured with the smallest-side pixel value and started before it
 * is returned. The encoder is configured with the decoder's output size, a bitrate from the server
 * config and the fixed 30, and any failure there is rethrown as an IllegalStateException.
 */
package com.brirenix.media2.transcode;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.brirenix.bean.ServerConfig;
import com.brirenix.media2.ProcessCallback;
import com.brirenix.media2.dec.Decoder;
import com.brirenix.media2.dec.GlesVideoDecoder;
import com.brirenix.media2.demux.Demuxer;
import com.brirenix.media2.enc.Encoder;
import com.brirenix.media2.enc.GlesVideoEncoder;
import com.brirenix.media2.log.MLogger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GlesTranscodePipeline extends BaseTranscodePipeline {
	private static final String TAG = "GlesTranscodePipeline";

	public GlesTranscodePipeline(String srcPath, String dstPath,
			int videoDecoderOutputSmallestSidePixels,
			ProcessCallback progressCB) {
		super(srcPath, dstPath, videoDecoderOutputSmallestSidePixels,
				progressCB, null);
	}

	@Override
	Decoder onCreateAndStartVideoDecoder(Demuxer demux, MediaFormat format,
			Decoder.Listener videoDecoderListener, Surface outputSurface) {
		// Built on mDemuxer with no output surface.
		GlesVideoDecoder videoDecoder = new GlesVideoDecoder(mDemuxer, format,
				videoDecoderListener, null, codecWorkerThreadCallbacks);
		videoDecoder.configure(mVideoDecoderOutputSmallestSidePixels);
		videoDecoder.start();

		return videoDecoder;
	}

	@Override
	Encoder onCreateAndStartVideoEncoder(int vw, int vh,
			Encoder.Listener videoEncoderListener) {
		GlesVideoEncoder videoEncoder = new GlesVideoEncoder(videoEncoderListener, codecWorkerThreadCallbacks);
		try {
			// The byterate is multiplied by 8, so a configured 250000 becomes 2000000.
			videoEncoder.configure(vw, vh,
					ServerConfig.getVideo_byterate() * 8, 30);
			videoEncoder.start();

		} catch (Exception e) {
			// Failures in configure or start are logged and then passed on to the caller, as the
			// IllegalStateException that the decoder's configure step reports as -3.
			MLogger.log(TAG, "onCreateAndStartVideoEncoder() : exception e=" + e.getMessage(), e.getStackTrace());
			throw new IllegalStateException(e.getMessage());
		}
		return videoEncoder;
	}

}
