package com.brirenix.net.okhttp.eventbus;

import com.brirenix.MyApplication;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.OkHttpBuilderFactory;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Reports the views of one video since the last report (VideoViewCountCache.sendViewCount). Same
 * GET form as VideoViewCountEvent; the reply is not read and no event is posted.
 */
public class VideoViewSendEvent {

	public static void request(long photoId, Integer count) {
		String httpUrl = RequestUtil.SERVER_URL + "/api/photo/addViewCount?" +
				"babyId=" + MyApplication.getBabyId() +
				"&photoId=" + photoId +
				"&count=" + count +
				"&ts=" + System.currentTimeMillis();
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Request request = OkHttpBuilderFactory.made().url(httpUrl).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				response.body().close();
			}

			@Override
			public void onFailure(Request request, IOException e) {
			}
		});
	}
}
