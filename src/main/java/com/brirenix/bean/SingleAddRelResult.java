/*
 * Result of adding a single user relation, including whether the user is new.
 */
package com.brirenix.bean;

public class SingleAddRelResult {

	public int rescode;
	public long serverTime;
	
	public int userId;
	public String mobile;
	public int relation;
	/** 是否新用户. */
	public boolean isNewUser;
	
}
