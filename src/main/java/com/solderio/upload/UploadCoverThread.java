/*
 * Uploads a local album cover image on a background thread. run fetches an upload token, then
 * uploadCover sends the file and a set of metadata params to the upload manager. On success, the
 * completion callback saves the new local cover path in preferences and the baby table, copies the
 * file there and broadcasts change intents. Toasts and broadcasts are posted through the supplied
 * Handler rather than run directly on the worker or callback thread.
 */
package com.solderio.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.brirenix.MyApplication;
import com.brirenix.bean.Baby;
import com.brirenix.bean.UploadToken;
import com.brirenix.common.RescodeType;
import com.brirenix.db.BabyTable;
import com.brirenix.db.DetectTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class UploadCoverThread extends Thread{
	private String uploadCoverPath;
	private RequestUtil requestUtil;
	private Handler handler;
	private Context context;
	/**
	 * Set true when run starts and false when run ends or interrupt is called. uploadCover returns
	 * once the upload is handed to the manager, so this can be false before the completion
	 * callback runs.
	 */
	public volatile boolean isAlive = false;
	public UploadCoverThread (String uploadCoverPath, Handler handler,Context context) {
		this.uploadCoverPath = uploadCoverPath;
		this.handler = handler;
		this.context = context;
		requestUtil = new RequestUtil();
	}
	/**
	 * Clears isAlive as well as setting the thread's interrupt flag; run itself never checks that
	 * flag.
	 */
	public void interrupt() {
		super.interrupt();
		isAlive = false;
	};
	@Override
	public void run() {
		super.run();
		isAlive = true;
		UploadToken ut = requestUtil.getUploadTokenForBasic();
		// Only a non-null token whose rescode is SUCCESS continues; anything else shows the
		// cover-upload-failed toast.
		if (ut != null && ut.rescode == RescodeType.SUCCESS) {
			uploadCover(ut.uploadToken);
			isAlive = false;
		} else {
			toastString("封面上传失败");
			isAlive = false;
		}
		
	}

	private void uploadCover(String uploadToken) {  
		// A null or empty path, or a path whose file does not exist, returns without any message.
		if (StringUtil.isEmpty(uploadCoverPath)) {
			return ;
		}
		//调用方法上传封面
		File file = new File(uploadCoverPath);
		if (file.exists()) {
			long recordTime = FileUtil.getLastModified(file);
			// The MD5 stored for this path is sent as both fileMd5 and sourceMd5. recordTime is
			// the file's last-modified value as a decimal string, and location and coordinate are
			// sent empty.
			String sourceMd5 = DetectTable.getMd5ByPath(uploadCoverPath);
			String fileMd5 = sourceMd5;
			String coordinate = "";
			String rTime = recordTime + "";
			String type = "101";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("x:type", type);
			params.put("x:babyId", MyApplication.getBabyId()+"");
			params.put("x:userId", MyApplication.getLoginUserId() + "");
			params.put("x:fileMd5", fileMd5);
			params.put("x:sourceMd5", sourceMd5);
			params.put("x:recordTime", rTime);
			params.put("x:location", "");
			params.put("x:coordinate", coordinate);
			
			//调用api
			UploadManager uploadManager= new UploadManager();
			uploadManager.put(uploadCoverPath, null, uploadToken, new UpCompletionHandler() {
				@Override
				public void complete(String key, ResponseInfo info, JSONObject resp) {
					try {
						// A rescode of 0 counts as success. Any other code, or an exception such
						// as a missing field, falls through to the upload-failed toast.
						int code = resp.getInt("rescode");
						if (code == 0) {
							toastString("上传成功");
							String fileUrl = resp.getString("fileUrl");
							
							//保存到sd卡
							String localCoverPath = MyApplication.getPhotoPath()
									+ File.separator + Baby.getCoverName(fileUrl);
							// The path is saved to preferences and the database before the copy is
							// made.
							SharedPrefer.setString("albumCover", localCoverPath);
							//保存到数据库
							BabyTable.updateAlbumCover(MyApplication.getBabyId(),
									localCoverPath);
							FileUtil.copyFile(new File(uploadCoverPath), new File(localCoverPath));
							
							// The broadcasts are posted after the copy call, so they run on the
							// handler's thread once the local file has been written.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									//发送广播
									Intent intent = new Intent("com.ralmeza.brirenix.baby_action");
									context.sendBroadcast(intent);
									Intent intent1 = new Intent("com.ralmeza.brirenix.babies.action_baby_info_change");
									context.sendBroadcast(intent1);
								}
							});
							
							// Returning here skips the failure toast below.
							return;
						}
					} catch (Exception e) {
					}
					toastString("上传失败");
				}
			}, new UploadOptions(params, null, false, null, null));
		}
	}

	/**
	 * Posts the Toast to handler so the calling thread never shows it directly.
	 */
	private void toastString(final String string) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
