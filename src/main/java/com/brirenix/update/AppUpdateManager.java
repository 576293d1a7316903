/*
 * Checks for and downloads app updates. autoCheckVersion limits checks to one per hour through a
 * stored timestamp, reads the installed version code and, when it is positive, sends a
 * version-check request; downApk passes an AppVersion's download URL and its derived local APK
 * path to the file downloader, which reports progress through the listener.
 */
package com.brirenix.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brirenix.MyApplication;
import com.brirenix.db.SharedPrefer;
import com.brirenix.file.download.RandomFileDownManager;
import com.brirenix.file.download.listener.OnDownloadStausListener;
import com.brirenix.net.okhttp.eventbus.VersionCheckEvent;

/**
 * 应用更新管理器
 */
public class AppUpdateManager {
	
	/**
	 * 下载最新版本的安装包
	 * @param version
	 * @param listener
	 */
	public static void downApk(AppVersion version, OnDownloadStausListener listener) {
		String netUrl = version.downloadUrl;
		String localPath = version.getLocalPath();
		RandomFileDownManager.downFile(netUrl, localPath, listener);
	}
	
	/**
	 * 自动化检查更新，客户端内部每小时主动检查一次
	 */
	public static void autoCheckVersion() {
		// isInTimeRange stores the new timestamp before any request goes out, so even a check
		// skipped for a -1 version code blocks further checks for the next hour.
		if (isInTimeRange()) {
			return;
		}
		int currentVersionCode = getCurrentVersion(MyApplication.getInstance());
		if (currentVersionCode > 0) {
			VersionCheckEvent.request(currentVersionCode, VersionCheckEvent.TYPE_MAIN);
		}
	}
	
	private static boolean isInTimeRange(){
		long lastCheckTime = SharedPrefer.getLong("com.ralmeza.brirenix.version.last_check_version_time", 0);
		long currentTime = System.currentTimeMillis();
		boolean inRange = false;
		// 3600000 ms is one hour: a last check 1,800,000 ms ago returns true and the check is
		// skipped.
		if (currentTime - lastCheckTime < 3600000L) {
			inRange = true;
		} else {
			SharedPrefer.setLong("com.ralmeza.brirenix.version.last_check_version_time", currentTime);
		}
		return inRange;
	}
	
	/**
	 * 当前APP版本号
	 * @param ctx
	 * @return
	 */
	public static int getCurrentVersion(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo packInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
			int versionCode = packInfo.versionCode;
			return versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return -1;
	}
	
	
}
