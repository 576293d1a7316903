/*
 * Holds a version-check response parsed from JSON and derives where its APK is stored locally.
 * rescode starts as ERROR_REQ, so an instance reads as failed until parsing sets a success code.
 */
package com.brirenix.update;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

public class AppVersion implements Serializable {
	
	public int rescode = RescodeType.ERROR_REQ;
	
	public long serverTime;
	/** 当前最新版本名 */
	public String currentVersion;
	/** 版本号 */
	public int versionCode;
	/** 是否强制更新 */
	public boolean force;
	/** app下载地址 */
	public String downloadUrl;
	/** 应用介绍页面 */
	public String updateLink;
	/** 描述 */
	public String desc;
	
	public static AppVersion parseFromString(String result) {
		AppVersion version = new AppVersion();
		if (StringUtil.isEmpty(result)) {
			version.rescode = RescodeType.ERROR_REQ;
		} else {
			try {
				JSONObject jo = new JSONObject(result);
				// getInt throws on a missing or non-integer rescode, and the catch turns that into
				// ERROR_REQ; the other fields are read only on SUCCESS and fall back to the given
				// defaults when absent.
				version.rescode = jo.getInt("rescode");
				if (version.rescode == RescodeType.SUCCESS) {
					version.serverTime = jo.optLong("serverTime", 0);
					version.currentVersion = jo.optString("currentVersion", null);
					version.versionCode = jo.optInt("versionCode", 0);
					version.force = jo.optBoolean("force", false);
					version.downloadUrl = jo.optString("downloadUrl", null);
					version.updateLink = jo.optString("updateLink", null);
					version.desc = jo.optString("desc", "");
				}
			} catch (Exception e) {
				version.rescode = RescodeType.ERROR_REQ;
			}
		}
		return version;
	}
	
	public String getLocalPath() {
		// The file name embeds currentVersion, so each version is saved to its own APK file.
		String versionPath = Storages.versionPath + File.separator
				+ "koudaibaobao_" + currentVersion + ".apk";
		return versionPath;
	}
}
