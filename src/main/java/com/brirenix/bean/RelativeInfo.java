/*
 * Models a family member's link to a baby and parses a server array of such links. Helpers over a
 * parsed list count members who are not deleted, test whether a relation type is taken and pick an
 * invited member, all based on status and relationType. getCall and getPlatFormString turn stored
 * values into display text.
 */
package com.brirenix.bean;

import com.brirenix.common.RelationType;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelativeInfo {
/**
Status_Normal 正常状态
Status_Invite 已经邀请没同意
Status_Delete 已经删除
 */
	
	
	public static final int Status_Normal = 0;
	public static final int Status_Invite = 1;
	public static final int Status_Delete = 3;

	public static final String Login_Sina = "sina";
	public static final String Login_QQ = "qq";
	public static final String Login_Weixin = "wechat";
	
	public int babyId;
	public int userId;
	public int relationType;
	public String remark;
	public int status;
	public long createTime;
	public UserInfo userInfo;
	public long lastOnlineTime = 0;
	public int invitor;
	public int deletor;

	/**
	 * Maps a login platform key to its Chinese display label; empty or unknown keys give an empty
	 * string.
	 */
	public static String getPlatFormString(String platForm) {
		if (StringUtil.isEmpty(platForm)) {
			return "";
		}

		if (StringUtil.equal(platForm, Login_Sina)) {
			return "新浪登录";
		}
		if (StringUtil.equal(platForm, Login_QQ)) {
			return "QQ登录";
		}
		if (StringUtil.equal(platForm, Login_Weixin)) {
			return "微信登录";
		}
		return "";
	}

	public RelativeInfo(int babyId, int userId, int relationType,
			String remark, int status, long createTime) {
		super();
		this.babyId = babyId;
		this.userId = userId;
		this.relationType = relationType;
		this.remark = remark;
		this.status = status;
		this.createTime = createTime;
	}

	public RelativeInfo(int babyId, int userId, int relationType,
			String remark, int status, long createTime, long lastOnlineTime,
			UserInfo userInfo, int invitor, int deletor) {
		super();
		this.babyId = babyId;
		this.userId = userId;
		this.relationType = relationType;
		this.remark = remark;
		this.status = status;
		this.createTime = createTime;
		this.lastOnlineTime = lastOnlineTime;
		this.userInfo = userInfo;
		this.invitor = invitor;
		this.deletor = deletor;
	}

	public RelativeInfo() {
		super();
	}

	public String getCall() {
		String call = null;
		//备注优先，备注为空时，取关系名字，
		if (!StringUtil.isEmpty(remark)) {
			call = remark;
		} else {
			call = RelationType.getRelation(relationType);
			// An empty relation name becomes null, so callers get null rather than "" when neither
			// the remark nor the relation gives a name.
			if (StringUtil.isEmpty(call)) {
				call = null;
			}
		}
		 
		return call;
	}

	public static List<RelativeInfo> parseFromJsonArray(JSONArray ja) {
		if (ja == null) {
			return null;
		}

		List<RelativeInfo> list = null;

		HashMap<Integer, RelativeInfo> relativesMap = new HashMap<Integer, RelativeInfo>();

		try {
			int length = ja.length();
			list = new ArrayList<RelativeInfo>();

			for (int i = 0; i < length; i++) {

				// A non-object element makes item null and the next call throw, so the catch
				// discards the entire list, not just that entry.
				JSONObject item = ja.optJSONObject(i);
				int babyId = item.optInt("babyId");
				int userId = item.optInt("userId");
				int relationType = item.optInt("relationType");
				String remark = item.optString("remark");
				int status = item.optInt("status");
				long createTime = item.optLong("createTime");

				long lastOnlineTime = item.optLong("lastOnlineTime");

				// invitor and deletor default to 0 when absent.
				int invitor = item.optInt("invitor", 0);
				int deletor = item.optInt("deletor", 0);

				UserInfo userInfo = UserInfo.parseJsonObject(item
						.optJSONObject("userInfo"));

				RelativeInfo info = new RelativeInfo(babyId, userId,
						relationType, remark, status, createTime,
						lastOnlineTime, userInfo, invitor, deletor);

				list.add(info);

				relativesMap.put(info.userId, info);

			}

		} catch (Exception e) {
			list = null;
		}

		return list;
	}
	
	/**
	 * Counts every member whose status is not Status_Delete, so invited members count too; for
	 * example, statuses 0, 1 and 3 give 2. The list must be non-null.
	 */
	public static int getRealRelativesCount(List<RelativeInfo> relativeList){
		int count = 0;
		for (RelativeInfo relaInfo : relativeList) {
			if(relaInfo.status!=RelativeInfo.Status_Delete)
				count++;
		}
		return count;
	}

	/**
	 * True if a member with this relationType has any status other than Status_Delete, invited
	 * ones included; the loop stops at the first match.
	 */
	public static boolean relativeExists(List<RelativeInfo> relativeList,int relationType){
		boolean bExist = false;
		for (RelativeInfo relaInfo : relativeList) {
			if(relaInfo.relationType==relationType && relaInfo.status!=RelativeInfo.Status_Delete){
				bExist = true;
				break;
			}
		}
		return bExist;
	}

	/**
	 * For example, a list holding an invited member of type 7 followed by an invited member of
	 * type 3 returns the type-3 member. The type-7 member is returned only if no member of type 0
	 * to 5 is invited. Returns null when no member is invited.
	 */
	public static RelativeInfo getFirstInvitedRelative(List<RelativeInfo> relativeList){
		//按关系类型 0 到 5 的顺序找到第一个已邀请未加入的成员
		for(int i=0;i<=5;i++){
			for(RelativeInfo relative:relativeList){
				if(relative.relationType==i && relative.status==RelativeInfo.Status_Invite){
					return relative;
				}
			}
		}
		//找第一个已邀请未加入的
		for(RelativeInfo relative:relativeList){
			if(relative.status==RelativeInfo.Status_Invite){
				return relative;
			}
		}
		return null;
	}
}
