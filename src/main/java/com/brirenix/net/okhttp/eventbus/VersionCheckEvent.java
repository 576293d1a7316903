/*
 * Asks the server about app versions for the given version code and the channel read from the
 * manifest, then posts the answer on the default EventBus. Every response and every failure
 * produces exactly one VersionCheckEvent tagged with the caller's type, so subscribers for the
 * global and main checks can tell their results apart.
 */
package com.brirenix.net.okhttp.eventbus;

import com.brirenix.MyApplication;
import com.brirenix.common.RescodeType;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.OkHttpBuilderFactory;
import com.brirenix.update.AppVersion;
import com.brirenix.util.ManifestUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public class VersionCheckEvent {
	
	/**
	 * Values for eventType; 0 means unset.
	 */
	public static final int TYPE_GLOBAL = 1;
	public static final int TYPE_MAIN = 2;
	public int eventType = 0;
	
	public AppVersion version;
	public int rescode;
	
	public static void request(final int versionCode, final int type) {
		String channel = ManifestUtil.getUmengChannel(MyApplication.getInstance());
		// The channel passes through getEncodedParam before it goes into the query string.
		String httpUrl = RequestUtil.SERVER_URL + "/api/common/aver?" +
				"version=" + versionCode +
				"&channel=" + RequestUtil.getEncodedParam(channel) + 
				"&ts=" + System.currentTimeMillis();
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Request request = OkHttpBuilderFactory.made().url(httpUrl).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				VersionCheckEvent event = new VersionCheckEvent();
				event.rescode = RescodeType.ERROR_REQ;
				event.eventType = type;
				EventBus.getDefault().post(event);
			}
			
			@Override
			public void onResponse(Response response) throws IOException {
				try {
					VersionCheckEvent event = new VersionCheckEvent();
					event.eventType = type;
					event.version = AppVersion.parseFromString(response.body().string());
					// rescode copies the parsed version's own code. Only an IOException while
					// reading the body falls back to ERROR_REQ, with a null version.
					event.rescode = event.version.rescode;
					EventBus.getDefault().post(event);
				} catch (IOException e) {
					VersionCheckEvent event = new VersionCheckEvent();
					event.rescode = RescodeType.ERROR_REQ;
					event.eventType = type;
					EventBus.getDefault().post(event);
				}
			}
		});
		
	}

}
