/*
 * Builds the diary tab's list from the local diary table and passes it to an IAlbumDataCallback.
 * For the plain diary view it also merges baby growth records in as placeholder diaries. It also
 * starts a background page fetch that re-runs refreshData on the handler's thread after each
 * non-empty page, so the local data keeps growing until the server returns nothing. topRefresh
 * asks the server for diaries changed since stored timestamps and reports the outcome. Its
 * callbacks are posted to the handler, except the change notice, which runs on the caller's
 * thread.
 */
package com.brirenix.fragment;

import android.content.Context;
import android.os.Handler;

import com.brirenix.MyApplication;
import com.brirenix.bean.BabyGrowth;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.DiaryResult;
import com.brirenix.bean.RequestResult;
import com.brirenix.common.RescodeType;
import com.brirenix.db.BabyGrowthTable;
import com.brirenix.db.DiaryTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlbumDiaryDataModle{

	private ArrayList<DiaryInfo> diaryList = new ArrayList<DiaryInfo>();
	
	private RequestUtil requestUtil;
	
	/**
	 * Bound to the looper of the thread that constructs this model; every posted Runnable runs
	 * there.
	 */
	private Handler handler;

	private IAlbumDataCallback callback;
	
	private Context context;

	public AlbumDiaryDataModle(Context context){
		this.context = context;
		handler = new Handler();
		requestUtil = new RequestUtil();
	}

	public void setCallback(IAlbumDataCallback callback){
		this.callback = callback;
	}
	
	/**
	 * The type selects music stories, blinking diaries, or, for any other value, all diaries plus
	 * growth placeholders; the result replaces diaryList and goes to the callback synchronously.
	 */
	public void refreshData(int type) {
		if(type == AlbumTabType.DIARY_TYPE_MUSIC_STORY) {
			List<DiaryInfo> musicDiaryList = DiaryTable.selectAllMusicDiary();
			if(musicDiaryList == null){
				musicDiaryList = new ArrayList<DiaryInfo>();
			}
			diaryList.clear();
			diaryList.addAll(musicDiaryList);
		}else if(type == AlbumTabType.DIARY_TYPE_BLINKING_DIARY){
			List<DiaryInfo> musicDiaryList = DiaryTable.selectAllBlinkingDiary();
			if(musicDiaryList == null){
				musicDiaryList = new ArrayList<DiaryInfo>();
			}
			diaryList.clear();
			diaryList.addAll(musicDiaryList);
		}else{
			List<DiaryInfo> firstPageDiaryList = null;
			firstPageDiaryList = DiaryTable.selectAll();
			if (firstPageDiaryList == null) 
				firstPageDiaryList = new ArrayList<DiaryInfo>();
			
			// Starts an asynchronous server page load and does not wait for it, so this refresh
			// still uses only the rows already in the table.
			getTotalDiary();
			
	       	 /**得到分页日记列表**/
	   		diaryList.clear();
	   		diaryList.addAll(firstPageDiaryList);//直接加入分页日记列表中
	   		
	   		 /**将生长曲线数据插入到列表中**/
	   		ArrayList<BabyGrowth> growthList = BabyGrowthTable.getAllBabyGrowth(MyApplication.getBabyId());
	   		// Scanning resumes after the last insert or match, so growth records are taken in the
	   		// same newest-first order as the diaries. Example: diary dates 10, 8, 5 and growth
	   		// dates 9, 8, 3 give 10, 9 (placeholder), 8, 5, 3 (placeholder); the growth record on
	   		// 8 adds nothing.
	   		int lastDiaryIndex = 0;
	   		for(BabyGrowth babyGrowth : growthList) {
	   			// Growth entries with neither height nor weight are skipped.
	   			if(babyGrowth.height > 0 || babyGrowth.weight > 0) {//存在data日期内容
	   				// A date string that fails to parse drops only that one growth record.
	   				try {
	   					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						Date date = sdf.parse(babyGrowth.date);
						long recordTime = date.getTime();
						long recordDate = DateUtil.getDateByTime(recordTime);
						/* 查找时间位置 */
						boolean isFind = false;
						for (int i = lastDiaryIndex; i < diaryList.size(); i++) {
							DiaryInfo realDiary = diaryList.get(i);
							// The diary list runs newest first, so the first diary older than the
							// record marks the insertion point.
							if (recordDate > realDiary.recordDate) {// 在realDiary之前
								DiaryInfo diray = new DiaryInfo();
								diray.recordTime = recordTime;
								diray.recordDate = recordDate;
								diray.type = AlbumTabType.DIARY_TYPE_DIARY;
								diaryList.add(i, diray);// 在realDiary之前插入该虚拟的日记
								lastDiaryIndex = i + 1;
								isFind = true;
								break;//插入完毕
							} else if (recordDate == realDiary.recordDate) {//有相同date的日记，则该虚拟日记不添加，且进入下一处遍历
								lastDiaryIndex = i + 1;
								isFind = true;
								break;
							}
						}
						//不存在相同的recordDate的数据则插入到最后的日记后
						if (!isFind) {
							DiaryInfo diray = new DiaryInfo();
							diray.recordTime = recordTime;
							diray.recordDate = recordDate;
							diray.type = AlbumTabType.DIARY_TYPE_DIARY;
							diaryList.add(diray);
						}
	   				} catch (ParseException e) {
	   				}
	   			}
	   		}
		}
		// An empty list is reported as is; otherwise a placeholder dated now is put first, so a
		// non-empty list always opens with today.
		if (diaryList.size() <= 0){//为所在列表无最新状态日记
			if (callback != null)
				callback.onRefreshDiary(diaryList);
		}else {
			//最顶部加虚拟
			DiaryInfo diray = new DiaryInfo();
			diray.recordTime = System.currentTimeMillis();
			diray.recordDate = DateUtil.getDateByTime(diray.recordTime);
			diaryList.add(0, diray);
			if (callback != null){
				callback.onRefreshDiary(diaryList);
			}
		}
	}
	
	/**
	 * Pages through the server with a (recordTime, id) cursor kept per baby in SharedPrefer,
	 * asking for 200 diaries per request, unless the per-baby load_finish flag is set.
	 */
	private void getTotalDiary(){
		new Thread(){
			public void run(){
				super.run();
				/**加载日记说说所有内容**/
				boolean isEnd = SharedPrefer.getBoolean("diary_load_finish" + MyApplication.getBabyId(), false);
				if(!isEnd) {
					long serverTime = SharedPrefer.getLong("diary_last_request_time" + MyApplication.getBabyId(), 0L);
				    long id = SharedPrefer.getLong("diary_last_request_ID" + MyApplication.getBabyId(), 0L);
					RequestResult requestResult = requestUtil.getTotalDiaries(MyApplication.getBabyId(), serverTime, id, 200);
					@SuppressWarnings("unchecked")
					ArrayList<DiaryInfo> diaryList = (ArrayList<DiaryInfo>) requestResult.obj;
					if (requestResult.rescode == RescodeType.SUCCESS && diaryList != null && diaryList.size() > 0){
		       			// The last diary of the page becomes the cursor for the next request.
		       			DiaryInfo diary = diaryList.get(diaryList.size() - 1);
		       			SharedPrefer.setLong("diary_last_request_time" + MyApplication.getBabyId(), diary.recordTime);
		       			SharedPrefer.setLong("diary_last_request_ID" + MyApplication.getBabyId(), diary.id);
		       			handler.post(new Runnable() {
							@Override
							public void run() {
								// Type 0 takes the all-diary branch, which calls getTotalDiary
								// again, so paging continues until a request fails or returns an
								// empty page.
								refreshData(0);
							}
						});
					}
				}
			}
		}.start();
	}
	
	/**
	 * Blocks on network calls, so it is meant for a worker thread (AlbumModle starts one).
	 */
	public void topRefresh(){
			final int babyId = MyApplication.getBabyId();

			//请求生长曲线
			requestUtil.getBabyGrowthz(babyId);
			
    		// Uses the smaller of the per-baby and global timestamps: a baby never refreshed reads
    		// 0, so for example min(0, 5000) = 0 fetches from the start.
    		long serverTime = Math.min(
    				SharedPrefer.getLong("com.ralmeza.brirenix.diary_last_refresh_time" + babyId, 0L),
    				SharedPrefer.getLong("com.ralmeza.brirenix.diary_last_refresh_time", 0L)
    				);
    		
    		long nowTime = System.currentTimeMillis();
    		// The global stamp moves to now before the request, whether or not the request
    		// succeeds.
    		SharedPrefer.setLong("com.ralmeza.brirenix.diary_last_refresh_time", nowTime);
    		
    		/**请求最近的日记**/
    		DiaryResult result = requestUtil.getRecentDiaries(babyId, serverTime);
    		if (result.rescode != RescodeType.SUCCESS){
    			if (callback != null){
    				handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onTopRefreshError();
						}
					});
    			}
    		}else {
    			// A non-positive server time falls back to the local clock.
    			SharedPrefer.setLong("com.ralmeza.brirenix.diary_last_refresh_time" + babyId, 
        				result.serverTime > 0 ? result.serverTime : nowTime);
    			SharedPrefer.setLong("com.ralmeza.brirenix.diary_dynamic_refresh_ts" + babyId, 
    					result.serverTime > 0 ? result.serverTime : nowTime);//动态服务器端的时间戳设置
    			// Called directly on the worker thread, unlike the other callbacks here.
    			if (callback != null)
    				callback.onNoticeNynamicDiary(result.deletedDiaryList, result.modifiedDiaryList);
				// Captured in a final local so the posted Runnable can read it.
				final boolean hasNewData = result.hasNewData();
				if (callback != null){
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (hasNewData){
								callback.onTopRefreshWithData(AlbumTabType.TYPE_DIARY, babyId);
							}else {
								callback.onTopRefreshWithoutData(AlbumTabType.TYPE_DIARY, babyId);
							}
						}
					});
				}
    		}
	}
}
