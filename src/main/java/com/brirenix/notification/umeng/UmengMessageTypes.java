/*
 * Integer codes for the type field of push payloads, which the handlers and the response activity
 * compare against; values 1 to 11 cover push kinds and DetectNotify stands apart at 501.
 */
package com.brirenix.notification.umeng;

public class UmengMessageTypes {

	/**寶貝有了新動靜*/
	public static final int NewTimeLine=1;
	
	public static final int MissBaby=2;
	
	public static final int AddRelation=4;
	public static final int LikeTimeLine=3;
	/**
	 * 个性时间
	 * */
	public static final int DailyRecord=5;
	public static final int LikePhoto=6;
	public static final int ActivityPush=7;
	public static final int UserWakeUp=8;
    public static final int AddComment=9;
    public static final int LogUpload=10;
    public static final int ChangeBaby=11;

    public static final int DetectNotify=501;
}
