package com.brirenix.device;

import android.os.Build;

import java.lang.reflect.Method;

public class DeviceInfo {

	/**
	 * MIUI 系统都设置了 ro.miui.ui.version.code 或 ro.miui.ui.version.name
	 */
	public static boolean isMIUIRom() {
		return getSystemProperty("ro.miui.ui.version.code").length() > 0
				|| getSystemProperty("ro.miui.ui.version.name").length() > 0;
	}

	/**
	 * 三星 API 18 以前(Android 4.1/4.2)的机型，音频编码器(AAC MediaCodec) stop 之后 release 会出错，
	 * AudioEncoder 在这些机型上跳过 release
	 */
	public static boolean isSamsungDefectPhoneWithAudioEncoder() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT < 18;
	}

	/**
	 * android.os.SystemProperties 不是公开接口，通过反射读取；读不到返回空串
	 */
	private static String getSystemProperty(String key) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			String value = (String) get.invoke(null, key, "");
			return value == null ? "" : value;
		} catch (Exception e) {
			return "";
		}
	}
}
