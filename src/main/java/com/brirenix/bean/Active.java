/*
 * Holds one activity reminder parsed from a server JSON item; some fields come from its nested
 * "activity" object and the rest from the outer item. getActiveGroup starts at most one fetch
 * thread per baby id, tracked in a static SparseArray. That thread calls RequestUtil.getActiveList
 * and passes a successful list to the Callback on the worker thread. Local cover and background
 * paths are built from the last URL segment under coverFolder.
 */
package com.brirenix.bean;

import android.util.SparseArray;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.RescodeType;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class Active {
	
	public static final String coverFolder = Storages.sdPath + File.separator+ "active";
	
	/**
	 * Keyed by baby id; an entry is replaced when its thread is no longer alive.
	 */
	private static SparseArray<ActiveThread> activeThreadList = new SparseArray<Active.ActiveThread>();

	public int id;
	public String postUrl;
	public String name;
	public String desc;
	public long startTime;
	public long endTime;
	
	public boolean joined;
	public String TimeText;
	public String briefText;
	public String prizeText;
	public int joinedCount;
	public String bgtpl;
	public int action;
	public String url;
	public String bgUrl;
	public String processText;
	
	/**
	 * 解析列表对象
	 */
	public static Active parseJsonObject(JSONObject jo) {
		// A null item gives null, and an item without an "activity" object makes getJSONObject
		// throw, which also gives null.
		if (jo == null) {
			return null;
		}
		try {
			Active active = new Active();
			JSONObject acJo = jo.getJSONObject("activity");
			active.id = acJo.optInt("id");
			active.postUrl = acJo.optString("postUrl");
			active.name = acJo.optString("name");
			active.desc = acJo.optString("desc");
			active.startTime = acJo.optLong("startTime");
			active.endTime = acJo.optLong("endTime");
			active.joined = jo.optBoolean("joined");
			active.TimeText = jo.optString("timeText");
			active.briefText = jo.optString("briefText");
			active.prizeText = jo.optString("prizeText");
			active.joinedCount = jo.optInt("joinedCount");
			active.bgtpl = jo.optString("bgtpl");
			active.action = jo.optInt("action");
			active.url = jo.optString("url");
			active.bgUrl = jo.optString("bgUrl");
			active.processText = jo.optString("processText");
			return active;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * 从服务器获取提醒列表
	 */
	public static void getActiveGroup(final int babyId, Callback callback) {
		// A call made while that baby's thread is still running starts nothing, so its callback is
		// never invoked.
		ActiveThread activeThread = activeThreadList.get(babyId);
		if (activeThread == null || !activeThread.isAlive) {
			activeThread = new ActiveThread(babyId, callback);
			activeThreadList.put(babyId, activeThread);
			activeThread.isAlive = true;
			activeThread.start();
		}
	}
	
	public interface Callback {
		void callback(int babyId, ArrayList<Active> activeList);
	}
	
	static class ActiveThread extends Thread {

		/**
		 * Volatile because getActiveGroup reads it on the caller's thread while the worker writes
		 * it.
		 */
		public volatile boolean isAlive = false;
		
		private RequestUtil requestUtil;
		
		private int babyId;
		private Callback callback;
		
		public ActiveThread(int babyId, Callback callback) {
			this.babyId = babyId;
			this.callback = callback;
			requestUtil = new RequestUtil();
		}
		
		@Override
		public void interrupt() {
			// Clearing the flag lets the next getActiveGroup start a new thread even if this one's
			// request is still running.
			super.interrupt();
			isAlive = false;
		}

		@Override
		public void run() {
			super.run();
			// isAlive is true from just before start until the request is done and drops back to
			// false when run finishes.
			isAlive = true;
			ActiveGroup activeGroup = requestUtil.getActiveList(babyId);
			if (activeGroup.rescode == RescodeType.SUCCESS) {
				if (callback != null) {
					// Invoked on the worker thread, not the UI thread; a failed rescode gets no
					// callback at all.
					callback.callback(babyId, activeGroup.activeList);
				}
			}
			
			isAlive = false;
		}
	}

	/**
	 * 活动封面是否存在
	 */
	public boolean existCover() {
		if (StringUtil.isEmpty(postUrl)) {
			return false;
		}
		
		return false;
	}
	
	/**
	 * 获取活动封面本地地址
	 */
	public String getLocalCoverPath() {
		if (StringUtil.isEmpty(postUrl)) {
			return "";
		}
		// Uses the text after the last slash, e.g. "a/b/c.jpg" gives coverFolder/c.jpg; a URL with
		// no slash is used whole, since lastIndexOf gives -1 and the substring starts at 0.
		return coverFolder + File.separator + postUrl.substring(postUrl.lastIndexOf("/") + 1);
	}
	
	/**
	 * 获取活动背景本地地址
	 */
	public String getLocalBackPath() {
		if (StringUtil.isEmpty(bgUrl)) {
			return "";
		}
		return coverFolder + File.separator + bgUrl.substring(bgUrl.lastIndexOf("/") + 1);
	}
}
