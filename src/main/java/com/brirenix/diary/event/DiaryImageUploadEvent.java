/*
 * Posted on the EventBus when a diary image upload finishes or fails.
 */
package com.brirenix.diary.event;

/**
 * 日记图片上传结果
 */
public class DiaryImageUploadEvent {
	/** 图片路径 */
	public String diaryPath;
	
	public String imageUrl;
	
	public boolean success = false;
	
	/** 记录时间 */
	public long recordTime;
	
	/** 模板id */
	public String modle_id;
}
