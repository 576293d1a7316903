/*
 * Decides whether the user is on install day (T0) and sends the matching Umeng events. The
 * predicates read RetainedData's install time and user type and compare calendar days with
 * DateUtil.gapDay. RetainedPrefer booleans keyed by event names keep some events from firing
 * twice. saveT0_firstUseDuration queues a task on firstJudgePool that waits five seconds, then
 * reads ActivityLifeTime timestamps to report how long the first session lasted.
 */
package com.brirenix.analytics;

import com.brirenix.log.LogUtil;
import com.brirenix.threadpool.ThreadPool3;
import com.brirenix.util.DateUtil;

public class T0Event {
	
	private static final ThreadPool3 firstJudgePool = new ThreadPool3(1, 1000);
	
	/**
	 * Set once the first-use duration has been sent or ruled out, so later calls in the same
	 * process return at once. It resets when the process restarts, and the stored preference flag
	 * takes over from there.
	 */
	private static boolean firstUseTimeSend = false;
	
	/**
	 * 判断是否是T0：安装当天且为新用户
	 * 
	 * @return 当前是否为T0
	 */
	public static boolean isT0() {
		long firstInstallTime = RetainedData.getFirstInstallTimemillis();
		// An install time of 0 or -1 means nothing is stored, so the answer is false.
		if (firstInstallTime>0) {
			return DateUtil.gapDay(firstInstallTime, System.currentTimeMillis()) == 0 
					&& RetainedData.getUserType() == UserType.New_User;
		}
		return false;
	}
	
	public static boolean isT0_2() {
		long firstInstallTime = RetainedData.getFirstInstallTimemillis();
		if (firstInstallTime>0) {
			// Same day test as isT0, but any user type passes.
			return DateUtil.gapDay(firstInstallTime, System.currentTimeMillis()) == 0;
		}
		return false;
	}
	
	public static boolean isT0_1() {
		long firstInstallTime = RetainedData.getFirstInstallTimemillis();
		if (firstInstallTime > 0)
		{
			// Accepts invited users as well as new ones, unlike isT0, which accepts only new
			// users.
			boolean isT0_0 = (DateUtil.gapDay(firstInstallTime, System.currentTimeMillis()) == 0) 
			                  && (RetainedData.getUserType() == UserType.New_User || 
					              RetainedData.getUserType() == UserType.Invited_User);
			return isT0_0;
		}
		return false;
	}
	
	public static class Event{
		public static final String t0_loginSuccess = "t0_loginSuccess";
		public static final String t0_openCreateBaby = "t0_openCreateBaby";
		public static final String t0_createBaby = "t0_createBaby";
		
		public static final String t0_takePhoto = "t0_takePhoto";
		public static final String t0_uploadPhotoVideo = "t0_uploadPhotoVideo";
		public static final String t0_captureVideo = "t0_captureVideo";
		
		public static final String t0_openAddPhoto = "t0_openAddPhoto";
		public static final String t0_openMainView = "t0_openMainView";
		public static final String t0_openMainView_send_once = "t0_openMainView_send_once";
		public static final String t0_writeDiary = "t0_writeDiary";
		public static final String t0_oneKeyInviteRelations = "t0_oneKeyInviteRelations";
		
		public static final String t0_giftAlertShow = "t0_giftAlertShow";
		public static final String t0_giftAlertClick = "t0_giftAlertClick";
		
		public static final String t0_giftAlertBringRelation = "t0_giftAlertBringRelation";
		public static final String t0_noGiftAlertBringRelation = "t0_noGiftAlertBringRelation";
		public static final String t0_giftAlertClickGotoOpen = "t0_giftAlertClickGotoOpen";
		public static final String t0_clickBabySpiritButton = "t0_clickBabySpiritButton";
		
		public static final String t0_giftAlertBringFamily = "t0_giftAlertBringFamily";
		public static final String t0_clickOpenCameraButton = "t0_clickOpenCameraButton";
		public static final String t0_openApp = "t0_openApp";
		
