/*
 * Holds the home feed's dynamics and a video view-count map in static fields that every instance
 * shares, and keeps them in step with the per-baby cache, the server and album-side edits.
 * resetData reloads both from cache and then starts uploads and photo detection. topRefresh merges
 * newer server items ahead of the old list, and bottomRefresh appends older ones. albumRefresh,
 * albumDiaryRefresh and deleteDiary apply album changes and save the cache. Most work runs on new
 * threads, so Callback methods usually fire off the UI thread, and list edits lock on dynamicList
 * itself.
 */
package com.brirenix.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.solderio.service.RequestService;
import com.solderio.service.UploadService;
import com.solderio.upload.UploadingDynamic;
import com.brirenix.MyApplication;
import com.brirenix.bean.DeletedPhoto;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.Dynamic;
import com.brirenix.bean.DynamicResult;
import com.brirenix.bean.Photo;
import com.brirenix.cache.memorycache.VideoViewCountCache;
import com.brirenix.comment.LikeAndComment;
import com.brirenix.common.RescodeType;
import com.brirenix.db.PhotoTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.diary.DeletedDiary;
import com.brirenix.mess.DetectData;
import com.brirenix.mess.GetHistoryDetectResultThread;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.eventbus.VideoViewCountEvent;
import com.ralmeza.relation.RelationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DynamicDataModle {
	
	/**
	 * Static, so every instance and every worker thread sees one list; its own monitor is the lock
	 * used for edits.
	 */
	public static ArrayList<Dynamic> dynamicList = new ArrayList<Dynamic>();
	/**
	 * Keyed by the id of a video dynamic's single photo, as collected in getVideoViewCount.
	 */
	public final static HashMap<Long, Integer>  viewCountMap = new HashMap<Long, Integer>();//视频播放次数MAP
	private Context context = null;	
	private Handler handler;
	private RequestUtil requestUtil;
	private Callback callback = null;
	private TopRefreshThread topRefreshThread;
	private BottomRefreshThread bottomRefreshThread;
	private GetHistoryDetectResultThread getHistoryDetectResultThread;
	
	public DynamicDataModle(Context context, Callback callback){
		this.context = context;
		this.callback = callback;
		// Created on the constructing thread's looper; later service starts are posted here rather
		// than run on worker threads.
		handler = new Handler();
		requestUtil = new RequestUtil();
	}
	
	public void setCallback(Callback callback){
		this.callback = callback;
	}
	
	public void clearData() {
		dynamicList.clear();
		viewCountMap.clear();
	}
	
	/**
	 * Only updates ids already in the map; a video with no cached count keeps its old value and no
	 * new ids are added.
	 */
	public static void syncViewCount() {
		for (Long videoId : viewCountMap.keySet()) {
			Integer count = VideoViewCountCache.get(videoId);
			if (count != null) viewCountMap.put(videoId, count);
		}
	}
	
	//重载数据
	public void resetData() {
		// Cache is reloaded before uploads and detection start, so onResetData (called on this
		// worker thread) sees the reloaded list.
		new Thread() {
			public void run() {
				resetDynamicData();
				resetViewCountData();
				UploadingDynamic.removeAllUploadedAndError();
				startUpload();
				getDetectedPhoto();
				if (callback != null) callback.onResetData();
			}
		}.start();
	}
	 
	//重载首页数据	 
	public void resetDynamicData(){
		synchronized (dynamicList) {
		dynamicList.clear();
		// The cache is read for whichever baby is current at this moment, not one fixed at
		// construction.
		ArrayList<Dynamic> _dynamicList = Dynamic.getCacheDynamic(MyApplication.getBabyId());
		if(_dynamicList != null){
			dynamicList.addAll(_dynamicList);
		}
		}
		
	}
	
	//重载首页数据VIDEO_VIEWCOUNT	 
	public void resetViewCountData(){
		// Cleared and refilled without locking, unlike dynamicList.
		viewCountMap.clear();
		HashMap<Long, Integer> tempViewCountMap = Dynamic.getViewCountMap(MyApplication.getBabyId());
		if (tempViewCountMap != null) viewCountMap.putAll(tempViewCountMap);
	}	
	
	//删除照片
	public boolean deletePhoto(long photoId){
		// Removes only the first matching photo and stops; a dynamic left with no photos is
		// dropped, e.g. a dynamic holding only photo 5 disappears when 5 is deleted.
		synchronized (dynamicList) {
		for (int i = 0; i < dynamicList.size(); i++) {
			Dynamic dynamic = dynamicList.get(i);
			List<Photo> photoList = dynamic.photoList;
			if(photoList == null || photoList.size() == 0){
				continue;
			}
			for(int j = 0; j < photoList.size(); j++){
				Photo photo = photoList.get(j);
				if(photo.id == photoId){
					photoList.remove(j);
					if(photoList.size() == 0){
						dynamicList.remove(i);
					}
					return true;
				}
			}
		}
		
		return false;
		}
		
	}
	/**首页回调刷新相册数据*/
	public void albumRefresh(final ArrayList<Long>deletedIds, final ArrayList<Photo>modifiedPhotoes) {
		// Deletions run on a new thread that saves the cache itself, while modifications below run
		// on the caller's thread and save at the end, possibly before the deletion thread
		// finishes.
		if (deletedIds != null &&deletedIds.size()>0) {
			new Thread() {
				public void run() {
					boolean isrefresh = false;
					for (int i = 0; i < deletedIds.size(); i++) {
						if (deletePhoto(deletedIds.get(i))) 
							isrefresh = true;
					}
					if (isrefresh) {
						if (callback != null) callback.onNotifyData();
						Dynamic.saveCacheDynamic(dynamicList, viewCountMap, MyApplication.getBabyId());
					}
				};
			}.start();
		}
		if (modifiedPhotoes != null && modifiedPhotoes.size()>0) {
			if (dynamicList != null && dynamicList.size() > 0) {
				ArrayList<Long> modifiedIdList = new ArrayList<Long>();
				HashMap<Long, Photo> modifiedMap = new HashMap<Long, Photo>();
				for (int i = 0; i < modifiedPhotoes.size(); i++) {
					modifiedIdList.add(modifiedPhotoes.get(i).id);
					modifiedMap.put(modifiedPhotoes.get(i).id, modifiedPhotoes.get(i));
				}
				for (int i = 0; i < dynamicList.size(); i++) {
					Dynamic dynamic = dynamicList.get(i);
					//相册日记除去
					if (dynamic.type==Dynamic.TYPE_DIARY)continue;
					if (dynamic.photoList==null)continue;
					for (int j = 0; j < dynamic.photoList.size(); j++) {
						if (modifiedIdList.contains(dynamic.photoList.get(j).id)) 
							Photo.copyData(dynamic.photoList.get(j),modifiedMap.get(dynamic.photoList.get(j).id));
					}
				}
			}
		}
		Dynamic.saveCacheDynamic(dynamicList, viewCountMap, MyApplication.getBabyId());
	}
	
	//获取识别的照片列表
	private void getDetectedPhoto(){
		// A still-running detection thread is interrupted before its shared result list is
		// cleared.
		if(getHistoryDetectResultThread != null && getHistoryDetectResultThread.isAlive){
			try{
				getHistoryDetectResultThread.interrupt();
			}catch(Exception e){
			}
		}
		DetectData.babyPhotoList.clear();
			//开启线程获取识别照片
		if(RelationUtil.getCurrentBabyType() == 1){
			getHistoryDetectResultThread = new GetHistoryDetectResultThread(context, handler);
			getHistoryDetectResultThread.start();
		}
	}
	
	//开始上传
	private void startUpload(){
		// The upload service is started through handler only when there are queued uploads.
		if(UploadingDynamic.uploadingDynamicList.size() > 0){
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					Intent uploadIntent = new Intent(context, UploadService.class);
					uploadIntent.putExtra("upload_type", "upload_multi");
					context.startService(uploadIntent);						
				}
			});
		}
	}

	/** 首页顶部刷新*/
	public void topRefresh(){
		// isAlive is set in the constructor, so repeated calls while a refresh is pending or
		// running start nothing.
		if(topRefreshThread == null || !topRefreshThread.isAlive){
			topRefreshThread = new TopRefreshThread(MyApplication.getBabyId());
			topRefreshThread.start();
		}
	}
	
	public void stopTopRefresh(){
		if(topRefreshThread != null && topRefreshThread.isAlive){
			// Only sets flags; an in-flight request still finishes, but its result is dropped at
			// the next isContinue check and no onTopRefresh is sent.
			topRefreshThread.cancel();
		}
	}
	
	/** 首页顶部刷新线程*/
	class TopRefreshThread extends Thread{
		private boolean isContinue = true;
		public boolean isAlive = false;
		/**
		 * Stays false unless refresh() reaches its end, so an early return or exception reports
		 * failure.
		 */
		private boolean refresh = false;
		private int babyId;
		
		public TopRefreshThread(int babyId){
			this.babyId = babyId;
			// Alive from creation, so a second call before run() starts makes no second thread.
			isAlive = true;
		}
		
		public void cancel(){
			isContinue = false;
			isAlive = false;
		}
		
		@Override
		public void run() {
			super.run();
			try{
				isAlive = true;
				refresh();

			}catch(Exception e){
			}finally{
				// A cancelled refresh stays silent; the callback still fires after an exception,
				// with refresh false.
				if(isContinue && callback != null){
					callback.onTopRefresh(refresh, babyId);
				}
				isAlive = false;
			}
		}
		
		private void refresh(){
			if(isContinue){
				// The start time is the last stored refresh time, otherwise the newest item's
				// createTime, otherwise 0.
				long lastRefreshTime = SharedPrefer.getLong("com.ralmeza.brirenix.main_dynamic_last_top_refresh_timillis"+babyId, 0);
				long diaryTsTime = SharedPrefer.getLong("com.ralmeza.brirenix.diary_dynamic_refresh_ts"+babyId, 0);
				long beginTime = 0;
				if(lastRefreshTime > 0){
					//有上次本地刷新时间
					beginTime = lastRefreshTime;
				}else if(dynamicList.size() > 0){
					//没有上次本地刷新时间，按照现有照片列表最新照片时间刷新
					beginTime = dynamicList.get(0).createTime;
				}
				long beginId = 0;
				if(dynamicList.size() > 0){
					beginId = dynamicList.get(0).id;
				}
				
				// A null result throws on the next line; run() swallows it and reports failure.
				DynamicResult result = requestUtil.getNewRecentDynamics(babyId, beginId, beginTime,diaryTsTime);
				
				if(!isContinue){
					return;
				}
				if(result.rescode != RescodeType.SUCCESS){
					handleNoPermission(babyId, result.rescode);
					return;
				}
				
				//更新顶部刷新时间戳
				if(result.hasData()){
					SharedPrefer.setLong("com.ralmeza.brirenix.main_dynamic_last_top_refresh_timillis"+babyId, result.serverTime);
					SharedPrefer.setLong("com.ralmeza.brirenix.diary_dynamic_refresh_ts"+babyId, result.serverTime);
				}
				
				if(!isContinue){
					return;
				}
				ArrayList<Dynamic> _dynamicList = result.dynamicList;
				ArrayList<DeletedPhoto> _deleteList = result.deletedPhotoList;
				ArrayList<Photo> modifiedPhotoList = result.modifiedPhotoList;
				ArrayList<Long> deleteIdList = DeletedPhoto.getDeletedIds(_deleteList);
				ArrayList<Photo> _photoList = Dynamic.getPhotoList(_dynamicList);
				ArrayList<Long> deletedDiaryIdList = DeletedDiary.getDeletedDiaryIdList(result.deletedDiaryList);
				//删除上传实体
				UploadingDynamic.removeAllUploadedAndError();
				
				//通知相册删除数据
				if (_photoList.size() > 0 || deleteIdList.size() > 0 || (modifiedPhotoList!=null &&modifiedPhotoList.size()>0)) {
					// 通知更新相册列表
					if (callback != null) {
						callback.refreshAlbumPhoto();
					}					
				}
				ArrayList<DiaryInfo> newDiaryList = Dynamic.getDiaryList(_dynamicList);
				if (deletedDiaryIdList.size() > 0 || newDiaryList.size() > 0 ||(result.modifiedDiaryList!=null&& result.modifiedDiaryList.size()>0)) {
					// 通知相册更新
                    if (callback != null) {
						callback.refreshAlbumDiary();
					}
					
				}
				if(!isContinue){
					return;
				}
				
				//删除当前数据的被删除照片id
				ArrayList<Long> diaryFilterIDList=new ArrayList<Long>();
				diaryFilterIDList.addAll(deleteIdList);
				if (result.modifiedDiaryList!=null)
					for (int i = 0; i < result.modifiedDiaryList.size(); i++) {
						if (result.modifiedDiaryList.get(i).type==DiaryInfo.TYPE_TEXT) {
							diaryFilterIDList.add(result.modifiedDiaryList.get(i).id);
						}
					}
				ArrayList<Long> timeLineIdArray = new ArrayList<Long>();
				
				synchronized (dynamicList) {
				// The old list is snapshotted, then rebuilt with server items first and filtered
				// old items after them.
				ArrayList<Dynamic> copyDynamicList = (ArrayList<Dynamic>) dynamicList.clone();
				dynamicList.clear();
				if(_dynamicList != null && _dynamicList.size() > 0){
					//防止存在空数据现象
					dynamicList.addAll(_dynamicList);					
				}
				
				// Old items are carried over only while the list is under 20, e.g. 5 new items let
				// at most 15 old ones back in, and 25 new items let none.
				for(int i = 0; i < copyDynamicList.size() && dynamicList.size() < 20; i++){
					Dynamic dynamic = copyDynamicList.get(i);
					if(dynamic.type == Dynamic.TYPE_PHOTO || dynamic.type == Dynamic.TYPE_VIDEO){
						ArrayList<Photo> photoList = dynamic.photoList;
						for(int j = 0; j < photoList.size(); j++){
							if(deleteIdList.contains(photoList.get(j).id)){
								photoList.remove(j);
								// Stepping back after a removal keeps the next photo from being
								// skipped.
								j--;
							}							
						}
						if(photoList.size() > 0){
							dynamicList.add(dynamic);
							// Only carried-over dynamics are recorded here, so likes and comments
							// are refetched for them and not for the new server items.
							timeLineIdArray.add(dynamic.id);						
						}
					}else if(dynamic.type == Dynamic.TYPE_MUSIC_DIARY || dynamic.type == Dynamic.TYPE_DIARY){
						if (dynamic.diaryList!=null&&dynamic.diaryList.size()>0&&!diaryFilterIDList.contains(dynamic.diaryList.get(0).id)) {
							dynamicList.add(dynamic);
							timeLineIdArray.add(dynamic.id);						
						}	
					}
				}
				if (modifiedPhotoList != null &&modifiedPhotoList.size()>0  && dynamicList.size() > 0) {
					ArrayList<Long> modifiedIdList = new ArrayList<Long>();
					HashMap<Long, Photo> modifiedMap = new HashMap<Long, Photo>();
					for (int i = 0; i < modifiedPhotoList.size(); i++) {
						modifiedIdList.add(modifiedPhotoList.get(i).id);
						modifiedMap.put(modifiedPhotoList.get(i).id,modifiedPhotoList.get(i));						
					}
					for (int i = 0; i < dynamicList.size(); i++) {
						Dynamic dynamic = dynamicList.get(i);
						if (dynamic.type==Dynamic.TYPE_DIARY)continue;
						if (dynamic.photoList!=null) {
							for (int j = 0; j < dynamic.photoList.size(); j++) {
								if (modifiedIdList.contains(dynamic.photoList.get(j).id)) {
									Photo.copyData(dynamic.photoList.get(j),modifiedMap.get(dynamic.photoList.get(j).id));
								}
							}
						}
					}
				}
				
				
				}
				//获取点赞列表和评论列表
				if(timeLineIdArray.size() > 0){
					// Builds a comma-joined id string such as "12,15,20" for the request.
					StringBuilder sb = new StringBuilder();
					long[] keys = new long[timeLineIdArray.size()];	
					for(int i = 0; i < timeLineIdArray.size(); i++){
						keys[i] = timeLineIdArray.get(i);
							if(i == 0){
								sb.append(timeLineIdArray.get(i));
							}else{
								sb.append("," + String.valueOf(timeLineIdArray.get(i)));
							}
					}
					LikeAndComment likeAndComment = requestUtil.getLikeInfoAndComments(babyId, sb.toString(), timeLineIdArray);
					
					if(likeAndComment.rescode != RescodeType.SUCCESS){
						handleNoPermission(babyId, likeAndComment.rescode);
					}else{
						synchronized (dynamicList) {
						// Only the first 20 positions are checked, matching the carry-over limit
						// above.
						for(int i = 0; i < dynamicList.size() && i < 20; i++){
							Dynamic dynamic = dynamicList.get(i);
							if(!timeLineIdArray.contains(dynamic.id)){
								continue;
							}
							//有效数据才处理点赞和评论数据
							dynamic.likeUsers = likeAndComment.likeMap.get(dynamic.id);
							dynamic.commentList = likeAndComment.commentMap.get(dynamic.id);
						}
						}
					}
				}
				if(!isContinue){
					return;
				}	
				synchronized (dynamicList) { getVideoViewCount(dynamicList, babyId); }
				
				refresh = true;
				
				//判断是否超出上限
				if(result.maxExceeded && babyId == MyApplication.getBabyId()){
					//清除相册本地图片信息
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
					//刷新相册照片
					if(callback != null){
						callback.refreshAlbumPhoto();
					}
				}
			}
		}		
	}
	
	/** 首页底部刷新*/
	public void bottomRefresh(){
		// Same single-thread guard as topRefresh.
		if(bottomRefreshThread == null || !bottomRefreshThread.isAlive){
			bottomRefreshThread = new BottomRefreshThread(MyApplication.getBabyId());
			bottomRefreshThread.start();
		}
	}
	
	public void stopBottomRefresh(){
		if(bottomRefreshThread != null && bottomRefreshThread.isAlive){
			bottomRefreshThread.cancel();
		}
	}
	
	/** 首页底部刷新线程*/
	class BottomRefreshThread extends Thread{
		private boolean isContinue = true;
		public boolean isAlive = false;
		private int babyId;
		private boolean hasHistory = false, success = false;
		private boolean hasMore = true;
		
		public BottomRefreshThread(int babyId){
			this.babyId = babyId;
			// Alive from creation, so a second call before run() starts makes no second thread.
			isAlive = true;
		}
		
		public void cancel(){
			isContinue = false;
			isAlive = false;
		}
		
		@Override
		public void run() {
			super.run();
			try{
				isAlive = true;
				bottomRefresh();

			}catch(Exception e){
			}finally{
				// Unlike the top refresh, this callback fires even after cancel.
				if(callback != null){
					callback.onBottomRefresh(success, hasHistory, hasMore);
				}
				isAlive = false;
			}
		}
		
		private void bottomRefresh(){
			if(isContinue){
				DynamicResult result;
				ArrayList<Dynamic> _dynamicList;
				// A non-empty list pages backward from the last item's id; an empty list fetches
				// the recent page instead.
				if(dynamicList.size() > 0){
					//列表不为空，请求历史动态
					long endId = dynamicList.get(dynamicList.size()-1).id;
					// Uses the baby current now, while babyId from construction is used for
					// permission handling.
					result = requestUtil.getNewHistoryDynamics(MyApplication.getBabyId(), endId);
					if (result.rescode != RescodeType.SUCCESS) {
						handleNoPermission(babyId, result.rescode);
						return;
					}
					_dynamicList = result.dynamicList;
					//没有更多历史动态时记录最后一条的 time line ID
					if (_dynamicList==null||_dynamicList.size()<=0) {
						SharedPrefer
								.setLong(
										"com.ralmeza.brirenix.dynamic.first_timeline_id"
												+ MyApplication.getBabyId(),
										dynamicList.get(dynamicList.size() - 1).id);
					}

					hasMore = result.hasMore;
				}else{
					result = requestUtil.getNewRecentDynamics(MyApplication.getBabyId());
					if (result.rescode != RescodeType.SUCCESS) {
						handleNoPermission(babyId, result.rescode);
						return;
					}
					_dynamicList = result.dynamicList;
					hasMore = result.hasMore;
				}				
				
				if(!isContinue){
					return;
				}
				hasHistory = _dynamicList != null && _dynamicList.size() > 0;
				if(hasHistory){
					// Appended under the lock; the view-count request below runs on the returned
					// items only.
					synchronized (dynamicList) { dynamicList.addAll(_dynamicList); }
					if(callback != null){
						//刷新相册
						callback.refreshAlbumPhoto();
						callback.refreshAlbumDiary();
					}
				}
				getVideoViewCount(_dynamicList, babyId);
				success = true;
			}
		}

		
	}
	
	/**
	 * Codes other than these two are ignored.
	 */
	private void handleNoPermission(int babyId, int rescode){
		if(rescode == RescodeType.BABY_NO_PERMISSION){
			if(callback != null){
				callback.checkDeleteBaby(babyId);
			}
		}else if(rescode == RescodeType.AUTH_TOKEN_FAIL){
			if(callback != null){
				callback.onUnlogin();
			}
		}
	}

	private void getVideoViewCount(List<Dynamic> _dynamicList, int babyId) {
		if (_dynamicList != null && _dynamicList.size() != 0) {
			List<Long> videoIdList = new ArrayList<Long>();
			for (int i = 0; i < _dynamicList.size(); i++) {
				Dynamic dynamic = _dynamicList.get(i);
				// Only video dynamics with exactly one photo qualify, and that photo's id serves
				// as the video id.
				if(dynamic.type == Dynamic.TYPE_VIDEO && dynamic.photoList != null && dynamic.photoList.size() == 1){
					videoIdList.add(dynamic.photoList.get(0).id);
				}
			}
			if (videoIdList.size() > 0) {
				StringBuilder sbudiler = new StringBuilder();
				for (int i = 0; i < videoIdList.size(); i++) {
					if(i == 0){
						sbudiler.append(videoIdList.get(i));
					}else {
						sbudiler.append("," + String.valueOf(videoIdList.get(i)));
					}
				}
				
				// The comma-joined string and the id list go out together in one request.
				VideoViewCountEvent.request(sbudiler.toString(), videoIdList);	
			}
		}
	}

		/**
		 * Modified text diaries are removed as if deleted; only TYPE_DIARY dynamics are checked,
		 * so music diaries stay. The cache is saved even when nothing was removed.
		 */
		public void albumDiaryRefresh(final ArrayList<DeletedDiary>deletedDiaryList, final ArrayList<DiaryInfo>modifiedDiaryList) {
		new Thread() {
			public void run() {
				ArrayList<Long> deletedDiaryIdList = DeletedDiary.getDeletedDiaryIdList(deletedDiaryList);
				if (modifiedDiaryList != null && modifiedDiaryList.size() > 0) {
					for (int i = 0; i < modifiedDiaryList.size(); i++) {
						DiaryInfo info=modifiedDiaryList.get(i);
						if (info.type==DiaryInfo.TYPE_TEXT) {
							deletedDiaryIdList.add(info.id);
						}
					}
				}
				boolean remove = false;
				synchronized (dynamicList) {
				for (int i = 0; i < dynamicList.size(); i++) {
					Dynamic dynamic = dynamicList.get(i);
					if (dynamic.type != Dynamic.TYPE_DIARY)continue;
					if (dynamic.diaryList!=null&&dynamic.diaryList.size()>0&&deletedDiaryIdList.contains(dynamic.diaryList.get(0).id)) {
						remove = true;
						dynamicList.remove(i);
						i--;
					}
					
				}
				
				}
				if (remove && callback != null) {
					callback.onNotifyData();
				}
				Dynamic.saveCacheDynamic(dynamicList, viewCountMap, MyApplication.getBabyId());
			};
		}.start();	
	}

		/**
		 * Removes TYPE_DIARY dynamics whose first diary id is listed; any exception ends the scan
		 * silently, and the cache is saved only if something was removed.
		 */
		public void deleteDiary(final ArrayList<Long> diaryIds) {
			new Thread() {
				public void run() {
					boolean wasChange = false;
					try {
						synchronized (dynamicList) {
						for (int i = 0; i < dynamicList.size(); i++) {
							Dynamic dynamic = dynamicList.get(i);
							if (dynamic.type == Dynamic.TYPE_DIARY&& diaryIds.contains(dynamic.diaryList.get(0).id)) {
								wasChange = true;
								dynamicList.remove(i);
								i--;
							}
						}
						}
					} catch (Exception e) {
					}
					if (wasChange) {
						if (callback != null)callback.onNotifyData();
						Dynamic.saveCacheDynamic(dynamicList, viewCountMap, MyApplication.getBabyId());
					}
				};
			}.start();
		}
	
	/**
	 * Implementations should expect calls from worker threads.
	 */
	public interface Callback {
		void onTopRefresh(boolean flag, int babyId);
		void onBottomRefresh(boolean success, boolean hasHistory, boolean hasMore);
		void onNotifyData();
		void onResetData();
		void onUnlogin();
		void checkDeleteBaby(int babyId);
		void refreshAlbumPhoto();
		void refreshAlbumDiary();
	}
}
