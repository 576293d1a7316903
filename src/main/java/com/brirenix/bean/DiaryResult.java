/*
 * Carries the outcome of parseRecent: new, deleted and modified diaries plus the server time. The
 * checks below report new content only when rescode is SUCCESS.
 */
package com.brirenix.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.diary.DeletedDiary;

import java.util.ArrayList;
import java.util.List;

public class DiaryResult {
	public int rescode;
	public long serverTime;
	public ArrayList<DiaryInfo> diaryList;
	public ArrayList<DeletedDiary> deletedDiaryList;
	public ArrayList<DiaryInfo> modifiedDiaryList;
	
	public boolean hasNewDiary() {
		return rescode == RescodeType.SUCCESS && !isNull(this.diaryList);
	}
	
	public boolean hasNewData() {
		return rescode == RescodeType.SUCCESS && (!isNull(this.diaryList)
				|| !isNull(this.deletedDiaryList)
				|| !isNull(this.modifiedDiaryList));
	}
	
	/**
	 * Treats a null list the same as an empty one.
	 */
	private boolean isNull(List<?> list) {
		return list == null || list.size()<=0;
	}
	
}
