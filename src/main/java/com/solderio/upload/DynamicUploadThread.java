/*
 * Drains the shared UploadingDynamic.uploadingDynamicList in the background. run() picks the next
 * dynamic the network settings allow and hands one unfinished photo or video at a time to an
 * UploadThread. Once every item of that dynamic is resolved, it creates the timeline entry from
 * the returned photo ids. Photos may be compressed and videos transcoded before they are put to
 * Qiniu with a token from RequestUtil, and a finished video then gets its cover uploaded by an
 * UploadCoverThread. The loop, the workers, their async callbacks and setWifi/stopUpload all share
 * the isUpload and wait flags, uploadingPhoto and videoTranscoder.
 */
package com.solderio.upload;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;

import com.brirenix.MyApplication;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.CheckResult;
import com.brirenix.bean.RequestResult;
import com.brirenix.bean.UploadToken;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.BitmapUtil;
import com.brirenix.common.FileMD5;
import com.brirenix.common.GlobalSettings;
import com.brirenix.common.RescodeType;
import com.brirenix.db.DetectTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.lbs.GeoUtil;
import com.brirenix.log.HeHeDebug;
import com.brirenix.log.LogUtil;
import com.brirenix.media.cool.module.CoolFactory;
import com.brirenix.media2.ProcessCallback;
import com.brirenix.media2.effect.SimpleVideoEffect;
import com.brirenix.media2.transcode.VideoTranscoder;
import com.brirenix.net.NetworkUtil;
import com.brirenix.net.RequestUtil;
import com.brirenix.notification.CommonNotifyUtil;
import com.brirenix.util.ImageUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.util.VideoUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Both ends of run() come from state, not from interruption: it exits when the list has nothing
 * left or stopUpload() clears isContinue. Resuming needs a new instance, since a Java Thread
 * cannot be started twice.
 */
@SuppressWarnings("deprecation")
public class DynamicUploadThread extends Thread{

	private Context context;
	/**
	 * Every broadcast and notification is posted through this handler, so they are sent on its
	 * thread rather than on the upload or SDK callback threads.
	 */
	private Handler handler;
	private RequestUtil requestUtil;
	/**
	 * The dynamic last picked by run(); UploadThread reads its isSelfShot when it uploads a video.
	 */
	private UploadingDynamic uploadingDynamic;
	/**
	 * The item currently in flight; stopUpload(String) matches against its path, and
	 * uploadVideoCover captures it when it starts.
	 */
	private UploadingPhoto uploadingPhoto;
	private UploadThread uploadThread;
	private UploadCoverThread uploadCoverThread;
	/**
	 * Set by the video path while transcoding. run() picks no new work while it is alive, and the
	 * stop methods call stop() on it.
	 */
	private VideoTranscoder videoTranscoder;
	private boolean isUpload = false;
	/**
	 * Cleared only by stopUpload(); once false, run() leaves its loop and skips the completion
	 * notifications.
	 */
	private boolean isContinue = true;
	public  volatile boolean isAlive = false;
	/**
	 * Set by retryable failures (token, network, timeline request) and by the loop itself; run()
	 * turns it into one 10-second pause and then clears it.
	 */
	public  boolean wait = false;
	/**
	 * Used for every request and as a guard: the list is saved only while this id still equals
	 * MyApplication.getBabyId().
	 */
	private int currentBabyId = 0;
	/**
	 * Video covers wider than this many pixels are scaled down to it, keeping their aspect ratio.
	 */
	public static final int COVER_WIDTH = 640;
	/**
	 * Threshold in bytes per second as computed by needCompress; a local video above it is
	 * transcoded before upload.
	 */
	public static final int UPLOAD_BIT_RATE = 204800;
	
	public DynamicUploadThread(Handler handler, Context context, int currentBabyId){
		this.handler = handler;
		this.context = context;
		this.currentBabyId = currentBabyId;
		isContinue = true;
		// Alive from creation, so a check made before run() starts sees it and starts no second thread.
		isAlive = true;
		requestUtil = new RequestUtil();
	}
	
	@Override
	public void interrupt() {
		super.interrupt();
		isAlive = false;
	}
	
	@Override
	public void run() {
		super.run();
		isAlive = true;
		while (true) {
			// The loop ends once the thread is stopped or no dynamic is left to upload.
			if (isFinish()) {
				break;
			}
			
			// Connect types below 2 force the 10-second pause; type 2 is also the only value on
			// which getNextUploadingDynamic ignores the wifi-only settings.
			if (NetworkUtil.getConnectType()<2) {
				wait = true;
			}
			// The pause happens at most once per pass, and clearing wait afterwards means several
			// failures raised during one pass cost a single pause.
			if(wait){
				try {
					sleep(10000);
				} catch (Exception e) {
					
				}
				wait = false;
			}
			
			boolean isFinishCompress = true;
			// A transcoder that throws from isAlive() counts as finished, so the loop can go on
			// picking work.
			try {
			    isFinishCompress = videoTranscoder == null || !videoTranscoder.isAlive();
			}
			catch (Exception e) {
			    isFinishCompress = true;
			}
			// isUpload allows one item in flight. It is set before the worker starts and cleared
			// on the exit paths of the upload methods. A thread stopped during its sleep starts none.
			if (isContinue && !isUpload && isFinishCompress) {
				uploadingDynamic = getNextUploadingDynamic();
				// No dynamic is eligible. If unfinished ones remain, for example ones held back by
				// a wifi-only setting, the loop broadcasts and pauses on the next pass. Otherwise
				// the work is done.
				if (uploadingDynamic == null) {
					if(UploadingDynamic.hasUnUploadedDynamic()){
						sendUploadChangeBroadcast();
						wait = true;
						continue;
					}
					
					else{
						break;
					}
				}
				
				// When no item of the dynamic is still pending, the album is created right here on
				// this thread, without a worker. A dynamic whose create request failed with
				// ERROR_REQ stays unfinished and comes back on a later pass.
				if (isAllUploaded(uploadingDynamic)) {
					createAlbum(uploadingDynamic);
					// The preference flag is set after each creation attempt, whatever its
					// outcome.
					SharedPrefer.setBoolean("com.ralmeza.brirenix.guide.new_create_album", true);
				}
				
				else{
					// Items left without isError after a retryable failure are picked again here,
					// after reset().
					uploadingPhoto = getUploadingPhoto(uploadingDynamic);
					if (uploadingPhoto != null) {
						uploadingPhoto.reset();
						isUpload = true;
						uploadThread = new UploadThread(uploadingPhoto);
						uploadThread.start();
					}
				}
				
				// The list is persisted after every pass that picked a dynamic, but saving is
				// skipped once the app has switched to another baby id.
				if (isContinue && UploadingDynamic.uploadingDynamicList!=null
						&& UploadingDynamic.uploadingDynamicList.size()>0 
						&& currentBabyId == MyApplication.getBabyId()) {
					UploadingDynamic.saveUploadingDynamicToFile(currentBabyId);
				}
			}
			
			// The 100 ms pause keeps the loop from spinning while a worker holds isUpload.
			try {
				sleep(100);
			} catch (InterruptedException e) {
				
			}
		}
		
		// A stopped thread ends silently. Otherwise the notice says either that all is done, or,
		// off connect type 2 with only non-self-shot items left, that uploading resumes on Wi-Fi.
		if(isContinue){
			if(!UploadingDynamic.hasUnUploadedDynamic()){
				showUploadNotify("动态上传", "上传完成");
			}
			
			else{
				if(NetworkUtil.getConnectType()!=2 && !UploadingDynamic.hasUnUploadedSelfShotDynamic()){
					showUploadNotify("动态上传", "非wifi状态，wifi下自动开始上传");
				}
				
			}
		}
		
		isAlive = false;
	}
	
