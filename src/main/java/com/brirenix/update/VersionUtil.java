/*
 * Reads the installed app's version code and name, and stores or returns the latest known version
 * code in settings preferences under one fixed key.
 */
package com.brirenix.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brirenix.bean.PackageInf;
import com.brirenix.db.SettingShareedPrefer;

public class VersionUtil {
	/**
	 * 当前APP版本信息
	 * @param ctx
	 * @return
	 */
	public static PackageInf getPackageInfo(Context ctx) {
		PackageInf packageInf = new PackageInf();
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo packInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
			packageInf.versionCode = packInfo.versionCode;
			packageInf.version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Unlike AppUpdateManager.getCurrentVersion, which returns -1, a missing package
			// yields null here, so callers must check for null.
			packageInf = null;
		}
		return packageInf;
	}
	
	
	
	/**
	 * 最新版本号
	 * 
	 * @return 最新版本号
	 */
	public static int getLastestVersionCode() {
		// Returns 0 until setLastestVersionCode has stored a value.
		return SettingShareedPrefer.getInt("com.ralmeza.brirenix.version.lastest_version_code",
				0);
	}

	/**
	 * 存储最新版本号
	 * 
	 * @param latestVerionCode
	 */
	public static void setLastestVersionCode(int latestVerionCode) {
		SettingShareedPrefer.setInt("com.ralmeza.brirenix.version.lastest_version_code",
				latestVerionCode);
	}
}