		public static final String t0_writeAllDiary = "t0_writeAllDiary";
		public static final String t0_writePersonalDiary = "t0_writePersonalDiary";
		
		/** 点击首页活动入口 */
		public static final String t0_clickActivityBanner = "t0_clickActivityBanner";
		public static final String t0_openStoryEditView = "t0_openStoryEditView";
		
		/** 第一次使用宝云的使用时长 */
		public static final String t0_firstUseDuration = "t0_firstUseDuration";
		
		public static final String t0All_invitedToFamily = "t0All_invitedToFamily";
		public static final String t0All_loginSuccess = "t0All_loginSuccess";
	}
	
	public static void sendT0OpenAddPhoto(String openType) {
		// Sends openType as the type attribute, but only on install day for a new user.
		if (isT0()) {
			UmengEvent.sendCountData(Event.t0_openAddPhoto, openType);
		}
	}
	
	public static void sendOpenMain() {
		if (isT0()) {
			UmengEvent.sendCountData(Event.t0_openMainView);
		}
		
		// Reuses the event name as a flag key, so this event fires once per install regardless of
		// day or user type. The flag is stored before the event is sent.
		boolean hasSend = RetainedPrefer.getBoolean(Event.t0_openMainView_send_once, false);
		if (!hasSend) {
			RetainedPrefer.setBoolean(Event.t0_openMainView_send_once, true);
			UmengEvent.sendCountData(Event.t0_openMainView_send_once);
		}
	}
	
	public static void saveT0_firstUseDuration() {
		if (firstUseTimeSend) {
			return;
		}
		// Check on the caller's thread: only a non-old user on install day whose duration has not
		// yet been sent goes on. Every other case sets the in-memory flag, so later calls return
		// at once.
		if (DateUtil.gapDay(RetainedData.getFirstInstallTimemillis(), System.currentTimeMillis()) == 0 
				&& RetainedData.getUserType() != UserType.Old_User
				&& !RetainedPrefer.getBoolean(Event.t0_firstUseDuration, false)) {
		}else{
			firstUseTimeSend = true;
			return;
		}
		
		firstJudgePool.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Repeats the check inside the task, because an earlier queued task may
					// already have sent the duration or set the flag.
					if (  firstUseTimeSend 
							|| !(     DateUtil.gapDay(RetainedData.getFirstInstallTimemillis(), System.currentTimeMillis()) == 0 
				    		     && RetainedData.getUserType() != UserType.Old_User
				    		     && !RetainedPrefer.getBoolean(Event.t0_firstUseDuration, false) )) {
				    	firstUseTimeSend = true;
						return;
					}
					Thread.sleep(5000);
					
					// The app must have paused after its last resume, more than five seconds ago,
					// and still be in T0. For example, onResume 0, onPause 10,000 and now 16,000
					// qualify. If the test fails the flag stays false, so a later call queues
					// another attempt.
					boolean timeNice = ActivityLifeTime.onPause > ActivityLifeTime.onResume 
							&& System.currentTimeMillis() - ActivityLifeTime.onPause > 5000 
							&& T0Event.isT0();
					
					if (timeNice) {
						
						firstUseTimeSend = true;
						// The duration is onPause minus onCreate. For example, a create at 2,000
						// ms and a pause at 62,000 ms report 60,000.
						LogUtil.log("第一次使用时长", "时长 ： " + (ActivityLifeTime.onPause - ActivityLifeTime.onCreate));
						
						// The stored flag stops a resend after the process restarts.
						RetainedPrefer.setBoolean(Event.t0_firstUseDuration, true);
						UmengEvent.sendTimeData(Event.t0_firstUseDuration, ActivityLifeTime.onPause - ActivityLifeTime.onCreate);
					}
					
				} catch (Exception e) {
				}
			}
		});
		
	}
}
