/*
 * Fetches video view counts from the server into VideoViewCountCache and signals listeners. The
 * single-photo request allows one call per photo id every five minutes through the static
 * lastRequest map. It adds the returned count to the cached one and posts a VideoViewCountEvent
 * echoing the caller's fields. The batch request is not throttled. It stores each returned count
 * in DynamicDataModle.viewCountMap and in the cache, stamps lastRequest so single requests skip
 * those ids for five minutes, and posts a DynamicVideoViewCountEvent on success. Failed calls post
 * nothing.
 */
package com.brirenix.net.okhttp.eventbus;

import android.util.LongSparseArray;

import com.brirenix.MyApplication;
import com.brirenix.cache.memorycache.VideoViewCountCache;
import com.brirenix.common.RescodeType;
import com.brirenix.eventbus.events.DynamicVideoViewCountEvent;
import com.brirenix.fragment.DynamicDataModle;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.OkHttpBuilderFactory;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class VideoViewCountEvent {

	public long photoId;
	public long recordTime;
	public String extra;
	/**
	 * Maps each photo id to the time in milliseconds of its last request. Every access is inside
	 * synchronized (lastRequest), because the batch callback writes to it from an OkHttp thread.
	 */
	private static LongSparseArray<Long> lastRequest = new LongSparseArray<Long>(100);
	
	public static void request(final long photoId, final long recordTime, final String extra) {
		// The check and the update happen under one lock, so two concurrent calls for the same id
		// cannot both pass the five-minute test.
		synchronized (lastRequest) {
		Long lastReq = lastRequest.get(photoId);
		if (lastReq == null || System.currentTimeMillis() - lastReq >= 5 * 60 * 1000) {
			lastRequest.put(photoId, System.currentTimeMillis());
		} else {
			return;
		}
		}
		String httpUrl = RequestUtil.SERVER_URL + "/api/photo/getViewCount?" +
				"babyId=" + MyApplication.getBabyId() +
				"&photoIds=" + photoId +
				"&ts=" + System.currentTimeMillis();
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Request request = OkHttpBuilderFactory.made().url(httpUrl).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			
			@Override
			public void onResponse(Response response) throws IOException {
				handleData(response, photoId);
				// Posted whether or not a count was parsed; subscribers get the value from the
				// cache.
				VideoViewCountEvent event = new VideoViewCountEvent();
				event.photoId = photoId;
				event.recordTime = recordTime;
				event.extra = extra;
				EventBus.getDefault().post(event);
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
			}
		});
	}
	
	/**
	 * photoIds is the id list as formatted by the caller and is URL-encoded here. videoIdList
	 * gives the ids to look up in the response.
	 */
	public static void request(final String photoIds, final List<Long> videoIdList) {
		String httpUrl = RequestUtil.SERVER_URL + "/api/photo/getViewCount?" +
				"babyId=" + MyApplication.getBabyId() +
				"&photoIds=" + RequestUtil.getEncodedParam(photoIds) +
				"&ts=" + System.currentTimeMillis();
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Request request = OkHttpBuilderFactory.made().url(httpUrl).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			
			@Override
			public void onResponse(Response response) throws IOException {
				int rescode = handleData(response, videoIdList);
				if (rescode == RescodeType.SUCCESS) {
					DynamicVideoViewCountEvent event = new DynamicVideoViewCountEvent();
					EventBus.getDefault().post(event);
				}
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
			}
		});
		
	}
	
	private static void handleData(Response response, long photoId) {
		if (response != null) {
			try {
				JSONObject json = new JSONObject(response.body().string());
				int rescode = json.getInt("rescode");
				if (rescode == RescodeType.SUCCESS) {
					JSONObject viewcountJson = json.getJSONObject("counts");
					int count = viewcountJson.getInt("" + photoId);
					Integer current = VideoViewCountCache.getCurrentCount(photoId);
					// The returned count is added to the cached one, e.g. a cached 10 plus a
					// returned 3 stores 13. A missing cache entry counts as 0. If the id is
					// missing from counts, getInt throws and the cache is left unchanged.
					VideoViewCountCache.put(photoId, (current == null ? 0 : current) + count);
				}
			} catch (Exception e) {
			}
		}
	}
	
	private static int handleData(Response response, List<Long> videoIdList) {
		int rescode = RescodeType.ERROR_REQ;
		if (response != null) {
			try {
				JSONObject json = new JSONObject(response.body().string());
				rescode = json.getInt("rescode");
				if (rescode == RescodeType.SUCCESS) {
					JSONObject viewcountJson = json.getJSONObject("counts");
					long videoId;
					int count;
					for (int i = 0;  i < videoIdList.size(); ++i) {
						videoId = videoIdList.get(i);
						// optInt gives -1 for ids missing from counts, so absent videos are
						// skipped and keep their old values.
						count = viewcountJson.optInt(videoIdList.get(i) + "", -1);
						if (count >= 0) {
							DynamicDataModle.viewCountMap.put(videoId, count);
							VideoViewCountCache.put(videoId, count);
							synchronized (lastRequest) {
								lastRequest.put(videoId, System.currentTimeMillis());
							}
						}
					}
				}
			} catch (Exception e) {
				// Any parsing error returns ERROR_REQ even if the server reported success. Entries
				// stored before the error stay in place.
				rescode = RescodeType.ERROR_REQ;
			}
		}
		return rescode;
	}
	
}
