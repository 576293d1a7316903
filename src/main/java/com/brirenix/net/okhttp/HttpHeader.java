/*
 * Adds auth and app-version headers to each OkHttp request builder it is given, and caches uid,
 * token and package info in static fields. The setters replace the cached values, and the getters
 * fall back to stored preferences only while a cached value is empty.
 */
package com.brirenix.net.okhttp;

import com.brirenix.MyApplication;
import com.brirenix.bean.PackageInf;
import com.brirenix.db.SharedPrefer;
import com.brirenix.update.VersionUtil;
import com.brirenix.util.StringUtil;
import com.squareup.okhttp.Request;

/**
 * 请求头处理
 */
public class HttpHeader {
	
	private static String uid = null;
	private static String token = null;
	private static PackageInf packageInf = null;
	
	/**
	 * 添加头
	 * @param builder
	 */
	public static void addHeader(Request.Builder builder) {
		// auth头
		builder.addHeader("auth-uid", getUid());
		builder.addHeader("auth-token", getToken());
		// 版本头
		PackageInf pi = getPackageInf();
		if (pi != null) {
			// Version headers carry an "a_" prefix, so versionCode 12 becomes "a_12"; both headers
			// are skipped if package info could not be loaded.
			builder.addHeader("vc", "a_" + pi.versionCode);
			builder.addHeader("vn", "a_" + pi.version);
		}
	}
	
	/*
	 * 私有方法
	 */
	private static String getUid() {
		if (StringUtil.isEmpty(uid)) {
			// A missing uid becomes "0", which is not empty, so it is cached and preferences are
			// not read again until setUid replaces it.
			uid = SharedPrefer.getInt("uid", 0) +  "";
		}
		
		return uid;
	}
	
	private static String getToken() {
		if (StringUtil.isEmpty(token)) {
			// A missing token stays an empty string, so preferences are read again on each call
			// until a token is stored or set.
			token = SharedPrefer.getString("token", "") + "";
		}
		
		return token;
	}
	
	/*
	 * 对外接口
	 */
	public static void setUid(String uid) {
		HttpHeader.uid = uid;
	}
	
	public static void setToken(String token) {
		HttpHeader.token = token;
	}
	
	private static PackageInf getPackageInf() {
		if (packageInf == null) {
			// Loaded once; a null result is retried on the next call.
			packageInf = VersionUtil.getPackageInfo(MyApplication.getInstance());
		}
		
		return packageInf;
	}
}
