/*
 * Names the three pipeline kinds that VideoTranscoder tries, in the order it tries them.
 */
package com.brirenix.media2.transcode;

public enum TranscoderType
{
	TRANSCODER_GLES,
	TRANSCODER_RGB,
	TRANSCODER_RGB_X264
}
