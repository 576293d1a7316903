/*
 * Fetches the diary template list from the server and reports it as a DiaryModleEvent on the
 * default EventBus. request() enqueues an asynchronous OkHttp call, and both callback paths post a
 * TYPE_REQUEST event. DiaryModleLoadManager picks that up, caches a non-empty result and reposts
 * it as TYPE_EDIT.
 */
package com.brirenix.diary.event;

import com.brirenix.diary.DiaryParser;
import com.brirenix.diary.DiaryParserResult;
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
 * 获取眨眼日记模板分类接口
 */
public class DiaryModleEvent {
	/** 编辑模式 */
	public static final int TYPE_EDIT = 1;
	/** 请求模式 */
	public static final int TYPE_REQUEST = 2;
	public int type;
	
	/** 结果集 */
	public DiaryParserResult result;
	
	public DiaryModleEvent() {
		
	}
	
	public static void request() {
		String url = RequestUtil.SERVER_URL + "/api/diary/templates?deviceType=1";
		OkHttpClient mOkHttpClient = new OkHttpClient();
        Request request = OkHttpBuilderFactory.made().url(url).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				// A network failure still posts an event with result left null, so listeners can
				// fall back to cached or default templates.
				DiaryModleEvent dme = new DiaryModleEvent();
				dme.type = TYPE_REQUEST;
				EventBus.getDefault().post(dme);
			}
			@Override
			public void onResponse(Response response)
					throws IOException {
				DiaryModleEvent dme = new DiaryModleEvent();
				dme.type = TYPE_REQUEST;
				try {
					// If reading the body throws, result stays null and the event is still posted.
					dme.result = DiaryParser.parseString(response.body()
							.string());
				} catch (IOException e) {
					// 读取失败
				}
				EventBus.getDefault().post(dme);
			}
        });
	}
}
