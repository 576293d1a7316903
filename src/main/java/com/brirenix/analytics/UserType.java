package com.brirenix.analytics;

/**
 * 用户常量
 */
public class UserType {
	/** 新注册用户类型 */
	public static final int New_User = 1;
	/** 被邀请加入家庭注册的用户类型 */
	public static final int Invited_User = 2;
	/** 老用户 */
	public static final int Old_User = 3;
	/** 不知道用户 */
	public static final int Un_Known = -1;
}
