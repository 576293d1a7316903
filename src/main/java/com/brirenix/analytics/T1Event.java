/*
 * Handles day-after-install (T1) analytics. isT1 is true when the install was exactly one calendar
 * day earlier and the user is new or invited. Each sender then sets a RetainedPrefer boolean
 * before sending, so its event fires at most once. sendT1Msg reports relative counts plus diary
 * and photo counts grouped into range labels. sendT1_appOpenSource turns an open type into a
 * source label.
 */
package com.brirenix.analytics;

import com.brirenix.MyApplication;
import com.brirenix.db.DiaryTable;
import com.brirenix.db.PhotoTable;
import com.brirenix.db.RelativesTable;
import com.brirenix.notification.umeng.UmengMessageTypes;
import com.brirenix.util.DateUtil;

public class T1Event {

	public static boolean isT1() {
		
		long firstInstallTime = RetainedData.getFirstInstallTimemillis();
		
		// An install time of 0 or -1 means none is stored, so the answer is false.
		if (firstInstallTime > 0)
		{
			// gapDay of 1 means the next calendar day. A gap of 0 (install day) or 2 or more
			// fails.
			return (DateUtil.gapDay(firstInstallTime, System.currentTimeMillis()) == 1) 
			        && (   RetainedData.getUserType() == UserType.New_User 
			        	|| RetainedData.getUserType() == UserType.Invited_User );	
		}
		return false;
	}
	
	public static class Event{
		public static final String t1_notLogin = "t1_notLogin";
		public static final String t1_familyInvitedCount = "t1_familyInvitedCount";
		public static final String t1_familyJoinedCount = "t1_familyJoinedCount";
		public static final String t1_diaryCount = "t1_diaryCount";
		public static final String t1_babyPhotosAndVideosCount = "t1_babyPhotosAndVideosCount";
		public static final String t1_appFirstOpenBehavior = "t1_appFirstOpenBehavior";
		public static final String t1_appOpenSource = "t1_appOpenSource";
		/** 用户标签 普通用户/车主 */
		public static final String t1_ow = "t1_ow";
		/** 用户标签 用户在宝宝家庭关系中所属分类 */
		public static final String t1_relation = "t1_relation";
	}
	
	
	public static void sendT1Unlogin() {
		if (!isT1()) {
			return;
		}
		if (RetainedPrefer.getBoolean(Event.t1_notLogin, false)) {
			return;
		}
		RetainedPrefer.setBoolean(Event.t1_notLogin, true);
		UmengEvent.sendCountData(Event.t1_notLogin);
	}
	
	public static void sendT1Msg() {
		if (!isT1()) {
			return;
		}
		// Its flag key is a literal rather than an event name. All four events below are sent
		// together under this single flag.
		if (RetainedPrefer.getBoolean("send_t1_msg", false)) {
			return;
		}
		RetainedPrefer.setBoolean("send_t1_msg", true);
		// getRelativeCount's second argument 1 feeds the invited count and 0 the joined count. The
		// raw numbers go out as the type attribute.
		UmengEvent.sendCountData(Event.t1_familyInvitedCount+"", RelativesTable.getRelativeCount(MyApplication.getBabyId(), 1)+"");
		UmengEvent.sendCountData(Event.t1_familyJoinedCount+"", RelativesTable.getRelativeCount(MyApplication.getBabyId(), 0)+"");
		
		// Diary and media totals are sent as range labels, not raw numbers.
		UmengEvent.sendCountData(Event.t1_diaryCount+"", getDiaryType(DiaryTable.getCount())+"");
		UmengEvent.sendCountData(Event.t1_babyPhotosAndVideosCount+"", getMediaType(PhotoTable.getCount())+"");
	}
	
	public static void sendT1_appFirstOpenBehavior(String behavior) {
		if (!isT1()) {
			return;
		}
		if (RetainedPrefer.getBoolean(Event.t1_appFirstOpenBehavior, false)) {
			return;
		}
		RetainedPrefer.setBoolean(Event.t1_appFirstOpenBehavior, true);
		
		UmengEvent.sendCountData(Event.t1_appFirstOpenBehavior, behavior);
	}
	
	public static void sendT1_appOpenSource(int type) {
		if (!isT1()) {
			return;
		}
		if (RetainedPrefer.getBoolean(Event.t1_appOpenSource, false)) {
			return;
		}
		RetainedPrefer.setBoolean(Event.t1_appOpenSource, true);
		// Any non-zero type also sets the appFirstOpenBehavior flag, so a later
		// sendT1_appFirstOpenBehavior sends nothing. Type 0 leaves that event open.
		if (type != 0){			
			RetainedPrefer.setBoolean(Event.t1_appFirstOpenBehavior, true);
		}
		
		String source ;
		// Type 0 maps to click_icon. Any value not listed here falls to other_push_type.
		switch (type) {
		case UmengMessageTypes.DetectNotify:
			source = "detect_new_photo";
			break;
		case UmengMessageTypes.AddComment:
			source = "comment_timeline";
			break;
		case UmengMessageTypes.UserWakeUp:
			source = "user_wake_up";
			break;
		case UmengMessageTypes.ActivityPush:
			source = "activity";
			break;
		case UmengMessageTypes.LikePhoto:
			source = "like_photo";
			break;
		case UmengMessageTypes.DailyRecord:
			source = "daily_record";
			break;
		case UmengMessageTypes.AddRelation:
			source = "relation_changed";
			break;
		case UmengMessageTypes.LikeTimeLine:
			source = "like_timeline";
			break;
		case UmengMessageTypes.MissBaby:
			source = "miss_baby";
			break;
		case UmengMessageTypes.NewTimeLine:
			source = "new_timeline";
			break;
		case UmengMessageTypes.ChangeBaby:
			source = "baby_changed";
			break;
		case 0:
			source = "click_icon";
			break;
		default:
			source = "other_push_type";
			break;
		}
		
		UmengEvent.sendCountData(Event.t1_appOpenSource, source);
		
	}
	
	/**
	 * Upper bounds are inclusive: 1 gives "1", 3 gives 2~3, 4 gives 4~5, and 101 gives >100. Zero
	 * or a negative count gives "0".
	 */
	public static String getDiaryType(int count) {
		if (count<=0) {
			return "0";
		}else if (count<=1) {
			return "1";
		}else if (count<=3) {
			return "2~3";
		}else if (count<=5) {
			return "4~5";
		}else if (count<=10) {
			return "6~10";
		}else if (count<=15) {
			return "11~15";
		}else if (count<=20) {
			return "16~20";
		}else if (count<=50) {
			return "21~50";
		}else if (count<=100) {
			return "51~100";
		}else {
			return ">100";
		}
	}
	
	/**
	 * Same inclusive scheme with wider buckets: 20 gives 1~20, 21 gives 21~50, 1000 gives
	 * 501~1000, and 1001 gives >1000.
	 */
	private static String getMediaType(int count) {
		if (count<=0) {
			return "0";
		}else if (count<=20) {
			return "1~20";
		}else if (count<=50) {
			return "21~50";
		}else if (count<=100) {
			return "51~100";
		}else if (count<=150) {
			return "101~150";
		}else if (count<=200) {
			return "151~200";
		}else if (count<=250) {
			return "201~250";
		}else if (count<=300) {
			return "251~300";
		}else if (count<=500) {
			return "301~500";
		}else if (count<=1000) {
			return "501~1000";
		}else {
			return ">1000";
		}
	}
}
