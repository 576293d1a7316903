/*
 * Shared codec constants: a YUV420 semi-planar colour-scheme enum and integer status codes, where
 * zero is success and negatives are errors.
 */
package com.brirenix.media2;

public class CodecConstants {

	public enum YUV420SPColorScheme {
		COLOR_SCHEME_UNSUPPORTED,
		COLOR_SCHEME_NV12,
		COLOR_SCHEME_NV21};
	
	public static final int STATUS_UNDEFINED = 99999;
	public static final int STATUS_OK = 0;
	public static final int STATUS_ERROR_UNRECOVERABLE = -1;
	public static final int STATUS_ERROR_VIDEOENC_INPUTBUF_OVERFLOW = -2;
	public static final int STATUS_ERROR_CODEC_ILLEGAL_STATE = -3;
}
