/*
 * Handles background requests sent by start intents: it reads the req_method extra and dispatches
 * it to one of four worker threads. The workers refresh one baby's info, upload a cover image,
 * page down a baby's album, diaries and choices, or remove stored media paths whose files are
 * gone. Each worker is kept in a field or in a per-baby map and checked through its volatile
 * isAlive flag, so a repeat request does not launch a duplicate while one is running. Workers post
 * broadcasts back to the main thread through the shared Handler.
 */
package com.solderio.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.solderio.upload.UploadCoverThread;
import com.brirenix.MyApplication;
import com.brirenix.bean.ChoiceResult;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.Photo;
import com.brirenix.bean.RequestResult;
import com.brirenix.common.RescodeType;
import com.brirenix.db.DetectTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.mess.UpdateBabyInfoThread;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class RequestService extends Service {

	public static final String ACTION_UploadCover = "action_upload_cover";
	public static final String ACTION_GET_ALL_ALBUM = "action_get_all_baby_album";
	public static final String ACTION_CHECK_BABY_MEDIA_EXIST = "com.ralmeza.brirenix.check_baby_media_exist";
	public static final String ACTION_RefreshBabyInfo = "action_refresh_baby_info";
	/**
	 * Intent extra key whose string value picks the branch in onStartCommand; the ACTION_
	 * constants are values of this extra, not intent actions.
	 */
	public static final String ReqMethod = "req_method";
	public static final String Upload_Cover_Path = "upload_cover_path";
	/**
	 * Int extra read only for ACTION_RefreshBabyInfo; its default of 0 makes the request be
	 * ignored.
	 */
	public static final String BabyId = "baby_id";

	private RequestUtil requestUtil = new RequestUtil();
	/**
	 * Created when the service is constructed on the main thread, so runnables posted here from
	 * workers run on the main thread.
	 */
	private Handler handler = new Handler();

	private UploadCoverThread uploadCoverThread;
	private GetAllAlbumThread getAllAlbumThread;
	private CheckBabyMediaExistThread checkBabyMediaExistThread;

	/**
	 * One refresh thread per baby id, so refreshes for different babies can overlap while a repeat
	 * for the same baby is dropped. Entries are replaced, never removed.
	 */
	private HashMap<Integer, UpdateBabyInfoThread> updateBabyInfoThreadMap = new HashMap<Integer, UpdateBabyInfoThread>();

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound and is driven only through startService.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any exception, including the one from a null intent on a restart, is swallowed, and the
		// default start result is still returned.
		try {
			String method = intent.getStringExtra(ReqMethod);
			if(StringUtil.isEmpty(method)){
				return super.onStartCommand(intent, flags, startId);
			}
			if (method.equals(ACTION_RefreshBabyInfo)) {// 刷新宝宝信息
				int babyId = intent.getIntExtra(BabyId, 0);
				if (babyId != 0) {
					UpdateBabyInfoThread updateThread = updateBabyInfoThreadMap
							.get(babyId);
					// A finished or missing thread for this id is replaced by a new one; a live
					// one means the request is dropped.
					if (updateThread == null || !updateThread.isAlive) {
						UpdateBabyInfoThread newUpdateThread = new UpdateBabyInfoThread(
								this, handler, babyId);
						updateBabyInfoThreadMap.put(babyId, newUpdateThread);
						newUpdateThread.start();
					}
				}
			} else if (method.equals(ACTION_UploadCover)) {// 上传宝宝封面
				String coverPath = intent.getStringExtra(Upload_Cover_Path);
				if (StringUtil.isEmpty(coverPath)) {
					Toast.makeText(this, "封面保存失败", Toast.LENGTH_SHORT).show();
					return super.onStartCommand(intent, flags, startId);
				}
				// A newer cover request supersedes a running upload: the old thread is interrupted
				// and the field then points at a thread for the new path.
				if (uploadCoverThread != null && uploadCoverThread.isAlive) {
					try {
						uploadCoverThread.interrupt();
					} catch (Exception e) {
					}
				}
				uploadCoverThread = new UploadCoverThread(coverPath, handler,
						this);
				uploadCoverThread.start();
			} else if (StringUtil.equal(method, ACTION_GET_ALL_ALBUM)) {
				// Uses the app's current baby id, not an extra. A live thread for the same baby is
				// left alone; a live one for another baby is interrupted and replaced; with none
				// alive a new one starts.
				int babyId = MyApplication.getBabyId();
				if (getAllAlbumThread != null && getAllAlbumThread.isAlive) {
					if (getAllAlbumThread.getBabyId() != babyId) {
						try {
							getAllAlbumThread.interrupt();
						} catch (Exception e) {
						}
						getAllAlbumThread = new GetAllAlbumThread(babyId);
						getAllAlbumThread.start();
					}
				} else {
					getAllAlbumThread = new GetAllAlbumThread(babyId);
					getAllAlbumThread.start();
				}
			} else if (StringUtil.equal(method, ACTION_CHECK_BABY_MEDIA_EXIST)) {
				// Only one media-existence scan is started while a previous one is alive.
				if (checkBabyMediaExistThread == null
						|| !checkBabyMediaExistThread.isAlive) {
					checkBabyMediaExistThread = new CheckBabyMediaExistThread();
					checkBabyMediaExistThread.start();
				}
			}
		} catch (Exception e) {
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Collects every stored baby media path whose file no longer exists on disk and removes them
	 * from DetectTable in one call.
	 */
	class CheckBabyMediaExistThread extends Thread {
		/**
		 * Starts true so a thread that has been created but has not yet run already counts as
		 * busy.
		 */
		public volatile boolean isAlive = true;

		@Override
		public void run() {
			super.run();
			isAlive = true;
			ArrayList<String> babyPathList = DetectTable.getAllBabyPath();
			if (babyPathList != null && babyPathList.size() > 0) {
				ArrayList<String> removeList = new ArrayList<String>();
				for (int i = 0; i < babyPathList.size(); i++) {
					String path = babyPathList.get(i);
					File f = new File(path);
					if (!f.exists()) {
						removeList.add(path);
					}
				}
				if (removeList.size() > 0) {
					DetectTable.removeUnExistPath(removeList);
				}
				// Cleared on both branches so the next check request can start a new scan.
				isAlive = false;
			} else {
				isAlive = false;
			}
		}
	}

	/**
	 * Loads one baby's data in order: growth, album pages, diary pages, choices. Each kind resumes
	 * from a cursor in SharedPrefer keyed by the baby id and is marked finished so later runs skip
	 * it.
	 */
	class GetAllAlbumThread extends Thread {
		public volatile boolean isAlive = false;

		private int babyId;

		public GetAllAlbumThread(int babyId) {
			this.babyId = babyId;
			// Set in the constructor so onStartCommand sees the thread as busy before run()
			// begins.
			this.isAlive = true;
		}

		public int getBabyId() {
			return babyId;
		}

		@Override
		public void interrupt() {
			super.interrupt();
			this.isAlive = false;
		}

		@Override
		public void run() {
			super.run();
			this.isAlive = true;
			// 更新宝宝成长
			requestUtil.getBabyGrowthz(babyId);
			// 获取所有的宝宝照片
			boolean isFinish = SharedPrefer.getBoolean(
					"album_load_finish" + babyId, false);
			if (!isFinish) {
				// Cursor is the (record time, id) of the last photo saved; both default to 0 when
				// never stored.
				long lastId = SharedPrefer.getLong(
						"album_last_request_ID" + babyId, 0);
				long lastRequestTime = SharedPrefer.getLong(
						"album_last_request_time" + babyId, 0);
				RequestResult requestResult = requestUtil.getPageAblums(
						babyId, lastRequestTime, lastId, 200);
				ArrayList<Photo> photoList = (ArrayList<Photo>) requestResult.obj;
				// A failed page request ends the loop without setting the finish flag, so the next
				// run resumes from the saved cursor.
				while (requestResult.rescode == RescodeType.SUCCESS) {
					// One broadcast per successful page, posted to the main thread, carrying the
					// baby id.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(
									"com.ralmeza.brirenix.album.album_progress_action");
							intent.putExtra(
									"com.ralmeza.brirenix.album.album_progress_baby_id", babyId);
							sendBroadcast(intent);
						}
					});
					// These refresh-time keys use the app's current baby id, not this thread's
					// babyId.
					if (requestResult.serverTime > 0) {
						SharedPrefer
								.setLong(
										"com.ralmeza.brirenix.main_album_last_top_refresh_timillis"
												+ MyApplication.getBabyId(),
										requestResult.serverTime);
						SharedPrefer
								.setLong(
										"com.ralmeza.brirenix.main_dynamic_last_top_refresh_timillis"
												+ MyApplication.getBabyId(),
										requestResult.serverTime);
					}
					// The last photo of the page becomes the next cursor. For example, a page
					// ending with id 57 at recordTime 1000 saves (1000, 57) and asks for the next
					// 200 after it. Saving before the request lets an interrupted run resume.
					if (photoList != null && photoList.size() > 0) {
						Photo photo = photoList.get(photoList.size() - 1);
						SharedPrefer.setLong(
								"album_last_request_time" + babyId,
								photo.recordTime);
						SharedPrefer.setLong(
								"album_last_request_ID" + babyId,
								photo.id);
						lastRequestTime = photo.recordTime;
						requestResult = requestUtil.getPageAblums(babyId,
								lastRequestTime, photo.id, 200);
						photoList = (ArrayList<Photo>) requestResult.obj;
					} else {
						// A null or empty page marks the album as fully loaded.
						SharedPrefer.setBoolean("album_load_finish"
								+ babyId, true);
						break;
					}
				}
				// Final broadcast, sent whether the loop ended on an empty page or a failed
				// request.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(
								"com.ralmeza.brirenix.album.album_progress_action");
						intent.putExtra("com.ralmeza.brirenix.album.album_progress_baby_id",
								babyId);
						sendBroadcast(intent);
					}
				});
				loadAllDiaries();
				loadAllChoices();
				isAlive = false;
			} else {
				loadAllDiaries();
				loadAllChoices();
				isAlive = false;
			}
		}

		/**
		 * Pages diaries like the album, but also stops when the cursor time does not strictly
		 * decrease.
		 */
		private void loadAllDiaries() {
			boolean isFinish = SharedPrefer.getBoolean(
					"diary_load_finish" + babyId, false);
			if (!isFinish) {
				long lastId = SharedPrefer.getLong(
						"diary_last_request_ID" + babyId, 0);
				long lastRequestTime = SharedPrefer.getLong(
						"diary_last_request_time" + babyId, 0);
				RequestResult requestResult = requestUtil.getTotalDiaries(
						babyId, lastRequestTime, lastId, 200);
				ArrayList<DiaryInfo> diaryList = (ArrayList<DiaryInfo>) requestResult.obj;
				// Starts at Long.MAX_VALUE so the first page can never trip the no-progress check.
				long lastRecordTime = Long.MAX_VALUE;
				while (requestResult.rescode == RescodeType.SUCCESS) {
					if (diaryList != null && diaryList.size() > 0) {
						DiaryInfo diary = diaryList.get(diaryList.size() - 1);
						SharedPrefer.setLong(
								"diary_last_request_time" + babyId,
								diary.recordTime);
						SharedPrefer.setLong(
								"diary_last_request_ID" + babyId,
								diary.id);
						// No progress: for example, a previous page ending at 500 and this one
						// also at 500. Marking finished stops an endless loop over the same page.
						if(lastRecordTime <= diary.recordTime){
							SharedPrefer.setBoolean("diary_load_finish"
									+ babyId, true);
							break;
						}
						lastRecordTime = diary.recordTime;
						// A negative record time also ends loading and marks it finished.
						if (diary.recordTime < 0) {
							SharedPrefer.setBoolean("diary_load_finish"
									+ babyId, true);
							break;
						}
						requestResult = requestUtil.getTotalDiaries(babyId,
								lastRecordTime, diary.id, 200);
						diaryList = (ArrayList<DiaryInfo>) requestResult.obj;
					} else {
						SharedPrefer.setBoolean("diary_load_finish"
								+ babyId, true);
						break;
					}
				}
			}
		}

		/**
		 * Choices come in one call; the flag is set only on success, so a failure is retried on
		 * the next run.
		 */
		private void loadAllChoices() {
			boolean isFinish = SharedPrefer.getBoolean(
					"choice_load_finish" + babyId, false);
			if (!isFinish) {
				ChoiceResult reqRes = requestUtil.getTotalChoices(babyId);
				if (reqRes.resCode == RescodeType.SUCCESS) {
					SharedPrefer.setBoolean("choice_load_finish"
							+ babyId, true);
				}
			}
		}
	}
}
