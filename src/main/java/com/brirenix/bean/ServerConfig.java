/*
 * Holds the global client configuration sent by the server and keeps it in SettingShareedPrefer.
 * parseString builds an instance from a response, save writes its usable values to preferences,
 * and the static getters read them back, substituting a fixed default when a value is missing or
 * not positive. refreshConfig starts at most one RefreshThread at a time; it fetches the
 * configuration through RequestUtil and, on SUCCESS, records the refresh time and calls save. The
 * time-limited overload skips the fetch when the last successful refresh is recent enough.
 */
package com.brirenix.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.StringUtil;

import org.json.JSONObject;

public class ServerConfig {
	
	
	/**
	 * Set by parseString; the globalConfigs fields are read only when this equals SUCCESS.
	 */
	public int rescode;
	public long serverTime;
	/** 视频缓存阈值 (default: 15,145,728) */
	public long video_cache_threshold;
	/** 压缩码率 */
	public int video_byterate;
	/** 检查更新提醒时间间隔 (default: 10) */
	public int remind_interval_sec;
	/**
	 * Read back through getVideo_length_sec, which falls back to 12 when the stored value is not
	 * positive.
	 */
	public int video_length_sec;
	/** 照片轮播图片的时间间隔 */
	public int photo_banner_span_sec;
	/** 活动轮播图片的时间间隔 */
	public int act_banner_span_sec;
	/** 活动入口轮播的页面地址 */
	public String act_index_url;
	/** 发现模块-告示滚动时间间隔 */
	public int notice_scroll_interval;
	/** 发现模块-活动滚动时间间隔 */
	public int act_scroll_interval;
	/** 活动入口开关 */
	public int act_switch_on;
	/**  更新赠送宝云的链接*/
	public String invite_update_link;
	/** 邀请有礼地址*/
	public String share_floor_page;
	/**  首页的空白提示卡片显示延迟时间*/
	public long blank_countdown_sec;
	/** 新手红点出现的路径 */
	public String new_hand_path;
	
	/**
	 * The stored value is 0 when the key was never written, and any non-positive value returns the
	 * default. save only writes positive values here, so the default appears only before the first
	 * successful refresh.
	 */
	public static long getVideo_cache_threshold() {
		long videoCacheThreshold = SettingShareedPrefer.getLong("com.ralmeza.brirenix.config.video_cache_threshold", 0);
		if(videoCacheThreshold<=0){
			return 15145728;
		}
		return videoCacheThreshold;
	}

	public static int getVideo_byterate() {
		int videoByterate = SettingShareedPrefer.getInt("com.ralmeza.brirenix.config.video_byterate", 0);
		if(videoByterate<=0){
			return 182272;
		}
		return videoByterate;
	}


	public static int getRemind_interval_sec() {
		int remindIntervalSec = SettingShareedPrefer.getInt("com.ralmeza.brirenix.config.remind_interval_sec", 0);
		if(remindIntervalSec<=0){
			remindIntervalSec = 10;
		}
		return remindIntervalSec;
	}

	public static int getVideo_length_sec() {
		int videoLengthSec = SettingShareedPrefer.getInt("com.ralmeza.brirenix.config.video_length_sec", 0);
		if(videoLengthSec<=0){
			videoLengthSec = 12;
		}
		return videoLengthSec;
	}

	public static int getPhoto_banner_span_sec() {
		int photoBannerSpanSec = SettingShareedPrefer.getInt("com.ralmeza.brirenix.config.photo_banner_span_sec", 0);
		if(photoBannerSpanSec<=0){
			photoBannerSpanSec = 1200;
		}
		return photoBannerSpanSec;
	}

	public static int getAct_banner_span_sec() {
		int actBannerSpanSec = SettingShareedPrefer.getInt("com.ralmeza.brirenix.config.act_banner_span_sec", 0);
		if(actBannerSpanSec<=0){
			actBannerSpanSec = 600;
		}
		return actBannerSpanSec;
	}
	
	/**
	 * Unlike most numeric fields, save writes this one without a positive check, so a response
	 * without it stores 0 and this getter then returns 10.
	 */
	public static long getBlank_Countdown_Sec(){
		long blank_countdown_sec = SettingShareedPrefer.getLong("com.ralmeza.brirenix.config.blank_countdown_sec", 0);
		if(blank_countdown_sec<=0){
			blank_countdown_sec = 10;
		}
		return blank_countdown_sec;
	}
	
