/*
 * Asks the server to send a verification code for a mobile number and posts only the resulting
 * code as a LoginCodeEvent on the default EventBus. Success or failure is read from rescode alone.
 */
package com.brirenix.net.okhttp.eventbus;

import com.brirenix.common.RescodeType;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.OkHttpBuilderFactory;
import com.brirenix.net.okhttp.ResponseParse;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;

/**
 * 获取验证码
 */
public class LoginCodeEvent {
	
	/** 错误码*/
	public int rescode;

	/**
	 * 请求
	 * @param country 国家码
	 * @param mobile 电话号码
	 */
	public static void request(String country, String mobile) {
		// Both parameters are URL-encoded, and ts makes each request URL distinct.
		String httpUrl = RequestUtil.SERVER_URL + "/api/user/verifyMobile?mobile="
				+ RequestUtil.getEncodedParam(mobile) + "&country=" + RequestUtil.getEncodedParam(country) + 
				"&ts=" + System.currentTimeMillis();
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Request request = OkHttpBuilderFactory.made().url(httpUrl).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				LoginCodeEvent event = new LoginCodeEvent();
				// Network failures use the same request-error code that ResponseParse returns for
				// a missing or unreadable body.
				event.rescode = RescodeType.ERROR_REQ;
				EventBus.getDefault().post(event);
			}
			
			@Override
			public void onResponse(Response response) throws IOException {
				LoginCodeEvent event = new LoginCodeEvent();
				// ResponseParse consumes the body, maps read or JSON errors to the request-error
				// code, and maps a missing field to -3.
				event.rescode = ResponseParse.getRescode(response);
				EventBus.getDefault().post(event);
			}
		});
	}
}
