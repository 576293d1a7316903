/*
 * Loads the list of music templates from the server and reports it on the default EventBus.
 * request issues an asynchronous GET. The callback parses the body with MusicTplResult and posts
 * one MusicStoryTplEvent copying the parsed rescode. If the call fails or reading the body throws,
 * it posts RescodeType.ERROR_REQ with a null result instead.
 */
package com.brirenix.net.okhttp.eventbus;

import com.brirenix.common.RescodeType;
import com.brirenix.musicstory.bean.MusicTplResult;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.OkHttpBuilderFactory;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public class MusicStoryTplEvent {
	/**
	 * Null when rescode is ERROR_REQ because the call or the body read failed.
	 */
	public MusicTplResult result;
	public int rescode;
	
	public static void request() {
		String httpUrl = RequestUtil.SERVER_URL + "/api/diary/music_tpl?" +
                "dataType=list" +
                "&ts=" + System.currentTimeMillis();
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Request request = OkHttpBuilderFactory.made().url(httpUrl).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				MusicStoryTplEvent event = new MusicStoryTplEvent();
				event.rescode = RescodeType.ERROR_REQ;
				EventBus.getDefault().post(event);
			}
			
			@Override
			public void onResponse(Response response) throws IOException {
				MusicStoryTplEvent event = new MusicStoryTplEvent();
				try {
					event.result = MusicTplResult.parseFromString(response.body().string());
					event.rescode = event.result.rescode;
				} catch (IOException e) {
					event.rescode = RescodeType.ERROR_REQ;
				}
				EventBus.getDefault().post(event);
			}
		});
		
	}
}