	public static String getAct_index_url() {
		// No fallback: returns an empty string until a non-empty URL has been saved.
		String str = SettingShareedPrefer.getString("com.ralmeza.brirenix.config.act_index_url", "");
		return str;
	}
	public static int getNotice_scroll_interval() {
		int noticeScrollInterval = SettingShareedPrefer.getInt("com.ralmeza.brirenix.config.notice_scroll_interval", 0);
		if(noticeScrollInterval<=0){
			noticeScrollInterval = 8;
		}
		return noticeScrollInterval;
	}

	public static int getAct_scroll_interval() {
		int actScrollInterval = SettingShareedPrefer.getInt("com.ralmeza.brirenix.config.act_scroll_interval", 0);
		if(actScrollInterval<=0){
			actScrollInterval = 15;
		}
		return actScrollInterval;
	}
	
	/**
	 * 获取邀请后更新应用的连接地址
	*/
	public static String getInvite_update_link(){
		String inviteUpdateLink = SettingShareedPrefer.getString("com.ralmeza.brirenix.config.invite_update_link", "");
		// save writes this field even when it is empty, so a response without it clears the stored
		// link and this fallback takes over.
		if(StringUtil.isEmpty(inviteUpdateLink)){
			inviteUpdateLink = "http://invite.example/update";
		}
		return inviteUpdateLink;
	}
	
	/**
	 * 获取邀请有奖的连接地址
	*/
	public static String getShare_floor_page(){
		String shareFloorPage = SettingShareedPrefer.getString("com.ralmeza.brirenix.config.share_floor_page", "");
		// Same rule as getInvite_update_link: an empty stored value, including one saved from a
		// response without the field, gives the fixed default.
		if(StringUtil.isEmpty(shareFloorPage)){
			shareFloorPage = "http://www.photoshare.example/";
		}
		return shareFloorPage;
	}
	
	/** 
	* 活动入口开关获取
	 *  1：开启
	 *  0：关闭 //默认
	*/
	public static int getAct_switch_on(){
		// Defaults to 0 (off); because save always writes this field, a response without it turns
		// the switch off.
		int actSwitchOn = SettingShareedPrefer.getInt("com.ralmeza.brirenix.config.act_switch_on", 0);
		return actSwitchOn;
	}
	/**
	 * 获取新手指导的连接地址
	 * @return
	 */
	public static String getNew_hand_path(){
		// May return null. save writes the path only when it is non-empty, so an earlier path
		// stays until a new non-empty one arrives.
		String newHandPath = SettingShareedPrefer.getString("com.ralmeza.brirenix.config.new_hand_path", null);
		return newHandPath;
	}

	/**
	 * Background worker for one refresh; refreshConfig reads its isAlive flag, not
	 * Thread.isAlive(), to decide whether a new worker is needed.
	 */
	static class RefreshThread extends Thread {
		/**
		 * Read by refreshConfig() on other threads; true from start until run() has finished working.
		 */
		public volatile boolean isAlive = false;

		@Override
		public void run() {
			super.run();
			isAlive = true;

			RequestUtil requestUtil = new RequestUtil();
			ServerConfig sc = requestUtil.getServerConfig();
			// On a null or failed response, neither the refresh time nor the stored values change,
			// so the next time-limited refreshConfig call tries again.
			if (sc != null && sc.rescode == RescodeType.SUCCESS) {
				SettingShareedPrefer.setLong("com.ralmeza.brirenix.config.last_refresh_time", System.currentTimeMillis());
				sc.save();
			}

			isAlive = false;
		}
	}

	/**
	 * Shared by all callers. refreshConfig is synchronized, so only one caller at a time replaces
	 * it; it is null until the first refresh starts.
	 */
	private static RefreshThread refreshThread;
	public static RefreshThread getRefreshThread() {
		return refreshThread;
	}

	/**
	 * Never returns null. Any parse failure, including a missing or non-numeric "rescode", sets
	 * rescode to ERROR_REQ, and the config fields stay 0 or null.
	 */
	public static ServerConfig parseString(String str) {
		ServerConfig sc = new ServerConfig();
		// Input that StringUtil.isDouble accepts is marked ERROR_REQ without being parsed as JSON.
		if(StringUtil.isDouble(str)){
			sc.rescode = RescodeType.ERROR_REQ;
		}else{
			try {
				JSONObject jo = new JSONObject(str);
				sc.rescode = jo.getInt("rescode");
				if(sc.rescode == RescodeType.SUCCESS){
					sc.serverTime = jo.optLong("serverTime");
					JSONObject configJo = jo.optJSONObject("globalConfigs");
					// Without a globalConfigs object, the result still reports SUCCESS with every
					// config field left at 0 or null.
					if(configJo!=null){
						// optInt and optLong return 0 for missing or non-numeric keys, and 0 is
						// the value that save and the getters treat as unset.
						sc.video_cache_threshold = configJo.optLong("video_cache_threshold");
						sc.video_byterate = configJo.optInt("video_byterate");
						sc.remind_interval_sec = configJo.optInt("remind_interval_sec");
						sc.video_length_sec = configJo.optInt("video_length_sec");
						sc.photo_banner_span_sec = configJo.optInt("photo_banner_span_sec");
						sc.act_banner_span_sec = configJo.optInt("act_banner_span_sec");
						sc.act_index_url = configJo.optString("act_index_url");
						sc.notice_scroll_interval = configJo.optInt("notice_scroll_interval");
						sc.act_scroll_interval = configJo.optInt("act_scroll_interval");
						sc.act_switch_on = configJo.optInt("act_switch_on");
						sc.invite_update_link = configJo.optString("invite_update_link");
						sc.share_floor_page = configJo.optString("share_floor_page");
						sc.blank_countdown_sec = configJo.optLong("blank_countdown_sec");
						sc.new_hand_path = configJo.optString("new_hand_path");
					}
				}
			} catch (Exception e) {
				sc.rescode = RescodeType.ERROR_REQ;
			}
		}
		return sc;
	}

