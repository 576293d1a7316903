/*
 * Persists device media probe results in a private SharedPreferences file so they survive restarts
 * and detection need not be repeated. initialize opens the file and captures Build fields as a
 * text block. detectYUV420SPUVOrder runs the encoder UV-order probe and stores the outcome as an
 * int code. The remaining getters and setters read and write boolean GLES and RGB path flags.
 * initialize must run before any other method, because each one dereferences the static
 * preferences handle, which stays null until then.
 */
package com.brirenix.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.brirenix.media2.CodecConstants;
import com.brirenix.media2.detect.EncoderYUV420SPColorDetector;
import com.brirenix.media2.log.MLogger;
import com.brirenix.media2.policy.VideoEncodeFormatPolicy;

/**
 * Device media capabilities.<br/>
 *  Using SharedPreference to save the result of Device detection.<br/>
 *  So that we can dectect once and use result repeatly.<br/>
 */
public class DeviceMediaCapsInfo {

	private static final String TAG = "DeviceMediaCapsInfo";

	private static final String PREFER_NAME = "babby_cloud_dev_info";

	private static final String KEY_YUV420SP_UV_ORDER = "yuv420sp_uv_order";
	
	private static final String KEY_RGB_PATH_TRIED_FLAG = "rgb_path_tried_flag";
	
	private static final String KEY_GLES_PATH_TRIED_FLAG = "gles_path_tried_flag";
	private static final String KEY_RGB_PATH_TRIED_STATUS = "rgb_path_tried_status";
	private static final String KEY_GLES_PATH_TRIED_STATUS = "gles_path_tried_status";

	public static final int YUV420SP_UV_UNKNOWN = 0;
	public static final int YUV420SP_UV_UNSUPPORTED = 1;
	public static final int YUV420SP_UV_NV12 = 2;
	public static final int YUV420SP_UV_NV21 = 3;
	/**
	 * Set once by initialize and shared by every accessor; calling an accessor before initialize
	 * throws NullPointerException.
	 */
	private static SharedPreferences prefer;
	
	/**
	 * Multi-line, indented key=value listing of Build fields; getDeviceString returns null until
	 * initialize has run.
	 */
	private static String deviceString;

	public static synchronized void initialize(Context context) {
		prefer = context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
		StringBuffer sb = new StringBuffer();
		sb.append("    .board="+Build.BOARD+"\n");
		sb.append("    .device="+Build.DEVICE+"\n");
		sb.append("    .brand="+Build.BRAND+"\n");
		sb.append("    .manufacturer="+Build.MANUFACTURER+"\n");
		sb.append("    .model="+Build.MODEL+"\n");
		sb.append("    .product="+Build.PRODUCT+"\n");
		sb.append("    .sdk_int="+Build.VERSION.SDK_INT+"\n");
		deviceString = sb.toString();
	}
	
	/**
	 * 获取当前设备详细型号，一般来自多个字段内容的集合，用以表征此型号。<br/>
	 */
	public static String getDeviceString() {
		return deviceString;
	}
	
	/**
	 * Detects the encoder's YUV420SP UV order using <link>EncoderYUV420SPColorDetector</link><br/>
	 * and saves the result.<br/>
	 */
	public static void detectYUV420SPUVOrder() {
		// When the policy rejects YUV420SP, nothing is written, so getYUV420SPUVOrder keeps
		// returning whatever was stored before, or 0 if nothing ever was.
		if(!VideoEncodeFormatPolicy.instance().checkSupportYUV420SP()) {
			MLogger.log(TAG, "This device not support 420sp, so nothing to detect here!");
			return;
		}
		CodecConstants.YUV420SPColorScheme scheme = 
				EncoderYUV420SPColorDetector.instance().getUVOrder(null);
		// Maps the detector's scheme to the persisted int code, e.g. NV21 stores 3; any other
		// scheme writes nothing. commit writes synchronously, so the value is on disk when this
		// returns.
		if(scheme==CodecConstants.YUV420SPColorScheme.COLOR_SCHEME_UNSUPPORTED) {
			prefer.edit().putInt(KEY_YUV420SP_UV_ORDER, YUV420SP_UV_UNSUPPORTED).commit();
		} else if(scheme==CodecConstants.YUV420SPColorScheme.COLOR_SCHEME_NV12) {
			prefer.edit().putInt(KEY_YUV420SP_UV_ORDER, YUV420SP_UV_NV12).commit();
		} else if(scheme==CodecConstants.YUV420SPColorScheme.COLOR_SCHEME_NV21) {
			prefer.edit().putInt(KEY_YUV420SP_UV_ORDER, YUV420SP_UV_NV21).commit();
		}
	}
	
	/**
	 * Encoder YUV color order.<br/>
	 * @return value in range [0, 1, 2, 3]<br/>
	 * 0=YUV420SP_UV_UNKNOWN <br/>
	 * 1=YUV420SP_UV_UNSUPPORTED <br/>
	 * 2=YUV420SP_UV_NV12 <br/>
	 * 3=YUV420SP_UV_NV21 <br/>
	 */
	public static int getYUV420SPUVOrder() {
		// Defaults to YUV420SP_UV_UNKNOWN when detection was skipped or never ran; a stored value
		// persists across restarts.
		return   prefer.getInt(KEY_YUV420SP_UV_ORDER, YUV420SP_UV_UNKNOWN);
	}
	
	/**
	 * Each tried flag and status is stored under its own key with a synchronous commit, and every
	 * getter defaults to false when unset.
	 */
	public static void setGlesTriedFlag(boolean flag) {
		prefer.edit().putBoolean(KEY_GLES_PATH_TRIED_FLAG, flag).commit();
	}
	
	public static boolean getGlesTriedFlag() {
		return prefer.getBoolean(KEY_GLES_PATH_TRIED_FLAG, false);
	}
	
	public static void setGlesTriedStatus(boolean flag) {
		prefer.edit().putBoolean(KEY_GLES_PATH_TRIED_STATUS, flag).commit();
	}
	
	public static boolean getGlesTriedStatus() {
		return prefer.getBoolean(KEY_GLES_PATH_TRIED_STATUS, false);
	}
	
	public static void setRGBTriedFlag(boolean flag) {
		prefer.edit().putBoolean(KEY_RGB_PATH_TRIED_FLAG, flag).commit();
	}
	
	public static boolean getRGBTriedFlag() {
		return prefer.getBoolean(KEY_RGB_PATH_TRIED_FLAG, false);
	}
	
	public static void setRGBTriedStatus(boolean flag) {
		prefer.edit().putBoolean(KEY_RGB_PATH_TRIED_STATUS, flag).commit();
	}
	
	public static boolean getRGBTriedStatus() {
		return prefer.getBoolean(KEY_RGB_PATH_TRIED_STATUS, false);
	}
	
}
