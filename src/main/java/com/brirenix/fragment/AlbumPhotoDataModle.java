/*
 * Builds the photo tab lists from the local photo table and reports them through an
 * IAlbumDataCallback. The day and video views merge in-progress uploads into day groups and add a
 * leading today entry. When nothing is stored and the full album is not yet loaded, a
 * RequestService start is posted to load it. refreshChoicePhoto runs off the main thread and pulls
 * recent photo changes and choices using per-baby SharedPrefer timestamps. It then posts the
 * finishing callback to the handler.
 */
package com.brirenix.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.solderio.service.RequestService;
import com.solderio.upload.UploadingDynamic;
import com.solderio.upload.UploadingPhoto;
import com.brirenix.MyApplication;
import com.brirenix.bean.ChoiceResult;
import com.brirenix.bean.DeletedPhoto;
import com.brirenix.bean.Photo;
import com.brirenix.bean.RecentPhoto;
import com.brirenix.bean.TimeItem;
import com.brirenix.bean.TimeMonthItem;
import com.brirenix.common.RescodeType;
import com.brirenix.db.PhotoTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlbumPhotoDataModle{

	private ArrayList<TimeItem> timeItemList = new ArrayList<TimeItem>();
	
	private ArrayList<TimeMonthItem> monthItemList = new ArrayList<TimeMonthItem>();
	
	private RequestUtil requestUtil;
	
	/**
	 * Tied to the constructing thread's looper; service starts and the top-refresh callback are
	 * posted here.
	 */
	private Handler handler;

	private IAlbumDataCallback callback;
	
	private Context context;
	
	private static final int COLUMN_COUNT = 4;

	public AlbumPhotoDataModle(Context context){
		this.context = context;
		handler = new Handler();
		requestUtil = new RequestUtil();
	}
	
	public void setCallback(IAlbumDataCallback callback){
		this.callback = callback;
	}
	
	/**
	 * Handles the time tab's month view, the collection tab (timeType carries its subtype), or
	 * otherwise the day/video list; each branch replaces the held list and calls back
	 * synchronously.
	 */
	public void refreshData(int albumType, int timeType){
		if(albumType == AlbumTabType.TYPE_TIME && timeType == AlbumTabType.Time_Type_Month){
 			ArrayList<TimeMonthItem> tempList = PhotoTable.getDataByMonth();
			monthItemList.clear();
			monthItemList.addAll(tempList);
			if(callback != null)
				callback.onRefreshPhotoMonth(monthItemList);
		}else if(albumType == AlbumTabType.TYPE_COLLECTION){
			ArrayList<TimeItem> tempTimeItemList = PhotoTable.getCollectionTimeItemList(timeType);
			timeItemList.clear();
			timeItemList.addAll(tempTimeItemList);
			if(callback != null)
				callback.onRefreshPhotoDay(timeItemList, albumType);
		}else{
			ArrayList<TimeItem> tempTimeItemList = 
					PhotoTable.getTimeItemList(timeType == AlbumTabType.Time_Type_Video);
			// Empty local data with the finish flag unset starts the full album load, but the list
			// is still built and reported now.
			if(tempTimeItemList.size() == 0){
				boolean isEnd = SharedPrefer.getBoolean(
						"album_load_finish" + MyApplication.getBabyId(), false);
				if(!isEnd){
					getAllAlbum();
				}
			}
			ArrayList<UploadingPhoto> uploadingList = null;
			// Only the time tab's video view merges uploading videos; every other view merges
			// uploading photos.
			if(albumType == AlbumTabType.TYPE_TIME 
					&& timeType == AlbumTabType.Time_Type_Video){
				uploadingList = UploadingDynamic.getAllUploadingVideo();
			}else{
				uploadingList = UploadingDynamic.getAllUploadingPhoto();
			}
			if(uploadingList != null && uploadingList.size() > 0){
				// Sorts by ascending recordTime, so photos sharing a day end up oldest first in
				// that day's uploadingPhotoList.
				Collections.sort(uploadingList, new Comparator<UploadingPhoto>() {
					@Override
					public int compare(UploadingPhoto arg0, UploadingPhoto arg1) {
						return arg0.recordTime < arg1.recordTime ? -1 :
							arg0.recordTime > arg1.recordTime ? 1 : 0;
					}
				});
				for(int i = 0; i < uploadingList.size(); i ++){
					UploadingPhoto uploadingPhoto = uploadingList.get(i);
					Photo photo = new Photo();
					photo.isUploading = true;
					photo.recordTime = uploadingPhoto.recordTime;
					photo.recordDate = uploadingPhoto.recordDate;
					photo.uploadingPhoto = uploadingPhoto;
					/**查找时间位置**/
					boolean isFind = false;
					// Day groups run newest first: a matching day takes the photo, and the first
					// older day gets a new group in front of it. Example: groups 20 and 18 with an
					// upload on 19 give 20, 19, 18.
					for(int j = 0; j < tempTimeItemList.size(); j ++){
						TimeItem item = tempTimeItemList.get(j);
						if(item.recordDate == uploadingPhoto.recordDate){
							if(item.uploadingPhotoList == null)
								item.uploadingPhotoList = new ArrayList<Photo>();
							item.uploadingPhotoList.add(photo);
							isFind = true;
							break;
						}else if(item.recordDate < uploadingPhoto.recordDate){
							TimeItem tempItem = new TimeItem();
							tempItem.uploadingPhotoList = new ArrayList<Photo>();
							tempItem.recordDate = uploadingPhoto.recordDate;
							tempItem.uploadingPhotoList.add(photo);
							tempTimeItemList.add(j, tempItem);
							isFind = true;
							break;
						}
					}
					// The upload is older than every group, or the list was empty, so a new group
					// goes last.
					if(!isFind){
						TimeItem tempItem = new TimeItem();
						tempItem.uploadingPhotoList = new ArrayList<Photo>();
						tempItem.recordDate = uploadingPhoto.recordDate;
						tempItem.uploadingPhotoList.add(photo);
						tempTimeItemList.add(tempItem);
					}
				}
			}
			if(tempTimeItemList.size() > 0){
				long currentDate = DateUtil.getDateByTime(System.currentTimeMillis());
				// A today marker item is prepended only when the newest group is older than today.
				if(tempTimeItemList.get(0).recordDate < currentDate){//如果第一项内容的日期小于今天
					TimeItem item = new TimeItem();
					item.recordDate = currentDate;
					item.isToday = true;
					tempTimeItemList.add(0, item);
				}
			}
			timeItemList.clear();
			timeItemList.addAll(tempTimeItemList);
			if(callback != null){
				callback.onRefreshPhotoDay(timeItemList, albumType);
			}
		}
	}
	
	/**
	 * Does blocking network work and is called from the worker thread AlbumModle starts; babyId is
	 * read once so a baby switch during the request can be detected.
	 */
	public void refreshChoicePhoto(){
		final int babyId = MyApplication.getBabyId();
		boolean isEnd = SharedPrefer.getBoolean("album_load_finish" + babyId, false);
		
		// Recorded before any request, even when the album is not yet loaded.
		SharedPrefer.setLong("com.ralmeza.brirenix.ablum.last_refresh_time", System.currentTimeMillis());
		
		if (isEnd) {
			/**刷新最新的推荐照片**/
			long timePoint = SharedPrefer.getLong("com.ralmeza.brirenix.main_album_last_top_refresh_timillis" + babyId, 0L);
			RecentPhoto recentPhoto = requestUtil.getLatestAlbums(babyId, timePoint);
			if(recentPhoto.rescode == RescodeType.SUCCESS){
				UploadingDynamic.removeAllUploadedAndError();
				boolean hasData = recentPhoto.hasData();
				if(hasData){
					// The assignment inside the call also updates timePoint, so the dynamic key
					// gets the same server time.
					SharedPrefer.setLong("com.ralmeza.brirenix.main_album_last_top_refresh_timillis" + babyId, timePoint = recentPhoto.serverTime);
					SharedPrefer.setLong("com.ralmeza.brirenix.main_dynamic_last_top_refresh_timillis" + babyId, timePoint);
				}
				List<DeletedPhoto> deletedPhoto = recentPhoto.deletedPhotoes;
				ArrayList<Photo> modifiedPhotoes = recentPhoto.modifiedPhotoes;
				boolean hasDeletedData = deletedPhoto != null && deletedPhoto.size() > 0;
				boolean hasModifiedData = modifiedPhotoes != null && modifiedPhotoes.size() > 0;
				// Deleted photos are reduced to their ids, and modifiedPhotoes may be null when
				// only deletions exist; this callback runs on the worker thread.
				if(hasDeletedData || hasModifiedData){
					ArrayList<Long> deletedIds = new ArrayList<Long>();
					if (hasDeletedData) {
						int count = deletedPhoto.size();
						for (int i = 0; i < count; i++) {
							deletedIds.add(new Long(deletedPhoto.get(i).photoId));
						}
					}
					if(callback != null)
						callback.onNoticeDynamicPhoto(deletedIds, modifiedPhotoes);
				}
				// When the server reports too many changes, this baby's paging cursor, finish flag
				// and local photos are wiped and a full reload is started, but only if the current
				// baby is still the one requested.
				if (recentPhoto.maxExceeded && babyId == MyApplication.getBabyId()) {//如果超过最大值，直接刷新相册
					SharedPrefer.remove("album_load_finish" + babyId);
					SharedPrefer.remove("album_last_request_ID" + babyId);
					SharedPrefer.remove("album_last_request_time" + babyId);
					PhotoTable.clearAll(babyId);
					handler.post(new Runnable() {
						@Override
						public void run() {
							Intent initAlbumService = new Intent(context, RequestService.class);
							initAlbumService.putExtra("req_method", "action_get_all_baby_album");
							context.startService(initAlbumService);
						}
					});
				}
			}
			/**刷新最新的精选照片**/
			long choiceTimeStamp = SharedPrefer.getLong("com.ralmeza.brirenix.choice_last_refresh_time" + babyId, 0L);
			ChoiceResult reqRes = requestUtil.getRecentChoices(babyId, choiceTimeStamp);
			// The choice timestamp advances only on success, so a failed request restarts from the
			// same point next time.
			if (reqRes.resCode == RescodeType.SUCCESS) {
			    SharedPrefer.setLong("com.ralmeza.brirenix.choice_last_refresh_time" + babyId, reqRes.serverTime);
			}
			// Posted whether or not either request succeeded.
			if (callback != null) 
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onTopRefreshWithData(AlbumTabType.TYPE_TIME, babyId);
					}
				});
		}else {//相册未加载完，则从服务器获取总相册
			// Until the full album is loaded, a top refresh only starts that load.
			getAllAlbum();
		}
	}

	/**从服务器上获取总相册**/
	private void getAllAlbum(){
		// Posting moves startService onto the handler's thread; the req_method extra names the
		// full-album action.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent initAlbumService = new Intent(context, RequestService.class);
				initAlbumService.putExtra("req_method", "action_get_all_baby_album");
				context.startService(initAlbumService);
			}
		});
	}
}