	/**
	 * Positive numbers and non-empty URLs are written only when present, so a 0 or empty value
	 * keeps what was stored before. act_switch_on, both links and blank_countdown_sec are written
	 * every time, so a response without them replaces the stored values.
	 */
	public void save() {
		if(video_cache_threshold>0){
			SettingShareedPrefer.setLong("com.ralmeza.brirenix.config.video_cache_threshold", video_cache_threshold);
		}
		if (video_byterate > 0) {
			SettingShareedPrefer.setInt("com.ralmeza.brirenix.config.video_byterate", video_byterate);
		}
		if (remind_interval_sec > 0) {
			SettingShareedPrefer.setInt("com.ralmeza.brirenix.config.remind_interval_sec", remind_interval_sec);
		}
		if (video_length_sec > 0) {
			SettingShareedPrefer.setInt("com.ralmeza.brirenix.config.video_length_sec", video_length_sec);
		}
		if (photo_banner_span_sec > 0) {
			SettingShareedPrefer.setInt("com.ralmeza.brirenix.config.photo_banner_span_sec", photo_banner_span_sec);
		}
		if (act_banner_span_sec > 0) {
			SettingShareedPrefer.setInt("com.ralmeza.brirenix.config.act_banner_span_sec", act_banner_span_sec);
		}
		if(!StringUtil.isEmpty(act_index_url)){
			SettingShareedPrefer.setString("com.ralmeza.brirenix.config.act_index_url", act_index_url);
		}
		if(notice_scroll_interval>0){
			SettingShareedPrefer.setInt("com.ralmeza.brirenix.config.notice_scroll_interval",notice_scroll_interval);
		}
		if(act_scroll_interval>0){
			SettingShareedPrefer.setInt("com.ralmeza.brirenix.config.act_scroll_interval",act_scroll_interval);
		}
		if(!StringUtil.isEmpty(new_hand_path)){
			SettingShareedPrefer.setString("com.ralmeza.brirenix.config.new_hand_path",new_hand_path);
		}
		 //活动入口开关
		SettingShareedPrefer.setInt("com.ralmeza.brirenix.config.act_switch_on", act_switch_on);
		//更新赠送宝云的连接地址
		SettingShareedPrefer.setString("com.ralmeza.brirenix.config.invite_update_link", invite_update_link);
		//邀请有奖的连接地址
		SettingShareedPrefer.setString("com.ralmeza.brirenix.config.share_floor_page", share_floor_page);
		//首页的空白提示卡片显示延迟时间
		SettingShareedPrefer.setLong("com.ralmeza.brirenix.config.blank_countdown_sec", blank_countdown_sec);
	}
	
	/**
	 * Example: with leastTimemillis 60000 and a last success 30000 ms ago, 30000 > 60000 is false
	 * and nothing runs. With no stored time the difference equals the current time, so the first
	 * call always refreshes.
	 */
	public static void refreshConfig(long leastTimemillis){
		long lastRefreshConfigTime = SettingShareedPrefer.getLong("com.ralmeza.brirenix.config.last_refresh_time", 0);
		if ((System.currentTimeMillis() - lastRefreshConfigTime) > leastTimemillis) {
			refreshConfig();
		}
	}
	
	/**
	 * Synchronized so that two concurrent callers cannot both see no running worker and start two
	 * threads.
	 */
	public static synchronized void refreshConfig() {
		if (refreshThread == null || !refreshThread.isAlive) {
			refreshThread = new RefreshThread();
			// Set before start() so that a call arriving before run() begins already sees a worker
			// in progress.
			refreshThread.isAlive = true;
			refreshThread.start();
		}
	}
}
