/*
 * Compresses one file into a single-entry zip and uploads it with the Qiniu SDK on a new thread,
 * reporting through UploadCallback. uploadFile calls onStart, zips the source into a timestamped
 * temp file under Storages.sdPath and fetches an upload token from the server. It then hands the
 * zip to UploadManager, together with the babyId, device model and OS version fields. The result
 * arrives later in the completion handler, which deletes the temp zip and calls onFinish or
 * onError; the source file is left in place.
 */
package com.brirenix.log;

import android.os.Build;

import com.brirenix.MyApplication;
import com.brirenix.bean.UpLoadInfo;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.RescodeType;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.StringUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * 把文件压缩成zip后上传到七牛
 */
public class LogFileUploadUtil {
    /**
     * Returns at once. onStart and the early errors run on the new thread, and the completion
     * callbacks come from the upload manager.
     */
    public static void uploadFile(final String filePath,final LogFileUploadUtil.UploadCallback callback){
        Thread t = new Thread(){
            @Override
            public void run() {
                if (callback != null){
                    callback.onStart();
                }
                // The timestamp keeps repeated uploads from sharing a temp file. The zip is
                // deleted when zipping or the token fetch fails, and once the upload finishes.
                String tempPath = Storages.sdPath + File.separator + "temp_" + System.currentTimeMillis() + ".zip";
                // zipFile returns false for empty paths, a missing source or an I/O error, and the
                // partial zip is removed below.
                boolean zipResult = zipFile(filePath, tempPath);
                //压缩不成功
                if (!zipResult){
                    new File(tempPath).delete();
                    if (callback != null){
                        callback.onError("文件压缩失败");
                    }
                    return;
                }

                RequestUtil requestUtil = new RequestUtil();
                // The token is fetched after zipping, so a token failure deletes the temp zip.
                UpLoadInfo upLoadInfo = requestUtil.getLogUploadInfo();
                // A null info object and an empty token both count as failure.
                if (upLoadInfo == null || StringUtil.isEmpty(upLoadInfo.uploadToken)){
                    new File(tempPath).delete();
                    if (callback != null){
                        callback.onError("token获取失败");
                    }
                    return;
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("x:babyId", MyApplication.getBabyId()+"");
                // Spaces in the model name become underscores, so a model reported as A B is sent
                // as A_B.
                params.put("x:model",Build.MODEL.replace(" ","_"));
                params.put("x:os", Build.VERSION.RELEASE);

                UploadManager uploadManager = new UploadManager();

                // No key is passed, so the stored name is left to the token and the server. The
                // params map supplies the x: custom fields, and progress reports are ignored.
                uploadManager.put(tempPath, null, upLoadInfo.uploadToken, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        if(response != null){
                            try {
                                // A missing rescode reads as -1, so only an explicit
                                // RescodeType.SUCCESS counts as success.
                                int rescode = response.optInt("rescode", -1);
                                if(rescode == RescodeType.SUCCESS){
                                    //上传成功
                                    File file = new File(tempPath);
                                    if (file.exists()){
                                        file.delete();
                                    }
                                    if (callback != null){
                                        callback.onFinish();
                                    }
                                    // Returning here skips the failure path below; an exception
                                    // thrown in this block, including one from onFinish, falls
                                    // through to it.
                                    return;
                                }
                            }catch (Exception ex){
                            }
                        }
                        // Reached for a null response, any other rescode or an exception above,
                        // and the temp zip is removed in each of these cases.
                        new File(tempPath).delete();
                        try {
                            //上传失败
                            if (callback != null){
                                callback.onError("上传失败");
                            }
                        }catch (Exception ex){
                        }
                    }
                }, new UploadOptions(params, null, false, new UpProgressHandler() {
                    @Override
                    public void progress(String key, double percent) {
                        //上传进度
                    }
                }, null));

            }
        };
        t.start();
    }

    // 压缩
    public static boolean zipFile(String resFileName, String zipFileName) {
        // Writes resFileName as one entry into zipFileName. Empty paths and a missing source
        // return false without creating anything, and an existing target is deleted first. result
        // becomes true once the copy loop ends.
        boolean result = false;
        if (StringUtil.isEmpty(resFileName) || StringUtil.isEmpty(zipFileName)) {
            return result;
        }
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            File resFile = new File(resFileName);
            if (!resFile.exists()) {
                // 被压缩的文件不存在
                return result;
            }
            File zipFile = new File(zipFileName);
            if (zipFile.exists()){
                //压缩文件已经存在
                zipFile.delete();
            }
            origin = new BufferedInputStream(new FileInputStream(resFile));
            out = new ZipOutputStream(new CheckedOutputStream(new FileOutputStream(
                    zipFileName), new CRC32()));
            // The entry name is only the file's own name, so unzipping yields the file without its
            // directories.
            out.putNextEntry(new ZipEntry(resFile.getName()));
            int len;
            byte data[] = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at end of file.
            while ((len = origin.read(data, 0, 4096)) != -1) {
                out.write(data, 0, len); //将字节流写入当前zip目录
            }
            result = true;
        } catch (Exception e) {
        } finally {
            // Both streams are closed in finally on success and failure alike, and close errors
            // are swallowed. Closing out also writes the zip's closing records, which the archive
            // needs to be readable.
            try {
                if (origin != null){
                    origin.close();
                }
            }catch (Exception ex){
            }
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }catch (Exception ex){
            }
        }
        return result;
    }


    /**
     * Callbacks for uploadFile; onError carries a short message.
     */
    public static interface UploadCallback{
        //文件上传开始
        public void onStart();
        //文件上传成功
        public void onFinish();
        //文件上传失败
        public void onError(String errMsg);
    }
}
