/*
 * User id, nickname, platform and mobile, read from a JSON object.
 */
package com.brirenix.bean;

import org.json.JSONObject;

public class UserInfo {
	/** 用户id。 */
	public int id;
	/** 用户昵称。 */
	public String nick;
	
	public String platform;
	
	public String mobile;
	
	/**
	 * Null input returns null; missing keys give 0 for id and an empty string for the text fields.
	 */
	public static UserInfo parseJsonObject(JSONObject jo){
		if(jo == null){
			return null;
		}
		
		UserInfo userInfo = null;
		try {
			userInfo = new UserInfo();
			userInfo.id = jo.optInt("id");
			userInfo.nick = jo.optString("nick");
			userInfo.platform = jo.optString("platform");
			userInfo.mobile = jo.optString("mobile");
		} catch (Exception e) {
			userInfo = null;
		}
		return userInfo;
	}

}
