/*
 * A user's relation to a baby, with its type, status, inviter, remark, creation time and deletor,
 * read from JSON.
 */
package com.brirenix.bean;

import org.json.JSONObject;

public class UserRelation {
	/** 宝宝id.	 */
	public int babyId;
	/** 用户id.	 */
	public int userId;
	/**	当前userId与babyId的关系类型  */
	public int relationType;
	/** 当前userId与babyId的关系状态  */
	public int status;
	/** 邀请者userId  */
	public int invitor;
	/** 当前userId与babyId的关系备注 */
	public String remark;
	/**	当前userId与babyId关系的创建时间  */
	public long createTime;
	/** 解除关系的操作者userId  */
	public int deletor;
	
	/**
	 * Null input returns null. Every field is read with optInt, optString or optLong, so missing
	 * keys give 0 or an empty string rather than an error.
	 */
	public static UserRelation parseJsonObject(JSONObject jo){
		if(jo == null){
			return null;
		}
		
		UserRelation userRelation = null;
		try {
			userRelation = new UserRelation();
			userRelation.babyId = jo.optInt("babyId");
			userRelation.userId = jo.optInt("userId");
			userRelation.relationType = jo.optInt("relationType");
			userRelation.status = jo.optInt("status");
			userRelation.invitor = jo.optInt("invitor");
			userRelation.remark = jo.optString("remark");
			userRelation.createTime = jo.optLong("createTime");
			userRelation.deletor = jo.optInt("deletor");
		} catch (Exception e) {
			userRelation = null;
		}
		return userRelation;
	}

}
