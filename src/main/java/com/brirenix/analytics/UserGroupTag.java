/*
 * Sends user tag events. The relation and owner/ordinary tags go out at most once per date value,
 * tracked by storing the last sent date in RetainedPrefer under the event id. The T0 and T1 tags
 * go out once per install, tracked by boolean flags. While isT1 holds, the relation and owner tags
 * also go out under T1Event's matching ids.
 */
package com.brirenix.analytics;

import com.brirenix.util.DateUtil;

public class UserGroupTag {

	/**
	 *  发送用户标签 : 用户在宝宝家庭中所属的关系分类
	 */
	public static void sendUserTagRelation(int userRelation) {
		// Defaults to 0 when this tag has never been sent.
		long lastDate = RetainedPrefer.getLong(Event.t_user_tag_relation, 0);
		long currentDate = DateUtil.getDateByTime(System.currentTimeMillis());
		// The comparison is strict, so a second call with the same date value sends nothing.
		if (currentDate > lastDate)
		{
			if (T1Event.isT1()) {
				UmengEvent.sendCountData(T1Event.Event.t1_relation, "" +   userRelation);
			}
			UmengEvent.sendCountData(Event.t_user_tag_relation, "" +   userRelation);
			
			// The date is saved only after both sends, so the next call on that date skips.
			RetainedPrefer.setLong(Event.t_user_tag_relation, currentDate);
		}
	}
	
	
	/**
	 *  发送用户标签 : 普通用户 / 车主 (ow 是 owner(车主) 和 ordinary(普通用户) 的缩写)
	 */
	public static void sendUserTagOW(boolean ow) {
		long lastDate = RetainedPrefer.getLong(Event.t_user_tag_ow, 0);
		long currentDate = DateUtil.getDateByTime(System.currentTimeMillis());
		if (currentDate > lastDate)
		{
			if (T1Event.isT1()) {
				UmengEvent.sendCountData(T1Event.Event.t1_ow, ow ? "owner" : "ordinary");
			}
			UmengEvent.sendCountData(Event.t_user_tag_ow, ow ? "owner" : "ordinary");
			
			RetainedPrefer.setLong(Event.t_user_tag_ow, currentDate);
		}
	}
	
	/**
	 *  发送t0、t1用户标签 ： T0
	 */
	public static void sendUserTagT0T1_T0()
	{
		// The flag key appends _t0 to the shared event id, so the T0 and T1 tags keep separate
		// flags under one event.
		boolean send = RetainedPrefer.getBoolean(Event.t_user_tag_t0_t1 + "_t0", false);
		// Uses isT0_1, so invited users are tagged as well as new ones.
		if (!send && T0Event.isT0_1()) {
			RetainedPrefer.setBoolean(Event.t_user_tag_t0_t1 + "_t0", true);
			UmengEvent.sendCountData(Event.t_user_tag_t0_t1, "T0");
		}
	}
	
	/**
	 *  发送t0、t1用户标签 ： T1
	 */
	public static void sendUserTagT0T1_T1()
	{
		// Same scheme with an _t1 suffix. isT1 already accepts both new and invited users.
		boolean send = RetainedPrefer.getBoolean(Event.t_user_tag_t0_t1 + "_t1", false);
		if (!send && T1Event.isT1()) {
			RetainedPrefer.setBoolean(Event.t_user_tag_t0_t1 + "_t1", true);
			UmengEvent.sendCountData(Event.t_user_tag_t0_t1, "T1");
		}
	}
	
	
	public static class Event{
		/**  用户标签 用户在宝宝家庭中所属的关系分类 */
		public static final String t_user_tag_relation = "t_user_tag_relation";
		/**  用户标签 普通用户、车主 */
		public static final String t_user_tag_ow = "t_user_tag_ow";
		/**  用户标签 t0_t1用户: T0 / T1 */
		public static final String t_user_tag_t0_t1 = "t_user_tag_t0_t1";
		
	}
	

}
