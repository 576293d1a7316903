/*
 * Refreshes the likes, photo extensions and chosen state of a single photo, then notifies
 * listeners. request throttles each photo id through the static lastRequest map and issues an
 * asynchronous GET. On a response, handleData stores the likes in PhotoLikeCache, updates
 * PhotoExtTable rows, and inserts or deletes the photo in ChoicePhotoTable. A PhotoLikeScanEvent
 * carrying the caller's recordTime and extra is then posted. Failed calls post nothing.
 */
package com.brirenix.net.okhttp.eventbus;

import android.util.LongSparseArray;

import com.brirenix.MyApplication;
import com.brirenix.bean.Dynamic;
import com.brirenix.bean.PhotoExt;
import com.brirenix.cache.memorycache.PhotoLikeCache;
import com.brirenix.common.RescodeType;
import com.brirenix.db.ChoicePhotoTable;
import com.brirenix.db.PhotoExtTable;
import com.brirenix.eventbus.events.PhotoLikeScanEvent;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoLikeEvent {

	/**
	 * Maps each photo id to the time in milliseconds of its last request; shared by all callers.
	 */
	private static LongSparseArray<Long> lastRequest = new LongSparseArray<Long>(100);

	public static void request(int babyId, final long photoId, final long recordTime, final String extra) {
		Long lastReq = lastRequest.get(photoId);
		// 5 * 60 * 1000 is five minutes in milliseconds. A call 299,999 ms after the last one
		// returns without a request, while one at 300,000 ms goes ahead and resets the time. The
		// time is stored before sending, so a failed call still blocks retries for that window.
		if (lastReq == null || System.currentTimeMillis() - lastReq >= 5 * 60 * 1000) {
			lastRequest.put(photoId, System.currentTimeMillis());
		} else {
			return;
		}
		String httpUrl = RequestUtil.SERVER_URL + "/api/photo/getPhotoExt?" +
				"babyId=" + babyId +
				"&photoIds=" + photoId +
				"&ts=" + System.currentTimeMillis();
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Request request = OkHttpBuilderFactory.made().url(httpUrl).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			
			@Override
			public void onResponse(Response response) throws IOException {
				handleData(response, photoId);
				// Posted even when handleData changed nothing because the rescode was not success
				// or parsing threw.
				PhotoLikeScanEvent event = new PhotoLikeScanEvent();
				event.recordTime = recordTime;
				event.photoId = photoId;
				event.extra = extra;
				EventBus.getDefault().post(event);
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
			}
		});
	}
	
	private static void handleData(Response response, long photoId) {
		if (response != null) {
			try {
				JSONObject jo = new JSONObject(response.body().string());
				int rescode = jo.getInt("rescode");
				if (rescode == RescodeType.SUCCESS) {
					JSONObject likeJo = jo.optJSONObject("likeUsers");
					// The likes and the extensions are each keyed by the photo id as a string in
					// their JSON objects.
					ArrayList<Integer> list = Dynamic.optIntArray(likeJo.optString(photoId + ""));
					PhotoLikeCache.put(photoId, list);
					JSONObject photoExtsJo = jo.optJSONObject("photoExts");
					JSONArray photoExtArray = photoExtsJo.optJSONArray(photoId + "");
					if (photoExtArray != null && photoExtArray.length() > 0) {
						for (int i = 0; i < photoExtArray.length(); ++i) {
							JSONObject photoExtJo = photoExtArray.getJSONObject(i);
							// Rows are parsed with the application's current baby id, not the
							// babyId passed to request.
							PhotoExt photoExt = PhotoExt.parseString(MyApplication.getBabyId(), photoExtJo);
							PhotoExtTable.updatePhotoExt(photoExt);
						}
					}
					boolean isChosen = false;
					JSONArray choicesJA = jo.optJSONArray("choices");
					if (choicesJA != null && choicesJA.length() > 0) {
						for (int i = 0; i < choicesJA.length(); ++i) {
							long choicePhoto = choicesJA.getLong(i);
							if (choicePhoto == photoId) {
								isChosen = true;
							}
						}
					}
					// The photo counts as chosen only if its id appears in the choices array.
					// Otherwise any stored choice row for it is deleted, so the table follows the
					// server for this photo.
					ArrayList<Long> choiceList = new ArrayList<Long>();
					choiceList.add(photoId);
					if (isChosen) {
						ChoicePhotoTable.insertChoiceList(MyApplication.getBabyId(), choiceList);
					} else {
						ChoicePhotoTable.deleteChoiceList(MyApplication.getBabyId(), choiceList);
					}
				}
			} catch (Exception e) {
				// Any JSON or database error is only logged; the caller still posts its event.
				e.printStackTrace();
			}
		}
	}
	
}
