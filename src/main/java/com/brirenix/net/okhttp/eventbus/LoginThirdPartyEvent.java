/*
 * Logs in with a third-party openId and access token. It posts a LoginThirdPartyEvent on the
 * default EventBus with the server's rescode and, on success, the uid, token and new-user flag. It
 * follows the same request, parse and post path as the phone login, but as a GET with no body.
 */
package com.brirenix.net.okhttp.eventbus;

import com.brirenix.common.RescodeType;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.OkHttpBuilderFactory;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 第三方账户登录
 */
public class LoginThirdPartyEvent {
	/** 错误码*/
	public int rescode;
	/** 用户Id*/
	public int uid;
	/** token*/
	public String token;
	/** 标示是不是新用户*/
	public boolean newUser;
	
	/**
	 * 通过第三方登录
	 * @param openId 第三方分配Id
	 * @param accessToken token
	 * @param platform 平台类型
	 */
	public static void request(String openId, String accessToken, String platform) {
		// platform and accessToken are URL-encoded, and ts makes each URL distinct.
		String httpUrl = RequestUtil.SERVER_URL + "/api/user/openLogin?platform="
				+ RequestUtil.getEncodedParam(platform) + "&openId=" + openId + "&accessToken=" + 
				RequestUtil.getEncodedParam(accessToken) + "&ts=" + System.currentTimeMillis();
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Request request = OkHttpBuilderFactory.made().url(httpUrl).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				LoginThirdPartyEvent event = new LoginThirdPartyEvent();
				event.rescode = RescodeType.ERROR_REQ;
				EventBus.getDefault().post(event);
			}
			
			@Override
			public void onResponse(Response response) throws IOException {
				EventBus.getDefault().post(parse(response));
			}
		});
	}
	
	/*
	 * 私有方法
	 */
	private static LoginThirdPartyEvent parse(Response response) {
		LoginThirdPartyEvent event = new LoginThirdPartyEvent();
		
		try {
			// A null response maps to the request-error code without touching the body.
			if (response == null) {
				event.rescode = RescodeType.ERROR_REQ;
			} else {
				String result = response.body().string();
				JSONObject jo = new JSONObject(result);
				// A missing rescode yields -3.
				event.rescode = jo.optInt("rescode", -3);
				if (event.rescode == RescodeType.SUCCESS) {
					// These lenient getters leave uid at 0, token empty and newUser false when
					// fields are missing, instead of failing as the phone login does.
					event.uid = jo.optInt("uid");
					event.token = jo.optString("token");
					event.newUser = jo.optBoolean("newUser");
				}
			}
		} catch (Exception e) {
			// Read or JSON errors map to the request-error code.
			event.rescode = RescodeType.ERROR_REQ;
		}
		
		return event;
	}
}
