/*
 * One timeline entry; type holds one of the TYPE_ constants, which run from 1 to 5.
 */
package com.brirenix.bean;

public class TimelineItem {
	
	public int type;
	public Photo photo;
	public DiaryInfo diaryInfo;
	public int count;
	public int position;
	
	public static final int TYPE_UPLOADING_PHOTO = 1;
	public static final int TYPE_UPLOADING_VIDEO = 2;
	public static final int TYPE_PHOTO = 3;
	public static final int TYPE_VIDEO = 4;
	public static final int TYPE_DIARY = 5;

}
