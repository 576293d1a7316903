/*
 * Parses the activity-reminder response into a rescode, the server time and a list of Active
 * items; empty input or any parse error yields ERROR_REQ.
 */
package com.brirenix.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActiveGroup {

	/**
	 * 错误码
	 */
	public int rescode;
	
	/**
	 * 服务器时间
	 */
	public long serverTime;
	
	/**
	 * 活动提醒（可为空）
	 */
	public ArrayList<Active> activeList;
	
	public static ActiveGroup parseString(String result) {
		ActiveGroup activeGroup = new ActiveGroup();
		if (StringUtil.isEmpty(result)) {
			activeGroup.rescode = RescodeType.ERROR_REQ;
		} else {
			try {
				JSONObject jo = new JSONObject(result);
				// getInt throws when rescode is missing, and the catch turns that into ERROR_REQ.
				activeGroup.rescode = jo.getInt("rescode");
				if (activeGroup.rescode == RescodeType.SUCCESS) {
					activeGroup.serverTime = jo.optLong("serverTime");
					// activeList stays null when rescode is not SUCCESS or actReminds is absent;
					// items that fail to parse are skipped.
					JSONArray ja = jo.optJSONArray("actReminds");
					if (ja != null) {
						ArrayList<Active> result_activeList = new ArrayList<Active>();
						for (int i = 0; i < ja.length(); i++) {
							Active active = Active.parseJsonObject(ja.getJSONObject(i));
							if (active != null) {
								result_activeList.add(active);
							}
						}
						
						activeGroup.activeList = result_activeList;
					}
				}
			} catch (Exception e) {
				activeGroup.rescode = RescodeType.ERROR_REQ;
			}
		}
		
		return activeGroup;
	}
}
