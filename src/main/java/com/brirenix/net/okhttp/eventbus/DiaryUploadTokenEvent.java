/*
 * Requests an upload token for a diary of the current baby and posts a DiaryUploadTokenEvent on
 * the default EventBus. The class has no result code, so a null uploadToken in the posted event is
 * how a network or read failure shows up.
 */
package com.brirenix.net.okhttp.eventbus;

import com.brirenix.MyApplication;
import com.brirenix.bean.UploadToken;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.OkHttpBuilderFactory;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;

/**
 * 创建日记时获取上传token
 */
public class DiaryUploadTokenEvent {
	/** 上传的token */
	public UploadToken uploadToken;
	
	/**
	 * 请求
	 */
	public static void request(long diaryId) {
		// The babyId comes from MyApplication, not from the caller.
		String httpUrl = RequestUtil.SERVER_URL + "/api/file/diaryUpload?babyId=" + MyApplication.getBabyId() + 
				"&diaryId=" + diaryId;
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Request request = OkHttpBuilderFactory.made().url(httpUrl).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				// Failure event with uploadToken left null.
				DiaryUploadTokenEvent event = new DiaryUploadTokenEvent();
				EventBus.getDefault().post(event);
			}
			
			@Override
			public void onResponse(Response response) throws IOException {
				try {
					DiaryUploadTokenEvent event = new DiaryUploadTokenEvent();
					// Whatever UploadToken.parseString returns is posted as it is; only an
					// IOException while reading the body is caught here.
					event.uploadToken = UploadToken.parseString(response.body().string());
					EventBus.getDefault().post(event);
				} catch (IOException e) {
					DiaryUploadTokenEvent event = new DiaryUploadTokenEvent();
					EventBus.getDefault().post(event);
				}				
			}
		});
	}
}
