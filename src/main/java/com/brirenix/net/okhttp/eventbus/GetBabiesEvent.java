/*
 * Fetches the user's baby list, stores it in the local BabyTable on success and posts the result
 * as a GetBabiesEvent on the default EventBus. Subscribers then use the instance methods on that
 * event to classify the user and to find the first usable baby in the same list.
 */
package com.brirenix.net.okhttp.eventbus;

import com.brirenix.analytics.UserType;
import com.brirenix.bean.Baby;
import com.brirenix.bean.BabyItem;
import com.brirenix.common.RescodeType;
import com.brirenix.db.BabyTable;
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
 * 获得baby信息
 */
public class GetBabiesEvent {
	/** 错误码*/
	public int rescode;
	/** 返回的结果*/
	public ArrayList<BabyItem> babyItemList;
	
	/**
	 * 请求
	 */
	public static void request() {
		// The ts timestamp makes each request URL distinct.
		String httpUrl = RequestUtil.SERVER_URL + "/api/user/babiesV2?ts=" + System.currentTimeMillis();
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Request request = OkHttpBuilderFactory.made().url(httpUrl).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				GetBabiesEvent event = new GetBabiesEvent();
				event.rescode = RescodeType.ERROR_REQ;
				EventBus.getDefault().post(event);
			}
			
			@Override
			public void onResponse(Response response) throws IOException {
				// parse never returns null, so an event is posted for every response.
				EventBus.getDefault().post(parse(response));
			}
		});
	}
	
	/*
	 * 私有方法
	 */
	private static GetBabiesEvent parse(Response response) {
		GetBabiesEvent event = new GetBabiesEvent();
		
		try {
			if (response == null) {
				event.rescode = RescodeType.ERROR_REQ;
			} else {
				JSONObject jo = new JSONObject(response.body().string());
				// A missing rescode yields -3; for any non-success code the list stays null and
				// the database is left alone.
				event.rescode = jo.optInt("rescode", -3);
				if (event.rescode == RescodeType.SUCCESS) {
					// The parsed list is written to BabyTable on this callback thread before the
					// event is posted.
					event.babyItemList = BabyItem.parseJsonArray(jo.optJSONArray("babies"));
					// 写入数据库
					BabyTable.updateBabyItems(event.babyItemList);
				}
			}
		} catch (Exception e) {
			// Any exception, including one from the database write, replaces rescode with the
			// request-error code, even though babyItemList may already be set.
			event.rescode = RescodeType.ERROR_REQ;
		}
		
		return event;
	}
	
	/**
	 * 获取用户类型
	 * @return
	 */
	public int getUserType() {
		// A failed request gives Un_Known and an empty or null list gives New_User; otherwise the
		// result is Invited_User unless some item has a userRelation whose status is not 1.
		int userType = UserType.New_User;
		
		if (rescode != RescodeType.SUCCESS) {
			userType = UserType.Un_Known;
		} else if (babyItemList != null && babyItemList.size() > 0) {
			boolean allInvite = true;
			for (int loop = 0; loop < babyItemList.size(); loop ++) {
				BabyItem item = babyItemList.get(loop);
				// Items with a null userRelation don't clear allInvite, so a list where every
				// relation is null still counts as invited.
				if (item.userRelation != null && 
						item.userRelation.status != 1) {
					allInvite = false;
					break;
				}
			}
			
			if (allInvite) {
				userType = UserType.Invited_User;
			} else {
				userType = UserType.Old_User;
			}
		} else {
			userType = UserType.New_User;
		}
		
		return userType;
	}
	
	/**
	 * 当前是否有数据
	 * @return
	 */
	public boolean hasData() {
		boolean hasData = false;
		
		// Uses the same filter as getFirstBaby: a baby with a positive id and a userRelation whose
		// status is not 3.
		if (babyItemList != null && babyItemList.size() > 0) {
			for (int loop = 0; loop < babyItemList.size(); loop ++) {
				BabyItem item = babyItemList.get(loop);
				if (item.baby != null && item.baby.id > 0 && item.userRelation != null &&
						item.userRelation.status != 3) {
					hasData = true;
					break;
				}
			}
		}
		
		return hasData;
	}
	
	/**
	 * 获得第一个宝宝的信息
	 */
	public Baby getFirstBaby() {
		Baby baby = null;
		
		if (babyItemList != null && babyItemList.size() > 0) {
			for (int loop = 0; loop < babyItemList.size(); loop ++) {
				BabyItem item = babyItemList.get(loop);
				if (item.baby != null && item.baby.id > 0 && item.userRelation != null &&
						item.userRelation.status != 3) {
					// The first match in list order wins; the result is null if no item passes the
					// filter.
					baby = item.baby;
					break;
				}
			}
		}
		
		return baby;
	}	
}
