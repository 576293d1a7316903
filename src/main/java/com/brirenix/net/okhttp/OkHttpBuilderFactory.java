/*
 * Creates request builders that already carry the common headers from HttpHeader, so callers only
 * add the URL and method.
 */
package com.brirenix.net.okhttp;

import com.squareup.okhttp.Request;

/**
 * OkHttp构建器工厂
 */
public class OkHttpBuilderFactory {
	
	/**
	 * 构建一个全新的Request.Builder
	 * @return
	 */
	public static Request.Builder made() {
		Request.Builder builder = new Request.Builder();
		// 添加头
		HttpHeader.addHeader(builder);
		
		return builder;
	}
}
