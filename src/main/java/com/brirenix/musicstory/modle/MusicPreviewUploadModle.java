/*
 * Turns a MusicStoryData into a created music story by first uploading each system image one at a
 * time, then asking the server to create the story from the filled-in items. uploadMusicStory
 * starts the chain. uploadMusicResource runs on a new thread, picks the first system image with no
 * mediaId and hands it to uploadImage. On success, uploadImage's completion handler stores the
 * returned id and URL and calls uploadMusicResource again, so the scan restarts until no image is
 * pending and createMusicStory runs. The isUploading flag and the callback field are shared by
 * these threads; cancel clears the callback, and the steps check it and stop when it is null.
 */
package com.brirenix.musicstory.modle;

import com.solderio.upload.PhotoCompressUtil;
import com.brirenix.MyApplication;
import com.brirenix.bean.UploadToken;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.RescodeType;
import com.brirenix.log.LogUtil;
import com.brirenix.musicstory.bean.MusicStoryData;
import com.brirenix.musicstory.bean.MusicStoryDataItem;
import com.brirenix.musicstory.bean.MusicStoryUploadResult;
import com.brirenix.musicstory.bean.StoryImage;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.StringUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicPreviewUploadModle {
    /**
     * 音乐故事创建回调
     */
    public interface OnMusicStoryCreateCallback{
        /**
         * 音乐故事创建成功
         */
        public void onSuccess(MusicStoryUploadResult result);
        /**
         * 上传进度情况回调，故可显示状态信息给用户看
         */
        public void onProgress(String text);
        /**
         * 音乐故事创建失败
         */
        public void onCreateError(String text);
    }
    
    /**
     * uploadMusicStory ignores new calls while this is true; the steps that end the chain set it
     * back to false.
     */
    private boolean isUploading = false;
    private OnMusicStoryCreateCallback callback;
    /**
     * Filter names matched to images by their index in data.data; an index past the end of this
     * list, or a null list, means no filter for that image.
     */
    private ArrayList<String> filters;
    
    public MusicPreviewUploadModle() {
    }
    
    public void setCallback(OnMusicStoryCreateCallback callback){
        this.callback = callback;
    }
    
    /**
     * Clearing the callback is the only cancel signal. An image upload already started is not
     * aborted here, but the next step finds the callback null and stops.
     */
    public void cancel(){
        callback = null;
    }
    
    /**
     * 在预览故事界面创建音乐故事
     * @param data
     * @param filters
     */
    public void uploadMusicStory(MusicStoryData data,ArrayList<String> filters){
        // Ignored while an upload is running or when there are no items, and the callback gets no
        // message in those cases.
        if(isUploading || data==null || data.data == null || data.data.size() <= 0){
            return;
        }
        
        // Stored here and read later by uploadImage on the worker thread.
        this.filters = filters;
        isUploading = true;
        
        uploadMusicResource(data);
    }
    
    /**
     * 上传所有图片，但一次只传一张图片
     * @param data
     */
    private void uploadMusicResource(final MusicStoryData data){
        new Thread() {
            @Override
            public void run() {
                super.run();
                // This runs again after each uploaded image, so the check also catches a cancel
                // that happened between images.
                if(callback==null){
                    isUploading = false;
                    return;
                }
                //1.判断是否还有图片未上传并上传一张图片
                int count = data.data.size();
                for(int i=0;i<count;i++){
                    MusicStoryDataItem item = data.data.get(i);
                    // Only system images without a server id need uploading. Items whose mediaId
                    // was filled in by an earlier pass are skipped, and album images are never
                    // uploaded here.
                    if(item.imageData.type==StoryImage.TYPE_SYSTEM && item.mediaId<=0){
                        if(callback==null){
                            isUploading = false;
                            return;
                        }else{
                            if(callback!=null){
                                // With i=1 and count=5 the message reads 正在上传2/5张图片.
                                callback.onProgress("正在上传"+(i+1)+"/"+count+"张图片");
                            }
                            
                            //找到图片，开始上传
                            uploadImage(item,data,i);
                            // Returns after starting a single upload; the next image is picked
                            // when uploadImage's completion handler calls uploadMusicResource
                            // again.
                            return;
                        }
                    }
                }
                
                //2.所有文件都已上传完成，开始创建音乐故事
                if(callback==null){
                    isUploading = false;
                    return;
                }else{
                    if(callback!=null){
                        callback.onProgress("正在合成音乐故事");
                    }
                    
                    // Reached only when the loop found no pending system image, so every system
                    // image now has a positive mediaId.
                    createMusicStory(data);
                }
            }
        }.start();
    }
    
    /**
     * 上传音乐故事
     * @param data
     */
    private void createMusicStory(MusicStoryData data){
        // Runs the create request synchronously on the worker thread, sending the baby id, title,
        // template id, story items, the current time in milliseconds and the location fields.
        RequestUtil reqUtil = new RequestUtil();
        MusicStoryUploadResult result = 
                reqUtil.createMusicStory(MyApplication.getBabyId(), 
                data.title,data.tplId,data.getStoryData(),System.currentTimeMillis(),
                data.address,data.coordinate);
        
        // Any rescode other than SUCCESS is reported with one fixed failure text, and the result
        // object is passed on only on success.
        if(result.rescode == RescodeType.SUCCESS){
            //上传成功
            if(callback!=null){
                callback.onSuccess(result);
            }
        }else{
            if(callback!=null){
                callback.onCreateError("合成失败");
            }
        }
        
        // Cleared after the callback has run, so a new upload can start even if the caller
        // cancelled in the meantime.
        isUploading = false;
    }
    
    /**
     * 上传图片到七牛
     * @param item
     */
    private void uploadImage(final MusicStoryDataItem item,final MusicStoryData data,int index){
        if(callback==null){
            isUploading = false;
            return;
        }
        
        //获取图片滤镜
        String filter = null;
        // For example, index 3 with a list of 2 filters leaves filter null, so the image is only
        // compressed.
        if(filters!=null && filters.size()>index){
            filter = filters.get(index);
        }
        
        //1.压缩图片,如果有滤镜的话，使用滤镜来处理图片
        String srcPath = item.imageData.imagePath; 
        // A random UUID name gives each compressed copy its own file in the temp folder; clear()
        // deletes these files later.
        String cacheImgPath = Storages.MusicTempPath + File.separator + 
                UUID.randomUUID() + ".jpg";
        PhotoCompressUtil.compressAndSave(srcPath,cacheImgPath,filter);
        
        //2.获取上传凭证
        RequestUtil reqUtil = new RequestUtil();
        // A fresh token is fetched for every image, synchronously on the worker thread.
        UploadToken token = reqUtil.getMediaUploadToken();
        if(token.rescode!=RescodeType.SUCCESS){
            if(callback!=null){
                callback.onCreateError("上传图片出错");
            }
            isUploading = false;
            return;
        }
        
        //3.保存过程中，突然取消了任务，则返回
        if(callback==null){
            isUploading = false;
            return;
        }
        
        //4.开始上传
        UploadManager uploadManager = new UploadManager();
        String key = null;
        HashMap<String,String> params = new HashMap<String, String>();
        // The x: prefixed entries are custom variables sent with the upload. The reply JSON is
        // then read for rescode, fileId and fileUrl.
        params.put("x:babyId", "" + MyApplication.getBabyId());
        params.put("x:type", "0");
        params.put("x:c_ext", ".jpg");
        uploadManager.put(cacheImgPath, key, token.uploadToken,
                new UpCompletionHandler() {
                    // Runs when the upload finishes. A null response is treated as a failure and
                    // logged together with the ResponseInfo.
                    public void complete(String key, ResponseInfo info,JSONObject response) {
                        if(response==null){
                            if(callback!=null){
                                isUploading = false;
                                callback.onCreateError("上传图片出错");
                            }
                            LogUtil.log("音乐故事图片上传",
                                    "info:" + (info==null ? "null" : info.toString()));
                            return;
                        }
                        try {
                            int rescode = response.getInt("rescode");
                            long fileId = response.getInt("fileId");
                            String fileUrl = response.getString("fileUrl");
                            // A success code alone is not enough: a non-positive file id or an
                            // empty URL also counts as a failure.
                            if(rescode!=RescodeType.SUCCESS || fileId<=0 || StringUtil.isEmpty(fileUrl)){
                                if(callback!=null){
                                    isUploading = false;
                                    callback.onCreateError("上传图片出错");
                                }
                                LogUtil.log("音乐故事图片上传",
                                        "info:" + (info==null ? "null" : info.toString()));
                            }else{
                                //上传成功,此时上传完成一张
                                item.mediaId = fileId;
                                item.mediaUrl = fileUrl;
                                
                                //下一张上传
                                uploadMusicResource(data);
                                return;
                            }
                        } catch (JSONException e) {
                            if(callback!=null){
                                isUploading = false;
                                callback.onCreateError("上传图片出错");
                            }
                            LogUtil.log("音乐故事图片上传",
                                    "info:" + (info==null ? "null" : info.toString()));
                        }
                    }
                }, new UploadOptions(params, null, false,
                        new UpProgressHandler() {
                            // The percentage is ignored; progress is shown only per image.
                            public void progress(String key, double percent) {
                            }
                        }, null));
    }
    
    /**
     * 清除目录
     */
    public static void clear(){
        // Deletes each file directly inside the temp folder on a background thread. File.delete
        // fails on non-empty subfolders, so those stay, and any exception is printed and otherwise
        // ignored.
        new Thread(){
            public void run() {
                super.run();
                
                try {
                    File root = new File(Storages.MusicTempPath);
                    if(root.exists() && root.isDirectory()){
                        //删除目录下的所有临时文件
                        File[] fs = root.listFiles();
                        int count = fs.length;
                         for(int i=0;i<count;i++){
                             fs[i].delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }                
            };
        }.start();
    }
}
