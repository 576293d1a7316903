/*
 * Uploads a finished diary image with the Qiniu UploadManager and records the diary locally. The
 * caller calls setData, then startUpload, which requests an upload token. The token reply on the
 * main thread either retries the request or starts the upload. Once the upload completes, a
 * DiaryInfo is inserted into DiaryTable, with the image on success or text-only on failure, and a
 * DiaryImageUploadEvent reports the outcome.
 */
package com.brirenix.diary.manager;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateUtils;

import com.brirenix.MyApplication;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.common.RescodeType;
import com.brirenix.db.DiaryTable;
import com.brirenix.diary.DiaryModle;
import com.brirenix.diary.event.DiaryImageUploadEvent;
import com.brirenix.net.okhttp.eventbus.DiaryUploadTokenEvent;
import com.brirenix.util.DateUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 日记上传管理
 */
public class DiaryUploadManager {
	private String imgPath;
	private DiaryModle modle;
	private long photoId;
	private long recordTime;
	private String diaryContent;
	/**
	 * Token retries used for the current data; setData resets it to 0.
	 */
	private int times = 0;
	private Handler handler;
	private long diaryId;

	public DiaryUploadManager() {
		EventBus.getDefault().register(this);
	}

	public void destroy() {
		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(DiaryUploadTokenEvent event) {
		// A missing token or a non-success rescode counts as a failure. With times at 0 and then 1
		// the request is repeated, so at most three token requests are made before a failed event
		// is posted.
		if (event.uploadToken != null && event.uploadToken.rescode == RescodeType.SUCCESS) {
			uploadImage(event.uploadToken.uploadToken);
		} else {
			// 最多重试两次
			if (times < 2) {
				times++;
				startUpload();
			} else {
				DiaryImageUploadEvent diue = new DiaryImageUploadEvent();
				diue.success = false;
				EventBus.getDefault().post(diue);
			}
		}
	}

	/**
	 * 设置数据
	 * @param diaryId 
	 * 
	 * @param imgPath
	 *            图片路径
	 * @param modle
	 *            日记模板
	 * @param photoId
	 *            照片id
	 * @param recordTime
	 *            记录时间
	 * @param diaryContent
	 *            日记内容
	 * @param handler
	 * 			回调handler
	 */
	public void setData(long diaryId, String imgPath, DiaryModle modle,
			long photoId, long recordTime, String diaryContent, Handler handler) {
		this.diaryId = diaryId;
		this.imgPath = imgPath;
		this.modle = modle;
		this.photoId = photoId;
		// A record time on today's date becomes the current time; other days keep the given value.
		if (DateUtils.isToday(recordTime)) {
			this.recordTime = System.currentTimeMillis();
		} else {
			this.recordTime = recordTime;
		}
		this.diaryContent = diaryContent;
		this.handler = handler;
		this.times = 0;
	}

	/**
	 * 开始上传数据
	 */
	public void startUpload() {
		// 执行上传
		DiaryUploadTokenEvent.request(diaryId);
	}

	private void uploadImage(String uploadToken) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The x: prefixed entries are custom upload variables; photoId is sent only when positive.
		params.put("x:babyId", MyApplication.getBabyId() + "");
		params.put("x:diaryId", diaryId + "");
		params.put("x:tplId", modle.id);
		if (photoId > 0) {
			params.put("x:photoId", photoId + "");
		}
		UploadManager uploadManager = new UploadManager();
		uploadManager.put(imgPath, null, uploadToken, new UpCompletionHandler() {
			@Override
			public void complete(String key, ResponseInfo info,
					JSONObject response) {
				try {
					// A null response or a missing rescode or fileUrl throws and drops into the
					// failure path below.
					int rescode = response.getInt("rescode");
					if (rescode == RescodeType.SUCCESS) {
						String fileUrl = response.getString("fileUrl");
						DiaryInfo diaryInfo = new DiaryInfo(diaryId,
								MyApplication.getBabyId(),
								MyApplication.getLoginUserId(), "", recordTime,
								DateUtil.getDateByTime(recordTime), -1, "", "",
								System.currentTimeMillis(), 0, diaryContent, DiaryInfo.TYPE_CUSTOMIZED,
								imgPath, imgPath, modle.width, modle.height, photoId);

						String diaryPhotoPath = imgPath;
						// 重命名
						File file = new File(imgPath);
						final String newPath = diaryInfo.getPath();
						File newFile = new File(newPath);
						// The image moves to the DiaryInfo's own path; if the rename fails,
						// diaryPath stays imgPath and thumbUrl is not reassigned.
						if (file.renameTo(newFile)) {
							diaryPhotoPath = diaryInfo.getPath();
							diaryInfo.thumbUrl = diaryPhotoPath;
						}
						// 扫描
						handler.post(new Runnable() {
							@Override
							public void run() {
								MyApplication.getInstance().sendBroadcast(
										new Intent(
												Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
												Uri.parse("file://" + newPath)));
							}
						});

						ArrayList<DiaryInfo> diaryList = new ArrayList<DiaryInfo>();
						diaryList.add(diaryInfo);
						DiaryTable.insert(diaryList);
						
						DiaryImageUploadEvent diue = new DiaryImageUploadEvent();
						diue.success = true;
						diue.diaryPath = diaryPhotoPath;
						diue.imageUrl = fileUrl;
						diue.recordTime = recordTime;
						diue.modle_id = modle.id;
						EventBus.getDefault().post(diue);
						// Returning here keeps the success path from also writing the failure
						// record below.
						return;
					}
				} catch (Exception e) {

				}
				// Reached on any non-success rescode or exception: a TYPE_TEXT diary with no image
				// and photoId 0 is stored, then a failed event is posted.
				DiaryInfo diaryInfo = new DiaryInfo(diaryId,
						MyApplication.getBabyId(),
						MyApplication.getLoginUserId(), "", recordTime,
						DateUtil.getDateByTime(recordTime), -1, "", "",
						System.currentTimeMillis(), 0, diaryContent, DiaryInfo.TYPE_TEXT,
						"", "", modle.width, modle.height, 0);
				
				ArrayList<DiaryInfo> diaryList = new ArrayList<DiaryInfo>();
				diaryList.add(diaryInfo);
				DiaryTable.insert(diaryList);
				
				DiaryImageUploadEvent diue = new DiaryImageUploadEvent();
				diue.success = false;
				EventBus.getDefault().post(diue);
			}
		}, new UploadOptions(params, null, false, null, null));
	}
}
