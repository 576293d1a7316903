package com.brirenix.common;

import com.brirenix.bean.UserInfo;

public class RelativeInfoItem {
	/**
	 * relation of this user to the baby, one of the {@link RelationType} constants.<br>
	 */
	public int relaType;
	/**
	 * this record the user's userId<br/>
	 */
	public int userId;
	
	/**
	 * how to call this user, mother / father / haobaobao / baobao / others ...<br/>
	 * specify the relation of baby and this user;
	 */
	public String remark;
	
	public int status;
	/**
	 * already join this baby<br/>
	 */
	public boolean bJoined;
	/**
	 * Created with the item, so userInfo is not null unless it is reassigned.
	 */
	public UserInfo userInfo = new UserInfo();
	
}
