/*
 * Holds upload preferences as mutable static fields whose initializers apply until
 * initGlobalSettings copies in the stored values, using the same defaults for absent keys.
 */
package com.brirenix.common;

import com.brirenix.db.SettingShareedPrefer;

public class GlobalSettings {
	public static final String ACCESS_TOKEN = "accessToken";
	public static boolean localUploadWifiOnly = true;
	public static boolean selfShotUploadWifiOnly = false;
	public static boolean autoUpload = true;

	public static final String LOCAL_UPLOAD_WIFI_ONLY = "LocalUploadWifiOnly";
	public static final String SELF_SHOT_UPLOAD_WIFI_ONLY = "SelfShotUploadWifiOnly";
	public static final String AUTO_UPLOAD = "AutoUpload";

	/**
	 * Overwrites all three fields from storage; later changes in storage are not seen until this
	 * runs again.
	 */
	public static void initGlobalSettings() {
		localUploadWifiOnly = SettingShareedPrefer.getBoolean(LOCAL_UPLOAD_WIFI_ONLY, true);
		selfShotUploadWifiOnly = SettingShareedPrefer.getBoolean(SELF_SHOT_UPLOAD_WIFI_ONLY, false);
		autoUpload = SettingShareedPrefer.getBoolean(AUTO_UPLOAD, true);
	}
}
