/*
 * Lets the album side receive refreshed day and month photo groups, diary lists, top-refresh
 * results with the server code, and photo or diary changes made from the home feed.
 */
package com.brirenix.fragment;

import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.Photo;
import com.brirenix.bean.TimeItem;
import com.brirenix.bean.TimeMonthItem;
import com.brirenix.diary.DeletedDiary;

import java.util.ArrayList;

/*
 * 通知相册数据回调接口
*/
public interface IAlbumDataCallback {
	
	void onRefreshPhotoDay(ArrayList<TimeItem> decryptPhotoList, int babyId);

	void onRefreshPhotoMonth(ArrayList<TimeMonthItem> timeMonthList);

	void onRefreshDiary(ArrayList<DiaryInfo> diaryList);
    /** 
	 *顶部刷新返回
	 * @param  babyId 宝宝id
     * @param  rescode 服务器返回码
	 */
	void onTopRefreshWithData(int babyId,int rescode);
	void onTopRefreshWithoutData(int babyId,int rescode);
	/**
	 * 顶部刷新失败
	 */
	void onTopRefreshError();
	
	/**
	 * 首页删除通知更新照片
	 */
	void onNoticeDynamicPhoto(ArrayList<Long>deletedIds, ArrayList<Photo>modifiedPhotoList);
    /**
	 * 首页日记变化通知相册更新
	 */
	void onNoticeNynamicDiary(ArrayList<DeletedDiary> deletedDiaryList, ArrayList<DiaryInfo>modifiedDiaryList);
}