	private void showUploadNotify(final String title, final String msg){
		// Every upload message reuses CommonNotifyUtil.UploadId and is shown from the handler's
		// thread.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				CommonNotifyUtil.showNotifycation(context, title, msg, null, CommonNotifyUtil.UploadId, false);
			}
		});
	}
	
	private boolean isFinish() {
		return !isContinue || !UploadingDynamic.hasUnUploadedDynamic();
	}
	
	//获取下一个要上传的动态
	private UploadingDynamic getNextUploadingDynamic(){
		UploadingDynamic _uploadingDynamic = null;
		for (int i=0; i<UploadingDynamic.uploadingDynamicList.size(); i++) {
			_uploadingDynamic = UploadingDynamic.uploadingDynamicList.get(i);
			if (!_uploadingDynamic.dynamicSuccess && !_uploadingDynamic.isError 
					&& (NetworkUtil.getConnectType()==2 
					|| (_uploadingDynamic.isSelfShot && !GlobalSettings.selfShotUploadWifiOnly)
					|| (!_uploadingDynamic.isSelfShot && !GlobalSettings.localUploadWifiOnly))) {
				return _uploadingDynamic;
			}
		}
		_uploadingDynamic = null;
		return _uploadingDynamic; 
	}
	
	/**
	 * An item counts as resolved once it succeeded, failed or already holds a positive photoId. An
	 * empty photo list counts as all resolved, which createAlbum then marks as an error.
	 */
	private boolean isAllUploaded(UploadingDynamic _uploadingDynamic){
		ArrayList<UploadingPhoto> uploadingPhotoList = _uploadingDynamic.uploadingPhotoList;
		for(int i=0; i<uploadingPhotoList.size(); i++){
			UploadingPhoto _uploadingPhoto = uploadingPhotoList.get(i);
			if (!_uploadingPhoto.uploadSuccess && !_uploadingPhoto.isError && _uploadingPhoto.photoId<=0) {
				return false;
			}
		}
		
		return true;
	}
	
	//从动态_uploadingDynamic里查找要上传的照片
	private UploadingPhoto getUploadingPhoto(UploadingDynamic _uploadingDynamic){
		ArrayList<UploadingPhoto> uploadingPhotoList = _uploadingDynamic.uploadingPhotoList;
		UploadingPhoto _uploadingPhoto = null;
		for(int i=0; i<uploadingPhotoList.size(); i++){
			_uploadingPhoto = uploadingPhotoList.get(i);
			if (!_uploadingPhoto.uploadSuccess && !_uploadingPhoto.isError && _uploadingPhoto.photoId<=0) {
				return _uploadingPhoto;
			}
		}
		_uploadingPhoto = null;
		return _uploadingPhoto;
	}
	
	//创建动态
	private void createAlbum(UploadingDynamic _uploadingDynamic){
		// Only items with a positive photoId and no error contribute; succeeded items get that id
		// from the server's fileId or from a checkPhotos match.
		ArrayList<UploadingPhoto> uploadingPhotoList = _uploadingDynamic.uploadingPhotoList;
		ArrayList<Long> successPhotoId = new ArrayList<Long>();
		for(int i=0; i<uploadingPhotoList.size(); i++){
			UploadingPhoto _uploadingPhoto = uploadingPhotoList.get(i);
			if (!_uploadingPhoto.isError && _uploadingPhoto.photoId>0) {
				successPhotoId.add(_uploadingPhoto.photoId);
			}
		}
		
		// With no usable photo the dynamic can never be created, so it is failed instead of
		// retried.
		if (successPhotoId.size() <= 0) {
			_uploadingDynamic.isError = true;
		}
		
		else {
			// The parameter is built already percent-encoded: ids 12 and 34 give
			// %7B%22photoIds%22%3A%5B12%2C34%5D%7D, with the %2C separator going before every id
			// after the first.
			StringBuilder sb = new StringBuilder("");
			for (int i=0; i<successPhotoId.size(); i++) {
				if(i == 0){
					sb.append("%7B%22photoIds%22%3A%5B" + successPhotoId.get(i));
				}
				else{
					sb.append("%2C" + successPhotoId.get(i));
				}
			}
			
			sb.append("%5D%7D");
			int rescode = requestUtil.createTimeline(currentBabyId, "", sb.toString());
			if (rescode == RescodeType.SUCCESS) {
				_uploadingDynamic.dynamicSuccess = true;
			}
			
			else {
				// ERROR_REQ leaves the dynamic eligible and only asks for a pause; any other
				// failure code fails the dynamic for good.
				if(rescode == RescodeType.ERROR_REQ){
					wait = true;
				}
				else{
					_uploadingDynamic.isError = true;
				}
				
			}
		}
	}
	
	/**
	 * The intent carries no extras, so the state it announces lives only in the shared
	 * UploadingPhoto fields (msg, percent, flags) set before each call.
	 */
	public void sendUploadChangeBroadcast(){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent("com.ralmeza.upload_media_change");
				context.sendBroadcast(intent);
			}
		});
	}
	
	/**
	 * Edit progress on a 0–100 scale. photoId, filePath and coverPath are attached only when
	 * photoId is positive, which only the final success call in uploadVideo passes.
	 */
	public void sendCoolVideoUploadChangeBroadcast(final long editTimeInMillis, final int percent,final String msg,final long photoId, final String filePath,final String coverPath){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent("com.ralmeza.cool_video_upload_media_change");
				intent.putExtra("editTime", editTimeInMillis);
				intent.putExtra("percent", percent);
				if(msg!=null)intent.putExtra("processMsg", msg);
				if(photoId>0){
					intent.putExtra("photoId", photoId);
					intent.putExtra("filePath", filePath);
					intent.putExtra("coverPath", coverPath);
				}
				context.sendBroadcast(intent);
			}
		});
	}
	
	//将图片压缩上传
	private void uploadPhoto(UploadingPhoto _uploadingPhoto, String babyId, String userId){
		if (!new File(_uploadingPhoto.path_absolute).exists()) {
			_uploadingPhoto.isError = true;
			_uploadingPhoto.msg = "图片不存在";
			sendUploadChangeBroadcast();
			isUpload = false;
			return;
		}
		
		//请求token
		UploadToken uploadToken = requestUtil.getUploadToken(1);
        // A token failure of ERROR_REQ or SYS_BUSY is retried once right away before giving up.
        if(uploadToken.rescode == RescodeType.ERROR_REQ || uploadToken.rescode == RescodeType.SYS_BUSY){
            uploadToken = requestUtil.getUploadToken(1);
        }
		if (uploadToken.rescode != RescodeType.SUCCESS) {
			// Transient failures leave isError unset and request a pause, so the photo is picked
			// again later; any other code fails it permanently.
			if(uploadToken.rescode == RescodeType.ERROR_REQ || uploadToken.rescode == RescodeType.SYS_BUSY){
				_uploadingPhoto.msg = "验证失败，稍后重试";
				sendUploadChangeBroadcast();
				isUpload = false;
				wait = true;
			}
			
			else{
				_uploadingPhoto.isError = true;
				_uploadingPhoto.msg = "请求出错("+uploadToken.rescode+")";
				sendUploadChangeBroadcast();
				isUpload = false;
			}
			
			return;
		}
		
		
		//检测照片
		String fileMd5 = null;
		// The source hash comes from the item first, then from the path-to-hash table. Only if
		// both are empty is it computed from the file and stored back in the table.
		String sourceMd5 = _uploadingPhoto.md5;
		if(StringUtil.isEmpty(sourceMd5)){
			sourceMd5 = DetectTable.getMd5ByPath(_uploadingPhoto.path_absolute);
		}
		
		if(StringUtil.isEmpty(sourceMd5)){
			sourceMd5 = FileMD5.getFileMD5String(_uploadingPhoto.path_absolute);
			if(StringUtil.isEmpty(sourceMd5)){
				_uploadingPhoto.isError = true;
				_uploadingPhoto.msg = "文件出错";
				sendUploadChangeBroadcast();
				isUpload = false;
				return;
			}
			
			DetectTable.insertMd5(_uploadingPhoto.path_absolute, sourceMd5);
		}
		
        // Only the first check result is used. Status_Normal fails the item as already in the
        // album. Otherwise a positive photoId lets the item succeed with that id without uploading
        // anything.
        RequestResult requestResult = requestUtil.checkPhotos(currentBabyId, sourceMd5);
        ArrayList<CheckResult> checkResultList = (ArrayList<CheckResult>)requestResult.obj;
        if(checkResultList!=null && checkResultList.size()>0){
            CheckResult checkResult = checkResultList.get(0);
            if(checkResult.status == CheckResult.Status_Normal){
                _uploadingPhoto.isError = true;
                _uploadingPhoto.msg = "该照片已加入过相集";
                sendUploadChangeBroadcast();
                isUpload = false;
                return;
            }
            
            else if(checkResult.photoId > 0){
                _uploadingPhoto.uploadSuccess = true;
                _uploadingPhoto.photoId = checkResult.photoId;
                _uploadingPhoto.msg = "上传成功";
                sendUploadChangeBroadcast();
                isUpload = false;
                return;
            }
        }
		
		
		//压缩
		String newPhoto = _uploadingPhoto.path_absolute;
		//自拍且不需要压缩的图片直接上传原图
		if(_uploadingPhoto.isSelfShot && !_uploadingPhoto.needCompress){
		    // No copy is made, so the uploaded file's hash is simply the source hash.
		    fileMd5 = sourceMd5;
		}
		else{
		    _uploadingPhoto.msg = "正在压缩图片";
		    sendUploadChangeBroadcast();
		    //压缩
		    newPhoto = Storages.photoPath + File.separator+ System.currentTimeMillis() +".jpg";
		    PhotoCompressUtil.compressAndSave(_uploadingPhoto.path_absolute, newPhoto);
		    fileMd5 = FileMD5.getFileMD5String(newPhoto);
		    
		    //改名
		    if (!StringUtil.isEmpty(fileMd5)) {
		        try {
		            String newFileName = Storages.photoPath + File.separator+ fileMd5 +".jpg";
		            File oldFile = new File(newPhoto);
		            File newFile = new File(newFileName);
		            oldFile.renameTo(newFile);
		            newPhoto = newFileName;
		        }
		        catch (Exception e) {
		            //改名失败就裂着吧
		        }
		    }
		    
		    // The result is checked for existence first; a zero-length file is reported separately
		    // as a temp-file write failure.
		    if(StringUtil.isEmpty(newPhoto) || !new File(newPhoto).exists()){
		        _uploadingPhoto.isError = true;
		        _uploadingPhoto.msg = "图片压缩失败";
		        sendUploadChangeBroadcast();
		        isUpload = false;
		        return;
		    }
		    
		    File compressFile = new File(newPhoto);
		    if(compressFile.exists() && compressFile.length()<=0){
		        _uploadingPhoto.isError = true;
		        _uploadingPhoto.msg = "写临时文件失败，请检查tf卡";
		        sendUploadChangeBroadcast();
		        isUpload = false;
		        return;
		    }
		}
		
		
        //保存缩略图
        Bitmap thumbBitmap = CommonBitmapUtil.getRGB_565Bitmap(_uploadingPhoto.path_absolute, 200);
        if(CommonBitmapUtil.isUsable(thumbBitmap)){
            String thumbPath = Storages.photoPath + File.separator + fileMd5 + "_thumb.jpg";
            BitmapUtil.saveBitmapToFile(thumbBitmap, thumbPath);
        }
        
		//时间地点信息
		String recordTime = "";
		String coordinate = "";

		try {
			recordTime = _uploadingPhoto.recordTime+"";
			if(StringUtil.isEmpty(recordTime)){
				recordTime = ImageUtil.getPhotoRecordTime(_uploadingPhoto.path_absolute)+"";
			}
			
		} catch (Exception e) {
			
		}
		
		double latitude = _uploadingPhoto.latitude;
		double longitude = _uploadingPhoto.longitude;
		
		// EXIF is read only when either stored coordinate is exactly zero, and both EXIF values
		// then replace the stored pair.
		if(latitude==0 || longitude==0){
			try {
				ExifInterface exif = new ExifInterface(_uploadingPhoto.path_absolute);
				latitude = GeoUtil.DMSToDecimal(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
				longitude = GeoUtil.DMSToDecimal(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
				// The hemisphere is in the reference tags: south and west are negative.
				if ("S".equals(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))) latitude = -latitude;
				if ("W".equals(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))) longitude = -longitude;
			} catch (Exception e) {
				
			}
		}
		
		// Sent as longitude, latitude, altitude: lat 31.2 and lon 121.5 become "121.5,31.2,0". A
		// 0,0 position sends an empty string.
		if (latitude!=0 || longitude!=0) {
			coordinate = longitude+","+latitude+",0";
		}
		
		//开始上传
		_uploadingPhoto.msg = "图片开始上传";
		sendUploadChangeBroadcast();
		
		// Keys with the x: prefix are Qiniu custom variables passed on to the upload callback;
		// type 0 marks a photo.
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("x:type",0+"");
		params.put("x:babyId",babyId);
		params.put("x:userId",userId);
		params.put("x:fileMd5",fileMd5);
		params.put("x:sourceMd5",sourceMd5);
		params.put("x:recordTime",recordTime);
		params.put("x:location",_uploadingPhoto.location);
		params.put("x:coordinate",coordinate);
		params.put("x:c_ext",".jpg");
		
		final long startTime = System.currentTimeMillis();
		
		@SuppressWarnings("deprecation")
        UploadManager uploadManager = new UploadManager();
		// The completion handler below ends every started photo upload, clearing isUpload on each
		// of its paths.
		uploadManager.put(newPhoto, null, uploadToken.uploadToken, 
				new com.qiniu.android.storage.UpCompletionHandler() {
			
			@Override
			public void complete(String key, ResponseInfo info, JSONObject obj) {
				try {
					// A JSON body means the server callback answered. Its rescode decides success,
					// and fileId becomes the photoId that createAlbum collects. A parse error
					// falls through to the status checks.
					if (obj!=null) {
						int rescode = obj.getInt("rescode");
						if (rescode == RescodeType.SUCCESS) {
						    //打点
						    long endTime = System.currentTimeMillis();
						    UmengEvent.sendTimeData("photo_up_time", endTime-startTime);
						    UmengEvent.sendCountData("up_photo_count");
						    
							long fileId = obj.getLong("fileId");
							_uploadingPhoto.uploadSuccess = true;
							_uploadingPhoto.photoId = fileId;
							_uploadingPhoto.msg = "上传成功";
							sendUploadChangeBroadcast();
							isUpload = false;
						}
						
						else {
						    UmengEvent.sendCountData("up_fail_photo_count");
							_uploadingPhoto.isError = true;
							_uploadingPhoto.msg = "上传失败("+rescode+")";
							sendUploadChangeBroadcast();
							isUpload = false;
							LogUtil.log("图片上传七牛失败obj", obj.toString());
						}
						
						return;
					}
				} catch (Exception e) {
					
				}
				
				// Without a usable body the SDK status decides. Cancellation, invalid file,
				// invalid argument and unknown host fail the item; timeouts, lost connections and
				// network errors keep it eligible and request a pause.
				if (info != null) {
					LogUtil.log("图片上传七牛失败info", info.toString());
					if (info.statusCode==ResponseInfo.Cancelled) {
						_uploadingPhoto.isError = true;
						_uploadingPhoto.msg = "取消上传";
						sendUploadChangeBroadcast();
						isUpload = false;
					}
					
					else if (info.statusCode==ResponseInfo.InvalidFile) {
						_uploadingPhoto.isError = true;
						_uploadingPhoto.msg = "无效文件";
						sendUploadChangeBroadcast();
						isUpload = false;
					}
					
					else if (info.statusCode==ResponseInfo.InvalidArgument) {
						_uploadingPhoto.isError = true;
						_uploadingPhoto.msg = "参数错误";
						sendUploadChangeBroadcast();
						isUpload = false;
					}
					
					else if (info.statusCode==ResponseInfo.TimedOut) {
						wait = true;
						_uploadingPhoto.msg = "连接文件服务器超时，稍后重试";
						sendUploadChangeBroadcast();
						isUpload = false;
					}
					
					else if (info.statusCode==ResponseInfo.NetworkConnectionLost) {//connect circut interrupt
						wait = true;
						_uploadingPhoto.msg = "网络连接中断，稍后重试";
						sendUploadChangeBroadcast();
						isUpload = false;
					}
					
					else if (info.statusCode==ResponseInfo.NetworkError) {//network error
						wait = true;
						_uploadingPhoto.msg = "网络错误，稍后重试";
						sendUploadChangeBroadcast();
						isUpload = false;
					}
					
					else if (info.statusCode==ResponseInfo.UnknownHost) {//服务器错误
						_uploadingPhoto.isError = true;
						_uploadingPhoto.msg = "文件服务器出错";
						sendUploadChangeBroadcast();
						isUpload = false;
					}

					else if (info.statusCode==ResponseInfo.CannotConnectToHost) {//文件服务器不能连接
						// The message depends on isError as it stands after addErrorTime() has
						// been called; the item stays eligible unless that flag is set.
						_uploadingPhoto.addErrorTime();
						if(_uploadingPhoto.isError){
							_uploadingPhoto.msg = "上传失败("+info.statusCode+")";
						}
						else{
							_uploadingPhoto.msg = "不能连接到文件服务器，稍后重试";
						}
						sendUploadChangeBroadcast();
						isUpload = false;
					}
					
					else if(info.needRetry()){
						_uploadingPhoto.addErrorTime();
						_uploadingPhoto.msg = "网络错误，稍后重试";
						sendUploadChangeBroadcast();
						wait = true;
						isUpload = false;
					}
					
					else {
						_uploadingPhoto.addErrorTime();
						LogUtil.log("视频上传失败", info.toString());
						if(_uploadingPhoto.isError){
							_uploadingPhoto.msg = "上传失败(-5)";
						}
						else{
							_uploadingPhoto.msg = "上传失败,稍后重试";
						}
						
						sendUploadChangeBroadcast();
						isUpload = false;
					}
					
					LogUtil.log("图片上传失败", "error info:" + info.toString() + ", wifi info:" + NetworkUtil.getWifiInfo());
					return;
				}
				
				// Neither a body nor a status arrived, so the item fails with code -6.
				_uploadingPhoto.isError = true;
				_uploadingPhoto.msg = "上传失败(-6)";
				sendUploadChangeBroadcast();
				isUpload = false;
			}
		}, new UploadOptions(params, null, false, new UpProgressHandler() {
			
			@Override
			public void progress(String key, double percent) {
				// Progress arrives as a 0–1 fraction. Only a rise in whole percent is stored and
				// broadcast: 0.421 and 0.425 both give 42 and send one update.
				int _percent = (int)(100*percent);
				if(_percent>_uploadingPhoto.percent){
					_uploadingPhoto.percent = _percent;
					_uploadingPhoto.msg = "上传进度:"+_percent+"%";
					sendUploadChangeBroadcast();
				}
			}
		}, null));
	}
	
	//判断视频码率是否高于UPLOAD_BIT_RATE，高于则需要压缩
	private boolean needCompress(String inputVideo){
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
			retriever.setDataSource(inputVideo);
			long fileLen = new File(inputVideo).length();
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			int dura = Integer.valueOf(duration);
			final int todoBitRate = ((int)((fileLen/(float)dura)*1000));
			if (todoBitRate<=UPLOAD_BIT_RATE) {
				return false;
			}
			} finally {
				retriever.release();
			}
		} catch (Exception e) {
			
		}
		
		return true;
	}
	
	//上传视频封面
	private void uploadVideoCover(final String coverPath, String videoPath, final long parentId){
		// The item is captured at start, so the callback updates this video even after the shared
		// field has moved on. parentId is the video's fileId.
		final UploadingPhoto coverPhoto = uploadingPhoto;
		//请求token
		UploadToken uploadToken = requestUtil.getUploadToken(1);
		// Unlike the photo path, any token failure is retried once.
		if(uploadToken.rescode!=RescodeType.SUCCESS) uploadToken = requestUtil.getUploadToken(1);
		
		// A cover failure is not fatal: the video is already uploaded, so the item is still marked
		// successful and the slot released.
		if (uploadToken.rescode != RescodeType.SUCCESS) {
			LogUtil.log("视频封面上传失败obj", "封面uploadtoken获取失败");
			uploadingPhoto.uploadSuccess = true;
			uploadingPhoto.msg = "上传成功";
			sendUploadChangeBroadcast();
			isUpload = false;
			return;
		}
		
		final String token = uploadToken.uploadToken;
		HashMap<String, String> params = new HashMap<String, String>();
		// Type 11 with parentId ties the cover to the uploaded video.
		params.put("x:type",11+"");
		params.put("x:parentId",parentId+"");
		params.put("x:c_ext",".jpg");
		
		final long startTime = System.currentTimeMillis();
		
		UploadManager uploadManager = new UploadManager();
		uploadManager.put(coverPath, null, token, new UpCompletionHandler() {
			
			@Override
			public void complete(String key, ResponseInfo info, JSONObject obj) {
				// Whatever the outcome, the cover result is only logged and timed, and the video
				// item is marked successful.
				if (obj!=null) {
					try {
						int rescode = obj.getInt("rescode");
						if (rescode != RescodeType.SUCCESS) {
							LogUtil.log("视频封面上传失败obj", obj.toString());
						}
					} catch (Exception e) {
						LogUtil.log("视频封面上传失败obj", obj.toString());
					}
				}
				else if (info != null) {
					LogUtil.log("视频封面上传失败info", info.toString());
				}
				
				long endTime = System.currentTimeMillis();
				UmengEvent.sendTimeData("video_cover_up_time", endTime-startTime);
				
				coverPhoto.uploadSuccess = true;
				coverPhoto.msg = "上传成功";
				sendUploadChangeBroadcast();
				// isUpload is released only if no newer item has taken the shared field since, so
				// a late callback cannot free the slot of another upload.
				if (uploadingPhoto == coverPhoto) isUpload = false;
			}
		}, new UploadOptions(params, null, false, new UpProgressHandler() {
			
			@Override
			public void progress(String key, double percent) {
				coverPhoto.msg = "封面上传进度："+((int)(100*percent))+"%";
				sendUploadChangeBroadcast();
			}
		}, null));
	}
	
	/**
	 * Runs the cover upload off the SDK callback thread; its isAlive and getUploadingPhoto() let
	 * setWifi and stopUpload find and interrupt it.
	 */
	class UploadCoverThread extends Thread{
		private UploadingPhoto uploadingPhoto;
		private String coverPath;
		private String videoPath;
		private long parentId;
		public  volatile boolean isAlive = false;
		
		public UploadCoverThread(UploadingPhoto uploadingPhoto,String coverPath, String videoPath, long parentId){
			this.uploadingPhoto = uploadingPhoto;
			this.coverPath = coverPath;
			this.videoPath = videoPath;
			this.parentId = parentId;
		}
		
		public UploadingPhoto getUploadingPhoto(){
			return this.uploadingPhoto;
		}
		
		public boolean isSelfShot(){
            return this.uploadingPhoto.isSelfShot;
        }
		
		@Override
		public void interrupt() {
			super.interrupt();
			isAlive = false;
		}
		
		@Override
		public void run() {
			super.run();
			isAlive = true;
			// On an exception only the message is updated and broadcast; the finally block clears
			// isAlive in every case.
			try {
				uploadVideoCover(coverPath, videoPath, parentId);
			} catch (Exception e) {
				uploadingPhoto.msg = "上传完成";
				sendUploadChangeBroadcast();
				return;
			} finally{
				isAlive = false;
			}
		}
	}
	
	/**
	 * Worker for one item; its compressing flag decides whether interrupt() stops the transcoder
	 * or interrupts the thread.
	 */
	class UploadThread extends Thread{
		public  volatile boolean isAlive = false;
		private UploadingPhoto uploadingPhoto;
		private boolean compressing = false;
		
		public UploadThread(UploadingPhoto uploadingPhoto){
			this.uploadingPhoto = uploadingPhoto;
		}
		
		public boolean isSelfShot(){
		    return this.uploadingPhoto.isSelfShot;
		}
		
		public UploadingPhoto getUploadingPhoto(){
			return this.uploadingPhoto;
		}
		
		@Override
		public void interrupt() {
			try {
				// While a video is transcoding, stopping the transcoder is what ends the work, so
				// the thread is not interrupted. isAlive is cleared either way, and uploadVideo
				// checks it before uploading.
				if (uploadingPhoto.type==1 && compressing) {
                    if(videoTranscoder!=null) videoTranscoder.stop();
                }
				else {
					super.interrupt();
				}
			} catch (Exception e) {
				
			} finally{
				isAlive = false;
			}
		}
		
		@Override
		public void run() {
			super.run();
			isAlive = true;
			try {
				// Type 0 is a photo; any other type goes through the video path with the owning
				// dynamic's self-shot flag.
				if (uploadingPhoto.type == 0) {
					uploadPhoto(uploadingPhoto, currentBabyId+"", ""+MyApplication.getLoginUserId());
				}
				
				else {
					uploadVideo(uploadingPhoto, currentBabyId+"", ""+MyApplication.getLoginUserId(), uploadingDynamic.isSelfShot);
				}
			} catch (Exception e) {
			    uploadingPhoto.isError = true;
			    uploadingPhoto.msg = "上传出错";
			    sendUploadChangeBroadcast();
			    isUpload = false;
			    LogUtil.log(uploadingPhoto.type==0?"图片上传失败":"视频上传失败", e.toString());
			}
			finally{
				isAlive = false;
			}
		}
		
		//将视频转码上传
		private void uploadVideo(final UploadingPhoto uploadingPhoto, String babyId, String userId, boolean isSelftShot){
			if (!new File(uploadingPhoto.path_absolute).exists()) {
				uploadingPhoto.isError = true;
				uploadingPhoto.msg = "视频不存在";
				sendUploadChangeBroadcast();
				isUpload = false;
				return;
			}
			
			//请求token
			UploadToken uploadToken = requestUtil.getUploadToken(1);
			if(uploadToken.rescode==RescodeType.ERROR_REQ || uploadToken.rescode==RescodeType.SYS_BUSY){
				uploadToken = requestUtil.getUploadToken(1);
			}
			
			if (uploadToken.rescode != RescodeType.SUCCESS) {
				if(uploadToken.rescode==RescodeType.ERROR_REQ || uploadToken.rescode==RescodeType.SYS_BUSY){
					uploadingPhoto.msg = "验证失败，稍后重试";
					sendUploadChangeBroadcast();
					isUpload = false;
					wait = true;
				}
				
				else{
					uploadingPhoto.isError = true;
					uploadingPhoto.msg = "请求出错("+uploadToken.rescode+")";
					sendUploadChangeBroadcast();
					isUpload = false;
				}
				
				return;
			}
			
			// Unlike photos, the hash is looked up by path first; the table is filled in when the
			// hash has to be computed.
			String sourceMd5 = DetectTable.getMd5ByPath(uploadingPhoto.path_absolute);
			uploadingPhoto.md5 = sourceMd5;
			if(StringUtil.isEmpty(sourceMd5)){
				sourceMd5 = FileMD5.getFileMD5String(uploadingPhoto.path_absolute);
				if(StringUtil.isEmpty(sourceMd5)){
					uploadingPhoto.isError = true;
					uploadingPhoto.msg = "文件错误";
					sendUploadChangeBroadcast();
					isUpload = false;
					return;
				}
				
				DetectTable.insertMd5(uploadingPhoto.path_absolute, sourceMd5);
			}
			
			// Edited videos skip the duplicate check; others follow the same first-result rules as
			// photos.
			if (!uploadingPhoto.isCoolVideoEdit) {
			    //检测视频
	            RequestResult requestResult = requestUtil.checkPhotos(currentBabyId, sourceMd5);
	            ArrayList<CheckResult> checkResultList = (ArrayList<CheckResult>)requestResult.obj;
	            if(checkResultList!=null && checkResultList.size()>0){
	                CheckResult checkResult = checkResultList.get(0);
	                
	                if(checkResult.status == CheckResult.Status_Normal){
	                    uploadingPhoto.isError = true;
	                    uploadingPhoto.msg = "该视频已加入过相集";
	                    sendUploadChangeBroadcast();
	                    isUpload = false;
	                    return;
	                }
	                
	                else if(checkResult.photoId > 0){
	                    uploadingPhoto.photoId = checkResult.photoId;
	                    uploadingPhoto.uploadSuccess = true;
	                    uploadingPhoto.msg = "上传成功";
	                    sendUploadChangeBroadcast();
	                    isUpload = false;
	                    return;
	                }
	            }
			}
			
			
			// setDataSource throws when the file cannot be opened as media. That exception escapes
			// to run(), which fails the item before any transcoding starts.
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(uploadingPhoto.path_absolute);
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
					
				}
			}
			
			//压缩视频
			uploadingPhoto.msg = "正在压缩视频";
			sendUploadChangeBroadcast();
			// newVideo stays the source path unless a branch below transcodes, so a video needing
			// no work uploads unchanged. compressing is set before the branches so interrupt()
			// stops the transcoder in this phase, and each return after startCompress() calls
			// endCompress() first.
			String newVideo = uploadingPhoto.path_absolute;
			
			//设置压缩标志
			compressing = true;
			//是否加入了特效
			boolean hasCoolEffect = false;
			//启动压缩状态
			VideoCompressStateUtil.startCompress();
			//非自拍、非编辑且码率过高的视频需要压缩，4.1以下系统不支持压缩
			if(!isSelftShot && !uploadingPhoto.isCoolVideoEdit && needCompress(uploadingPhoto.path_absolute)){
                // Local videos over the bit rate need API level 16 or newer; older systems fail
                // the item instead of uploading it at full size.
                if(Build.VERSION.SDK_INT<16){
                    HeHeDebug.i("android version less than 4.1");
                    uploadingPhoto.isError = true;
                    uploadingPhoto.msg = "你的系统版本过低，不支持视频压缩，只能上传较小的视频，建议直接用口袋宝宝拍摄";
                    sendUploadChangeBroadcast();
                    isUpload = false;
                    VideoCompressStateUtil.endCompress();
                    return;
                }
                
				try {
					// Output is named after the source hash and an existing file is reused, so a
					// retried item skips transcoding.
					newVideo = Storages.videoPath + File.separator + sourceMd5 +".mp4";
					
					if (!new File(newVideo).exists() ) {
					    
					    long startTime = System.currentTimeMillis();

					    SimpleVideoEffect mSimpleVideoEffect = null;
					    // Effects apply only if CoolFactory accepts coolType or a pendant is set;
					    // otherwise the transcoder gets a null effect.
					    if(CoolFactory.checkType(uploadingPhoto.coolType)||uploadingPhoto.coolPendant!=null){
					        hasCoolEffect = true;
					        mSimpleVideoEffect = new SimpleVideoEffect(uploadingPhoto.coolType,uploadingPhoto.coolPendant,uploadingPhoto.hasMusicEffect,uploadingPhoto.isFrontCamera,
					         uploadingPhoto.coolTietuInfoArrayList);
					    }
					    videoTranscoder = new VideoTranscoder(mSimpleVideoEffect);
					    //转码
                        videoTranscoder.run(uploadingPhoto.path_absolute, newVideo,new ProcessCallback(){
                            @Override
                            public void OnProcess(int percent) {
                                uploadingPhoto.msg = "正在压缩 " + percent + "%";
                                sendUploadChangeBroadcast();
                            }});
					    
					    long compressUsedTime = System.currentTimeMillis() - startTime;
					    UmengEvent.sendTimeData("video_compress_time", compressUsedTime);
					}
				} catch (Exception e) {
				    CrashReport.postCatchedException(e);
				    uploadingPhoto.isError = true;
                    uploadingPhoto.msg = "视频压缩失败";
                    sendUploadChangeBroadcast();
                    isUpload = false;
                    VideoCompressStateUtil.endCompress();
                    return;
				}
			}
			//自拍的视频
			else if(isSelftShot){
			    //4.1以上系统并且选择了特效，做特效编辑
	            if(Build.VERSION.SDK_INT>=16
	                    &&(!StringUtil.isEmpty(uploadingPhoto.coolType)&&!uploadingPhoto.coolType.equals("empty")||uploadingPhoto.coolPendant!=null || uploadingPhoto.coolTietuInfoArrayList!=null)){
	                // && binds tighter than ||. The test is therefore a coolType that is neither
	                // empty nor "empty", or a pendant, or a non-null coolTietuInfoArrayList.
	                // Self-shot videos with none of these upload unchanged.
	                hasCoolEffect = true;
	                // Self-shot output uses the same hash-keyed name as compressed local videos,
	                // so an existing file is reused too.
	                newVideo = Storages.videoPath + File.separator + sourceMd5 +".mp4";
	                if (!new File(newVideo).exists() ) {
	                    //开始压缩时间
	                    try {
	                        long startTime = System.currentTimeMillis();
	                        ProcessCallback pc = new ProcessCallback() {
	                            
	                            @Override
	                            public void OnProcess(int percent) {
	                                    uploadingPhoto.msg = "正在压缩制作特效 "+percent+"%";
	                                    sendUploadChangeBroadcast();
	                            }
	                        };
	                        SimpleVideoEffect mSimpleVideoEffect = new SimpleVideoEffect(uploadingPhoto.coolType,uploadingPhoto.coolPendant,
	                         uploadingPhoto.hasMusicEffect,uploadingPhoto.isFrontCamera,uploadingPhoto.coolTietuInfoArrayList);
	                        videoTranscoder = new VideoTranscoder(mSimpleVideoEffect);
	                        videoTranscoder.run(uploadingPhoto.path_absolute, newVideo,pc);
	                        
	                        long compressUsedTime = System.currentTimeMillis() - startTime;
	                        UmengEvent.sendTimeData("video_compress_time", compressUsedTime);
	                    } catch (Exception e) {
	                        CrashReport.postCatchedException(e);
	                        uploadingPhoto.isError = true;
	                        uploadingPhoto.msg = "视频压缩失败";
	                        sendUploadChangeBroadcast();
	                        isUpload = false;
	                        VideoCompressStateUtil.endCompress();
	                        return;
	                    }
	                }
	            }
			}
			//编辑上传的视频
			else if(uploadingPhoto.isCoolVideoEdit){
			    //4.1以上系统并且选择了特效，做特效编辑
			    if(Build.VERSION.SDK_INT>=16
	                    &&(!StringUtil.isEmpty(uploadingPhoto.coolType)&&!uploadingPhoto.coolType.equals("empty")||uploadingPhoto.coolPendant!=null || uploadingPhoto.coolTietuInfoArrayList!=null)){
	                hasCoolEffect = true;
	                // Edited output also carries editTimeInMillis, so several edits of one source
	                // get separate files.
	                newVideo = Storages.videoPath + File.separator + sourceMd5 +uploadingPhoto.editTimeInMillis+".mp4";
	                if (!new File(newVideo).exists() ) {
	                    //开始压缩时间
	                    try {
	                        long startTime = System.currentTimeMillis();
	                        ProcessCallback pc = new ProcessCallback() {
	                            
	                            @Override
	                            public void OnProcess(int percent) {
	                                    uploadingPhoto.msg = "正在压缩制作特效 "+percent+"%";
	                                    sendUploadChangeBroadcast();
	                                    
	                                    //前百分之90为压缩，合成特效过程，单独推送
	                                    int tempPercent =(int)(percent*0.9);
	                                    // Transcoding fills the first 90% of the edit progress:
	                                    // 50% becomes 45, and the upload supplies the last 10%.
	                                    sendCoolVideoUploadChangeBroadcast(uploadingPhoto.editTimeInMillis,tempPercent,null,0,null,null);
	                            }
	                        };
	                        SimpleVideoEffect mSimpleVideoEffect = new SimpleVideoEffect(uploadingPhoto.coolType,uploadingPhoto.coolPendant,
	                         uploadingPhoto.hasMusicEffect,uploadingPhoto.isFrontCamera,uploadingPhoto.coolTietuInfoArrayList);
	                        videoTranscoder = new VideoTranscoder(mSimpleVideoEffect);
	                        videoTranscoder.run(uploadingPhoto.path_absolute, newVideo,pc);
	                        
	                        long compressUsedTime = System.currentTimeMillis() - startTime;
	                        UmengEvent.sendTimeData("video_compress_time", compressUsedTime);
	                    } catch (Exception e) {
	                        CrashReport.postCatchedException(e);
	                        uploadingPhoto.isError = true;
	                        uploadingPhoto.msg = "视频压缩失败";
	                        sendUploadChangeBroadcast();
	                        sendCoolVideoUploadChangeBroadcast(uploadingPhoto.editTimeInMillis,0,"视频压缩失败",0,null,null);
	                        isUpload = false;
	                        VideoCompressStateUtil.endCompress();
	                        return;
	                    }
	                }
	            }
			}
			//结束压缩状态
			compressing = false;
			VideoCompressStateUtil.endCompress();
			
			// isAlive is the worker's own flag; an interrupt() during transcoding clears it, and
			// then nothing is uploaded.
			if (isAlive) {
				String videoMd5 = FileMD5.getFileMD5String(newVideo);
				// For edited videos the hash of the uploaded file is sent as sourceMd5 as well.
				if(uploadingPhoto.isCoolVideoEdit) sourceMd5 = videoMd5;
				final boolean _hasCoolEffect = hasCoolEffect;
				final String oldVideo = newVideo;
				// The cover frame is taken from newVideo, the file actually uploaded.
				Bitmap bitmap = VideoUtil.getThumb(newVideo);
				if(CommonBitmapUtil.isUsable(bitmap)){
				    int w = bitmap.getWidth();
	                int h = bitmap.getHeight();
	                // A 1280×720 frame gives h = 720·640/1280 = 360 and is scaled to 640×360;
	                // frames no wider than 640 keep their size.
	                if(w>COVER_WIDTH){
	                    h = h*COVER_WIDTH/w;
	                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, COVER_WIDTH, h,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	                }
				}
				
				// An empty savedPath later means no cover thread is started.
				final String savedPath = PhotoUpload.saveVideoCoverToFile(bitmap, videoMd5);
				
				//时间地点信息
				String recordTime = "";
				String coordinate = "";

				recordTime = uploadingPhoto.recordTime+"";
				if(StringUtil.isEmpty(recordTime)){
					recordTime = ImageUtil.getVideoRecordTime(uploadingPhoto.path_absolute)+"";
				}
				
				double latitude = uploadingPhoto.latitude;
				double longitude = uploadingPhoto.longitude;
				// Videos use only the stored coordinates; unlike photos, EXIF is not consulted.
				if (latitude!=0 || longitude!=0) {
					coordinate = longitude+","+latitude+",0";
				}
				
				HashMap<String, String> params = new HashMap<String, String>();
				
				params.put("x:type",1+"");
				params.put("x:babyId",babyId);
				params.put("x:userId",userId);
				params.put("x:fileMd5",videoMd5);
				params.put("x:sourceMd5",sourceMd5);
				params.put("x:recordTime",recordTime);
				params.put("x:location",uploadingPhoto.location);
				params.put("x:coordinate",coordinate);
				params.put("x:c_ext",".mp4");
				
				final long startTime = System.currentTimeMillis();
				final String token = uploadToken.uploadToken;
				UploadManager uploadManager = new UploadManager();
				HeHeDebug.e("视频长度"+new File(newVideo).length());
				/**
				 * 如果有特效，列表文件先指向生成的特效视频
				 */
				if(_hasCoolEffect) uploadingPhoto.path_absolute = oldVideo;
				uploadManager.put(newVideo, null, token, new UpCompletionHandler() {
					
					@Override
					public void complete(String key, ResponseInfo info, JSONObject obj) {
						// On success with effects, the output is renamed to its own hash, and the
						// item follows it only if the rename worked. An exception while reading
						// the body falls through to the status checks.
						if (obj!=null) {
							try {
								int rescode = obj.getInt("rescode");
								if (rescode!=RescodeType.SUCCESS) {
								    UmengEvent.sendCountData("up_fail_video_count");
									uploadingPhoto.isError = true;
									uploadingPhoto.msg = "视频上传失败("+rescode+")";
									sendUploadChangeBroadcast();
									sendCoolVideoUploadChangeBroadcast(uploadingPhoto.editTimeInMillis,0,"视频上传失败",0,null,null);
									isUpload = false;
									LogUtil.log("视频上传七牛失败obj", obj.toString());
									return;
								}
								
								/**
								 *如果上传成功，列表文件改名为md5
								 */
								if(_hasCoolEffect){
								    String newFileName = Storages.videoPath + File.separator+ videoMd5 +".mp4";
								    File oldFile = new File(oldVideo);
								    File newFile = new File(newFileName);
								    boolean isRenameSuc = oldFile.renameTo(newFile);
								    if(isRenameSuc) uploadingPhoto.path_absolute = newFileName;
				                }
								
								//上传成功统计
								long endTime = System.currentTimeMillis();
								UmengEvent.sendTimeData("video_up_time", endTime-startTime);
								UmengEvent.sendCountData("up_video_count");
								
								// fileId becomes the photoId that createAlbum collects and the
								// parentId of the cover.
								long fileId = obj.getLong("fileId");
								uploadingPhoto.photoId = fileId;
								uploadingPhoto.uploadSuccess = true;
								uploadingPhoto.msg = "视频上传成功";
								sendUploadChangeBroadcast();
								if(uploadingPhoto.isCoolVideoEdit)
								    sendCoolVideoUploadChangeBroadcast(uploadingPhoto.editTimeInMillis,100, null,fileId,uploadingPhoto.path_absolute,savedPath);
								
								// A non-empty cover path hands the slot to an UploadCoverThread,
								// which releases it; without a cover the slot is freed here.
								if (!StringUtil.isEmpty(savedPath)) {
									uploadCoverThread = new UploadCoverThread(uploadingPhoto, savedPath,uploadingPhoto.path_absolute, fileId);
									uploadCoverThread.start();
								}
								else {
									isUpload = false;
								}
								
								// Without effects, a transcoded copy whose path differs from the
								// item's path is deleted after the upload.
								if(!_hasCoolEffect){
								    if(!StringUtil.equal(oldVideo, uploadingPhoto.path_absolute)){
								        try {
								            new File(oldVideo).delete();
								        } catch (Exception e1) {
								            
								        }
								    }
								}
								
								return;
							} catch (Exception e) {
								
							}
						}
						
						// Failure handling matches uploadPhoto, except that the -5 message also
						// carries info.error.
						if (info != null) {
							LogUtil.log("视频上传七牛失败info", info.toString());
							if (info.statusCode==ResponseInfo.Cancelled) {
								uploadingPhoto.isError = true;
								uploadingPhoto.msg = "取消上传";
								sendUploadChangeBroadcast();
								isUpload = false;
							}
							
							else if (info.statusCode==ResponseInfo.InvalidFile) {
								uploadingPhoto.isError = true;
								uploadingPhoto.msg = "无效文件";
								sendUploadChangeBroadcast();
								isUpload = false;
							}
							
							else if (info.statusCode==ResponseInfo.InvalidArgument) {
								uploadingPhoto.isError = true;
								uploadingPhoto.msg = "参数错误";
								sendUploadChangeBroadcast();
								isUpload = false;
							}
							
							else if (info.statusCode==ResponseInfo.TimedOut) {
								wait = true;
								uploadingPhoto.msg = "连接文件服务器超时，稍后重试";
								sendUploadChangeBroadcast();
								isUpload = false;
							}
							
							else if (info.statusCode==ResponseInfo.NetworkConnectionLost) {
								wait = true;
								uploadingPhoto.msg = "网络连接中断，稍后重试";
								sendUploadChangeBroadcast();
								isUpload = false;
							}
							
							else if (info.statusCode==ResponseInfo.NetworkError) {
								wait = true;
								uploadingPhoto.msg = "网络错误，稍后重试";
								sendUploadChangeBroadcast();
								isUpload = false;
							}

							else if (info.statusCode==ResponseInfo.UnknownHost) {
								uploadingPhoto.isError = true;
								uploadingPhoto.msg = "文件服务器出错";
								sendUploadChangeBroadcast();
								isUpload = false;
							}

							else if (info.statusCode==ResponseInfo.CannotConnectToHost) {
								uploadingPhoto.addErrorTime();
								if(uploadingPhoto.isError){
									uploadingPhoto.msg = "上传失败("+info.statusCode+")";
								}
								else{
									uploadingPhoto.msg = "不能连接到文件服务器，稍后重试";
								}
								
								sendUploadChangeBroadcast();
								isUpload = false;
							}
							
							else if(info.needRetry()){
								uploadingPhoto.addErrorTime();
								uploadingPhoto.msg = "网络错误，稍后重试";
								sendUploadChangeBroadcast();
								wait = true;
								isUpload = false;
							}
							
							else {
								uploadingPhoto.addErrorTime();
								LogUtil.log("视频上传失败", info.toString());
								if(uploadingPhoto.isError){
									uploadingPhoto.msg = "上传失败(-5)"+info.error;
								}
								else{
									uploadingPhoto.msg = "上传失败,稍后重试";
								}
								
								sendUploadChangeBroadcast();
								isUpload = false;
							}
							
							LogUtil.log("视频上传失败", "error info:" + info.toString() + ", wifi info:" + NetworkUtil.getWifiInfo());
						}
						
						else {
							uploadingPhoto.isError = true;
							uploadingPhoto.msg = "上传失败(-6)";
							sendUploadChangeBroadcast();
							isUpload = false;
						}
					}
				}, new UploadOptions(params, null, false, new UpProgressHandler() {
					
					@Override
					public void progress(String key, double percent) {
						int _percent = (int)(100*percent);
						if(_percent>uploadingPhoto.percent){
							uploadingPhoto.percent = _percent;
							uploadingPhoto.msg = "上传进度:"+_percent+"%";
							sendUploadChangeBroadcast();
							//由于上传占进度的一部分，上传占用最后10%
							    
					        if(uploadingPhoto.isCoolVideoEdit){
					            // Upload progress fills the last 10% of the edit scale: 50%
					            // uploaded becomes 95.
					            int tempPercent =(int) (_percent*0.1)+90;
					            sendCoolVideoUploadChangeBroadcast(uploadingPhoto.editTimeInMillis,tempPercent,null,0,null,null);
					        }
						}
					}
				},new UpCancellationSignal() {
					
					@Override
					public boolean isCancelled() {
						// The signal never requests cancellation, and interrupting the worker
						// thread does not feed into it.
						return false;
					}
				}));
			}
		}
	}
	
	
	/**
	 * With false, it stops the running cover or item upload only if that item's wifi-only setting
	 * is on, and clears isUpload so the loop can go on.
	 */
	public void setWifi(boolean isWifi){
		if (!isWifi) {
			// The cover thread is checked first, and at most one of the two is stopped per call.
			if (uploadCoverThread!=null && uploadCoverThread.isAlive) {
				UploadingPhoto stopUploadingPhoto = uploadCoverThread.getUploadingPhoto();
				if(stopUploadingPhoto != null && ((stopUploadingPhoto.isSelfShot && GlobalSettings.selfShotUploadWifiOnly)
						|| (!stopUploadingPhoto.isSelfShot && GlobalSettings.localUploadWifiOnly))){
					try {
						uploadCoverThread.interrupt();
					} catch (Exception e) {
						
					}
					finally{
						isUpload = false;
					}
				}
				
			}
			
			else if (uploadThread!=null && uploadThread.isAlive) {
				UploadingPhoto stopUploadingPhoto = uploadThread.getUploadingPhoto();
				if(stopUploadingPhoto != null && ((stopUploadingPhoto.isSelfShot && GlobalSettings.selfShotUploadWifiOnly)
						|| (!stopUploadingPhoto.isSelfShot && GlobalSettings.localUploadWifiOnly))){
                    // The transcoder is stopped directly, in addition to whatever
                    // UploadThread.interrupt() does.
                    if(videoTranscoder!=null) videoTranscoder.stop();
					try {
						uploadThread.interrupt();
					} catch (Exception e) {
						
					}
					finally{
						isUpload = false;
					}
				}
				
			}
		}
	}
	
	public void stopUpload(String filePath){
		// Acts only when the given path equals the current item's path; the transcoder is stopped
		// before whichever worker is alive is interrupted, the cover thread first.
		if (uploadingPhoto!=null && StringUtil.equal(uploadingPhoto.path_absolute, filePath)) {
		    if(videoTranscoder!=null) videoTranscoder.stop();
			if (uploadCoverThread!=null && uploadCoverThread.isAlive) {
				try {
					uploadCoverThread.interrupt();
				} catch (Exception e) {
					
				}
				finally{
					isUpload = false;
				}
			}
			
			else if (uploadThread!=null && uploadThread.isAlive) {
				try {
					uploadThread.interrupt();
				} catch (Exception e) {
					
				}
				finally{
					isUpload = false;
				}
			}
		}
	}
	
	public void stopUpload(){
	    if(videoTranscoder!=null) videoTranscoder.stop();
		// Clearing isContinue makes run() leave its loop at the next check without showing a
		// completion notice.
		isContinue = false;
		if (uploadCoverThread!=null && uploadCoverThread.isAlive) {
			try {
				uploadCoverThread.interrupt();
			} catch (Exception e) {
				
			}
			finally{
				isUpload = false;
			}
		}
		
		else if (uploadThread!=null && uploadThread.isAlive) {
			try {
				uploadThread.interrupt();
			} catch (Exception e) {
				
			}
			finally{
				isUpload = false;
			}
		}
	}
}
