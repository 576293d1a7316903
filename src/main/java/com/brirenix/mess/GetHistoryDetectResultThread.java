/*
 * Rebuilds the in-memory detected-photo list from stored detection results on a background thread,
 * then posts a broadcast through the given Handler to signal completion. Each stored photo is
 * marked chosen and TYPE_BABY; paths in the current baby's ignore list are skipped, and photos
 * whose MD5 PhotoTable already holds are dropped. Remaining photos are appended to
 * DetectData.babyPhotoList directly, without the path check in DetectData.add, if their file
 * exists; missing files are removed from DetectTable.
 */
package com.brirenix.mess;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.brirenix.MyApplication;
import com.brirenix.common.FileMD5;
import com.brirenix.db.DetectTable;
import com.brirenix.db.PhotoTable;
import com.brirenix.util.StringUtil;
import com.altezo.bean.PhotoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * 获取历史的检测结果
 * */
public class GetHistoryDetectResultThread extends Thread {

	/**
	 * Set while run is working and cleared on each exit path of run and by interrupt.
	 */
	public volatile boolean isAlive = false;
	private Context context;
	private Handler handler;

	public GetHistoryDetectResultThread(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void interrupt() {
		isAlive = false;
		super.interrupt();
	}

	public void run() {
		super.run();
		isAlive = true;
		List<PhotoInfo> currentBabyPhotoList = DetectTable.getAllBaby();
		// The broadcast is still sent when there is nothing to load, so listeners learn the load
		// finished.
		if (currentBabyPhotoList == null || currentBabyPhotoList.size() == 0) {
			sendBroadcast();
			isAlive = false;
			return;
		}

		List<String> ignoreList = DetectTable.getIgnoreList(MyApplication
				.getBabyId());
		ArrayList<String> unExistPathList = new ArrayList<String>();
		if (ignoreList != null && ignoreList.size() >= 0) {
			for (int i = 0; i < currentBabyPhotoList.size(); i++) {
				PhotoInfo photo = currentBabyPhotoList.get(i);
				photo.baby_type = PhotoInfo.TYPE_BABY;
				photo.choose = true;
				if (!ignoreList.contains(photo.path_absolute)) {
					// 如果路径没有忽略，就判断MD5是否有被宝照，没有就添加
					String md5 = photo.md5;
					// MD5 comes from the photo, then the table entry for its path, then hashing
					// the file itself; if all are empty the PhotoTable check is skipped and the
					// photo is kept when its file exists.
					if (StringUtil.isEmpty(md5))
						md5 = DetectTable.getMd5ByPath(photo.path_absolute);
					if (StringUtil.isEmpty(md5))
						md5 = FileMD5.getFileMD5String(photo.path_absolute);
					boolean in = false;
					if (!StringUtil.isEmpty(md5))
						in = PhotoTable.ContainMd5IgnoreBaby(md5);
					if (!in) {
						File file = new File(photo.path_absolute);
						if (file.exists()) {
							DetectData.babyPhotoList.add(photo);
						} else {
							// 文件不存在
							unExistPathList.add(photo.path_absolute);
						}
					}
				}
			}
		} else {
			// Without an ignore list every stored photo goes through the same MD5 and existence
			// checks.
			for (int i = 0; i < currentBabyPhotoList.size(); i++) {
				PhotoInfo photo = currentBabyPhotoList.get(i);
				photo.baby_type = PhotoInfo.TYPE_BABY;
				photo.choose = true;
				// 如果路径没有忽略，就判断MD5是否有被宝照，没有就添加
				String md5 = photo.md5;
				if (StringUtil.isEmpty(md5))
					md5 = DetectTable.getMd5ByPath(photo.path_absolute);
				if (StringUtil.isEmpty(md5))
					md5 = FileMD5.getFileMD5String(photo.path_absolute);
				boolean in = false;
				if (!StringUtil.isEmpty(md5))
					in = PhotoTable.ContainMd5IgnoreBaby(md5);
				if (!in) {
					File file = new File(photo.path_absolute);
					if (file.exists()) {
						DetectData.babyPhotoList.add(photo);
					} else {
						// 文件不存在
						unExistPathList.add(photo.path_absolute);
					}
				}
			}
		}
		DetectTable.removeUnExistPath(unExistPathList);
		sendBroadcast();
		isAlive = false;
	}

	public void sendBroadcast() {
		handler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent(
						"com.ralmeza.brirenix.detect.get_history_detect_photo");
				context.sendBroadcast(intent);
			}
		});
	}

}
