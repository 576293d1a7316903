/*
 * Groups one day's record: its date, stored photo ids and the photos still uploading.
 */
package com.brirenix.bean;

import java.util.ArrayList;

public class TimeItem{
	public long recordDate;
	/** 同一天的照片id */
	public ArrayList<Long> photoIdList;
	/** 同一天，正在上传的照片 */
	public ArrayList<Photo> uploadingPhotoList;

	/** 判断该记录的时间是否为今天. */
	public boolean isToday = false;
}
