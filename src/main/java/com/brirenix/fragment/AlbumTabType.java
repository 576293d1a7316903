/*
 * Int codes for album tabs and their subtypes. Subtype values repeat across groups (0, 1, 2), so a
 * subtype has meaning only with its tab, for example Time_Type_* with TYPE_TIME and DIARY_TYPE_*
 * with TYPE_DIARY.
 */
package com.brirenix.fragment;

public class AlbumTabType{
	
	/**标签类型**/
	public static final int TYPE_TIME = 1;
	
	public static final int TYPE_COLLECTION = 2;
	
	public static final int TYPE_DIARY = 3;
	
	/**时间标签类型**/
	/**天**/
	public static final int	Time_Type_Day = 0;
	/**月**/
	public static final int	Time_Type_Month = 1;
	/**视频**/
	public static final int	Time_Type_Video = 2;
	
	/**精选标签类型**/
	/**最近**/
	public static final int Collection_Type_All = 0;
	public static final int Collection_Type_Photo = 1;
	public static final int Collection_Type_Video = 2;
	
	/**日记标签类型**/
	/**最近**/
	public static final int DIARY_TYPE_DIARY = 0;
	public static final int DIARY_TYPE_MUSIC_STORY = 1;
	public static final int DIARY_TYPE_BLINKING_DIARY = 2;
}
