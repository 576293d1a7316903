/*
 * Logs in with mobile, country, verification code, email and password. It posts a
 * LoginTelephotoEvent on the default EventBus with the server's rescode and, on success, the uid,
 * token and new-user data. Subscribers must check rescode first, because the other fields keep
 * their defaults otherwise.
 */
package com.brirenix.net.okhttp.eventbus;

import com.brirenix.common.RescodeType;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.OkHttpBuilderFactory;
import com.brirenix.util.StringUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 电话号码登录
 */
public class LoginTelephotoEvent {
	/** 错误码*/
	public int rescode;
	/** 用户Id*/
	public int uid;
	/** token*/
	public String token;
	/** 标示是不是新用户*/
	public boolean newUser;
	/** 如果是新链接用户，其对应的宝宝Id*/
	public int newJoinBabyId;
	
	/**
	 * 请求
	 * @param country 国家码
	 * @param mobile 电话号码
	 * @param code 验证码
	 * @param email 邮箱
	 * @param password 密码
	 */
	public static void request(String country, String mobile, String code, String email, String password) {
		// Query values are URL-encoded, and ts makes each URL distinct.
		String httpUrl = RequestUtil.SERVER_URL + "/api/user/login?mobile="
				+ RequestUtil.getEncodedParam(mobile) + "&country=" + RequestUtil.getEncodedParam(country) + 
				"&code=" + RequestUtil.getEncodedParam(code) + "&email=" + RequestUtil.getEncodedParam(email) +
				"&ts=" + System.currentTimeMillis();
		OkHttpClient mOkHttpClient = new OkHttpClient();
		// The password goes in the POST body, never in the URL.
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("password", password);
		// Adding a form body makes this a POST, while the other values stay in the query string.
		Request request = OkHttpBuilderFactory.made().url(httpUrl).post(builder.build()).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				LoginTelephotoEvent event = new LoginTelephotoEvent();
				event.rescode = RescodeType.ERROR_REQ;
				EventBus.getDefault().post(event);
			}
			
			@Override
			public void onResponse(Response response) throws IOException {
				EventBus.getDefault().post(parseString(response));
			}
		});
	}
	
	/*
	 * 私有方法
	 */
	private static LoginTelephotoEvent parseString(Response response) {
		LoginTelephotoEvent event = new LoginTelephotoEvent();
		
		try {
			String result = response.body().string();
			// An empty body maps to the request-error code without any attempt to parse JSON.
			if (StringUtil.isEmpty(result)) {
				event.rescode = RescodeType.ERROR_REQ;
			} else {
				JSONObject jo = new JSONObject(result);
				event.rescode = jo.optInt("rescode", -3);
				if (event.rescode == RescodeType.SUCCESS) {
					// uid and token use strict getters, so if either is missing the JSONException
					// reaches the catch and the result becomes the request-error code even though
					// rescode was success; the optional fields default to false and 0.
					event.uid = jo.getInt("uid");
					event.token = jo.getString("token");
					event.newUser = jo.optBoolean("newUser");
					event.newJoinBabyId = jo.optInt("newJoinBabyId");
				}
			}
		} catch (Exception e) {
			// Also covers a null response or body, because dereferencing them throws inside the
			// try.
			event.rescode = RescodeType.ERROR_REQ;
		}
		
		return event;
	}
}
