/*
 * Uploads the current baby's log file with the Qiniu SDK on a background thread, one upload at a
 * time. The static uploadThread is both the handle and the busy flag: uploadLog starts a thread
 * only when it is null, and the exit paths set it back to null. LogUtil.log reads the same field
 * and skips writing while it is set, so the file is not appended to during an upload. On success
 * the log file is deleted, so logging then starts a new file.
 */
package com.brirenix.log;

import android.os.Build;

import com.brirenix.bean.UpLoadInfo;
import com.brirenix.common.RescodeType;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.StringUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 日志上传工具类，会从服务器端获取token
 */
public class LogUploadUtil {

    /**
     * Set from uploadLog until the completion handler or an early exit clears it; it is public so
     * that LogUtil can test it.
     */
    public static UploadThread uploadThread = null;

    /**
     * A call made while an upload is running only swaps in the new callback; its babyId is ignored
     * and no second thread starts.
     */
    public static void uploadLog(int babyId,LogUploadUtil.UploadCallback uploadCallback){
        if(uploadThread == null){
            uploadThread = new UploadThread(babyId);
            uploadThread.setUploadCallback(uploadCallback);
            uploadThread.start();
        }else{
            uploadThread.setUploadCallback(uploadCallback);
        }
    }

    /**
     * Detaches the callback so later events go unreported; the upload itself continues.
     */
    public static void removeCallback(){
        try {
            if (uploadThread != null) {
                uploadThread.setUploadCallback(null);
            }
        }catch (Exception ex){

        }
    }



    static class UploadThread extends Thread{
        private int babyId;

        public UploadThread(int id){
            babyId = id;
        }

        private LogUploadUtil.UploadCallback uploadCallback = null;

        /**
         * Can be swapped during an upload by uploadLog or removeCallback, and each report reads
         * the field at the moment it fires.
         */
        public void setUploadCallback(LogUploadUtil.UploadCallback callback){
            uploadCallback = callback;
        }

        @Override
        public void run() {
            super.run();

            // Each early exit below clears uploadThread, so that a later uploadLog can start
            // again.
            try {
                if (uploadCallback != null){
                    uploadCallback.onStart();
                }

                //先请求token，token回来后马上开始上传日志文件
                RequestUtil requestUtil = new RequestUtil();
                UpLoadInfo upLoadInfo = requestUtil.getLogUploadInfo();
                if (upLoadInfo == null || StringUtil.isEmpty(upLoadInfo.uploadToken)){
                    // The slot is cleared before reporting, so a callback that calls uploadLog
                    // right away starts a fresh upload.
                    uploadThread = null;
                    if (uploadCallback != null){
                        uploadCallback.onError("token获取失败");
                    }
                    return;
                }
                final String uploadToken = upLoadInfo.uploadToken;
                // getLogPath builds the same file name that LogUtil writes to, here for this
                // thread's babyId.
                final String logPath = LogUtil.getLogPath(babyId);
                if(StringUtil.isEmpty(logPath)){
                    // The field is copied once, so a removeCallback between the check and the call
                    // cannot null it out.
                    LogUploadUtil.UploadCallback callback = uploadCallback;
                    if (callback != null){
                        callback.onError("没有更新的日志了");
                    }
                    uploadThread = null;
                    return;
                }
                File file = new File(logPath);
                if (!file.exists()){
                    if (uploadCallback != null){
                        uploadCallback.onError("没有更新的日志了");
                    }
                    uploadThread = null;
                    return;
                }

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("x:babyId", babyId+"");
                params.put("x:model",Build.MODEL.replace(" ","_"));
                params.put("x:os", Build.VERSION.RELEASE);

                UploadManager uploadManager = new UploadManager();


                // put returns before the upload ends and the result arrives in complete, so
                // uploadThread stays set after run returns until complete clears it.
                uploadManager.put(logPath, null, uploadToken, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        if(response != null){
                            try {
                                // optInt returns 0 when babyId is absent. The upload counts as
                                // successful when rescode equals RescodeType.SUCCESS or the
                                // returned babyId matches this thread's.
                                int _babyId = response.optInt("babyId");
                                int rescode = response.optInt("rescode", -1);
                                if(rescode == RescodeType.SUCCESS || _babyId == babyId){
                                    //上传成功
                                    File file = new File(logPath);
                                    // Deleting the uploaded log means later LogUtil.log calls
                                    // start a new file instead of sending the old lines again.
                                    if (file.exists()){
                                        file.delete();
                                    }
                                    if (uploadCallback != null){
                                        uploadCallback.onFinish();
                                    }
                                    uploadThread = null;
                                    return;
                                }
                            }catch (Exception ex){

                            }
                        }
                        try {
                            //上传失败
                            if (uploadCallback != null){
                                // This failure reports an empty message, unlike the early exits.
                                uploadCallback.onError("");
                            }
                        }catch (Exception ex){
                        }finally {
                            // finally clears the slot even when onError throws.
                            uploadThread = null;
                        }
                    }
                }, new UploadOptions(params, null, false, new UpProgressHandler() {
                    @Override
                    public void progress(String key, double percent) {
                        //上传进度
                    }
                }, null));
            }catch (Exception ex){
                // The slot is cleared only if it still points at this thread, so a newer upload
                // that started meanwhile is not marked as finished.
                if (uploadThread == this){
                    uploadThread = null;
                    LogUploadUtil.UploadCallback callback = uploadCallback;
                    if (callback != null){
                        try {
                            callback.onError("");
                        }catch (Exception e){
                        }
                    }
                }
            }
        }
    }

    public static interface UploadCallback{
        //日志开始上传
        public void onStart();
        //日志上传完成
        public void onFinish();
        //日志上传失败
        public void onError(String errMsg);
    }

}
