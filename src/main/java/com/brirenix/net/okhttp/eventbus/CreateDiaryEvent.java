/*
 * Sends a diary-creation request whose data is all in GET query parameters, and posts the result
 * as a CreateDiaryEvent on the default EventBus. The request carries the shared auth and version
 * headers. The failure path and the response path both copy the caller's diaryType into the event,
 * so subscribers can tell which kind of diary the result belongs to.
 */
package com.brirenix.net.okhttp.eventbus;

import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.UmengEvent;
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
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 创建日记
 */
public class CreateDiaryEvent {
	/** 类型-普通文本*/
	public final static int TYPE_TEXT = 1;
	/** 类型-图片*/
	public final static int TYPE_PICTURE = 2;
	/** 类型-音频*/
	public final static int TYPE_MUSIC = 3;
	
	/** 错误码*/
	public int rescode;
	/** 创建日记的Id*/
	public long diaryId;
	/** 创建日记的类型*/
	public int type;
	
	/**
	 * 请求
	 */
	public static void request(int babyId, final String title, String content, 
			long recordTime, String location, String coordinate,
			ArrayList<Long> resIdList, final int diaryType) {
		// The analytics count is sent before the request, whether or not the request succeeds.
		if (T0Event.isT0()) {
			UmengEvent.sendCountData("t0_writeAllDiary");
		}
		
		String httpUrl = RequestUtil.SERVER_URL + "/api/diary/create?babyId=" + babyId + 
				"&title=" + RequestUtil.getEncodedParam(title) + "&content=" + RequestUtil.getEncodedParam(content) + 
				"&recordTime=" + recordTime + "&location=" + RequestUtil.getEncodedParam(location) + 
				"&coordinate=" + RequestUtil.getEncodedParam(coordinate);
		
		// Media ids are attached only when the list is non-empty, and only then does the request
		// also get type=2.
		if (resIdList != null && resIdList.size() > 0) {
			StringBuilder jsonData = new StringBuilder("{\"mediaIds\":[");
			for (long resId : resIdList) {
				jsonData.append(resId + ",");
			}
			
			// Drops the trailing comma, so ids 5 and 9 produce {"mediaIds":[5,9]}.
			String jsonDataStr = jsonData.substring(0, jsonData.length() - 1);
			jsonDataStr += "]}";
			httpUrl += "&type=2&data=" + RequestUtil.getEncodedParam(jsonDataStr);
		}
		
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Request request = OkHttpBuilderFactory.made().url(httpUrl).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				CreateDiaryEvent event = new CreateDiaryEvent();
				event.type = diaryType;
				// A network failure leaves diaryId at 0.
				event.rescode = RescodeType.ERROR_REQ;
				EventBus.getDefault().post(event);
			}
			
			@Override
			public void onResponse(Response response) throws IOException {
				// parse never returns null, so an event is posted for every response.
				CreateDiaryEvent event = parse(response);
				event.type = diaryType;
				EventBus.getDefault().post(event);
			}
		});
	}
	
	/*
	 * 私有方法
	 */
	private static CreateDiaryEvent parse(Response response) {
		CreateDiaryEvent event = new CreateDiaryEvent();
		
		try {
			JSONObject jo = new JSONObject(response.body().string());
			// A body without rescode yields -3; diaryId is read only on success and is 0 if the
			// field is absent.
			event.rescode = jo.optInt("rescode", -3);
			if (event.rescode == RescodeType.SUCCESS) {
				event.diaryId = jo.optLong("diaryId");
			}
		} catch (Exception e) {
			// Any read or JSON error maps to the request-error code.
			event.rescode = RescodeType.ERROR_REQ;
		}
		
		return event;
	}
}
