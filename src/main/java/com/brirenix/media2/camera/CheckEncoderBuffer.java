/*
 * Decides whether the device's H.264 encoder can take a whole YUV420 frame of a given size in one
 * input buffer. isEncoderBufferProper first reads a boolean preference keyed by "width*height". On
 * a miss it picks the encoder's input colour format once per process, then configures and starts a
 * real codec. It compares the first input buffer's capacity with width*height*1.5 and then
 * releases the codec.
 */
package com.brirenix.media2.camera;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.brirenix.db.SettingShareedPrefer;
import com.umeng.common.message.Log;

import java.nio.ByteBuffer;

/**
 * Checks whether the H.264 encoder's input buffer is large enough for a
 * YUV420 frame of the given size; positive results are cached in preferences.
 */
public class CheckEncoderBuffer{
    private static final String sH264MimeType = "video/avc";
	private static final int IFRAME_INTERVAL = 1;
	/**
	 * -1 means not yet chosen; updateH264EncPreferedMediaCodecColor sets it once and later probes
	 * reuse it.
	 */
	private static int sPreferedH264EncInputColor = -1;
	
    /**
     * Returns the first encoder in MediaCodecList order that lists mimeType, matched
     * case-insensitively, or null if none does.
     */
    private static MediaCodecInfo _selectEncoderCodec(String mimeType){
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                	return codecInfo;
                }
            }
        }
        return null;
    }
    
    private static void updateH264EncPreferedMediaCodecColor(){
    	MediaCodecInfo avcCodecInfo = _selectEncoderCodec(sH264MimeType);
		MediaCodecInfo.CodecCapabilities avcCapbilities = avcCodecInfo.getCapabilitiesForType(sH264MimeType);
		StringBuffer sbColors = new StringBuffer();
		sbColors.append(String.format("<%s-encoder>.capabilities.color.formats=[", sH264MimeType));
		for(int i=0; i<avcCapbilities.colorFormats.length; ++i){
			if(i>0) sbColors.append(",");
			sbColors.append(""+avcCapbilities.colorFormats[i]);
		}
		sbColors.append("]");

		// Semi-planar is tried before planar, and the outer loop stops at the first preferred
		// format the encoder lists, so an encoder offering both gets semi-planar.
		int preferColorFormats[] = new int[]{
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
		};
		int pickedColor = 0;
		for(int i=0; i<preferColorFormats.length; ++i){
			int prefer = preferColorFormats[i];
			for(int k=0; k<avcCapbilities.colorFormats.length; ++k){
				if(avcCapbilities.colorFormats[k]==prefer)
				{
					pickedColor = avcCapbilities.colorFormats[k];
					break;
				}
			}
			if(pickedColor!=0)
				break;
		} // for
		// The exception reaches the caller of isEncoderBufferProper, because the colour lookup
		// runs before its try block, and the preference stays -1.
		if(pickedColor==0)
			throw new RuntimeException("decideEncoderColorFormat() : can not find suitable color.");
		sPreferedH264EncInputColor = pickedColor;
    }
    
    public static boolean isEncoderBufferProper(int encWidth, int encHeight){
    	String key = encWidth+"*"+encHeight;
    	boolean isProper = false;
    	if(SettingShareedPrefer.getBoolean(key, false)){
    		isProper = true;
    	}else{
	    	MediaFormat sFormatEnc = MediaFormat.createVideoFormat(
	    			sH264MimeType,  /*"video/avc"*/
	    			encWidth, encHeight);
			if(sPreferedH264EncInputColor==-1)
				updateH264EncPreferedMediaCodecColor();
	    	sFormatEnc.setInteger(MediaFormat.KEY_COLOR_FORMAT, sPreferedH264EncInputColor);
	        sFormatEnc.setInteger(MediaFormat.KEY_BIT_RATE, 1600*1024);
	        sFormatEnc.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
	        sFormatEnc.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
	        MediaCodec mVideoEncoder = null;
	        try{
	        	mVideoEncoder = MediaCodec.createEncoderByType(sH264MimeType);
	        	mVideoEncoder.configure(sFormatEnc, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	        	mVideoEncoder.start();
	        	ByteBuffer[] inputBuffers = mVideoEncoder.getInputBuffers();
	        	if(inputBuffers!=null && inputBuffers.length>0){
	        		Log.d("zxf", "inputBuffer limit:" + inputBuffers[0].capacity());
		        	int maxBufferSize = inputBuffers[0].capacity();
		        	// YUV420 needs 1.5 bytes per pixel: a 640x480 frame needs 460800 bytes, so a
		        	// buffer of 460800 bytes passes and any smaller one fails.
		        	if(maxBufferSize>=encWidth*encHeight*1.5){
		        		isProper = true;
		        	}
	        	}
	        	mVideoEncoder.stop();
	        	mVideoEncoder.release();
	        }catch(Exception e){
	        	// Any configure, start or buffer failure leaves isProper false; the codec is still
	        	// released when it was created.
	        	if(mVideoEncoder!=null) mVideoEncoder.release();
	        	e.printStackTrace();
	        	Log.d("zxf", e.getMessage());
	        }
	        Log.d("zxf", "isProper:" + isProper);
	        // Only successes are cached, so a size that failed is measured again on each later
	        // call.
	        if(isProper){
	        	SettingShareedPrefer.setBoolean(key, true);
	        }
    	}
        return isProper;
    }
}
