/*
 * Works out where a photo-record video can be played from and downloads it when it is not on the
 * device, reporting through Callback from background threads. getLocalVideoPath() checks the
 * uploading source, then the download target from Storages.getPhotoPath, then a device copy found
 * by source MD5. loadVideo() hands over a found path, or downloads into the Storages path and then
 * reports that path. loadThumb() runs separately, trying the cover, the cached thumbnail and then
 * a fetched thumbnail. The isLoading flag keeps loadVideo() from starting a second load until the
 * first finishes, fails or is cancelled.
 */
package com.brirenix.photoscan;

import android.content.Intent;
import android.graphics.Bitmap;

import com.brirenix.MyApplication;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.Photo;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.db.DetectTable;
import com.brirenix.file.download.RandomFileDownManager;
import com.brirenix.file.download.listener.OnDownloadStausListener;
import com.brirenix.log.LogUtil;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;

import java.io.File;

public class VideoLoadManager{

    private Photo photo;
    private Callback callback;
    /**
     * Set by loadVideo() and cleared on each way a load ends: local hit, download success,
     * download error and cancel().
     */
    private boolean isLoading = false;

    public VideoLoadManager(Photo photo, Callback callback){
        this.photo = photo;
        this.callback = callback;
    }

    private String getLocalVideoPath(){
        String path = null;
        // An uploading photo's own source file is used without checking that it exists.
        if(photo.isUploading){
            path = photo.uploadingPhoto.path_absolute;
        }else{
            File downFile = null;
            String videoPath = Storages.getPhotoPath(photo);
            if(!StringUtil.isEmpty(videoPath)) {
                downFile = new File(videoPath);
            }
            //视频在专辑中
            if(downFile != null && downFile.exists()){
                long length = downFile.length();
                // A download counts as complete when it is within 128 bytes of the recorded
                // fileSize; with fileSize 1000, an 873-byte file is accepted and an 872-byte one
                // is not, so a short file falls through to the MD5 lookup and then to a new
                // download.
                if(length > photo.fileSize - 128){
                    path = downFile.getAbsolutePath();
                }
            }
            if(path == null){
                //视频在相册中
                String photoPath = DetectTable.getPathByMd5(photo.sourceMd5);
                if(!StringUtil.isEmpty(photoPath)){
                    File photoFile = new File(photoPath);
                    if(photoFile.exists()){
                        path = photoPath;
                    }else{
                        // A recorded path whose file is gone is removed from DetectTable so later
                        // lookups do not return it.
                        DetectTable.removeUnExistPath(photoPath);
                    }
                }else{
                    path = null;
                }
            }
        }
        return path;
    }

    public void loadThumb(){
        // Uploading photos get no thumbnail from this method, so onThumb is not called for them.
        if(!photo.isUploading){
            new Thread() {
                public void run() {
                    final String coverPath = Storages.getVideoCoverPath(photo);
                    final String thumbPath = Storages.getVideoThumbPath(photo);
                    Bitmap bitmap = CommonBitmapUtil.getRGB_565Bitmap(coverPath);
                    if(CommonBitmapUtil.isUsable(bitmap)){
                        callback.onThumb(bitmap);
                    }else{
                        bitmap = CommonBitmapUtil.getRGB_565Bitmap(thumbPath);
                        if(CommonBitmapUtil.isUsable(bitmap)){
                            callback.onThumb(bitmap);
                        }else{
                            // Last resort: fetch photoThumb into thumbPath, then decode that file;
                            // if it is still unusable nothing is reported.
                            FileUtil.downFileToCache(photo.photoThumb, thumbPath);
                            bitmap = CommonBitmapUtil.getRGB_565Bitmap(thumbPath);
                            if(CommonBitmapUtil.isUsable(bitmap)){
                                callback.onThumb(bitmap);
                            }
                        }
                    }
                }
            }.start();
        }
    }

    public void loadVideo(){

        // Calls made while a load is in progress are ignored.
        if(!isLoading) {
            isLoading = true;


            new Thread() {
                public void run() {
                    LogUtil.log("加载视频", "开始加载");
                    final String localPath = getLocalVideoPath();
                    if (!StringUtil.isEmpty(localPath)) {
                        LogUtil.log("加载视频", "本地视频 path："+localPath);
                        // Cleared before onLocalModle so that a loadVideo() call made from inside
                        // the callback is not ignored.
                        isLoading = false;
                        callback.onLocalModle(localPath);
                    } else {
                        LogUtil.log("加载视频", "网络视频，开始下载");
                        final long startTime = System.currentTimeMillis();
                        callback.onRefresh(0, 100);
                        // Downloads to the same Storages path that getLocalVideoPath() checks
                        // first, so the next load finds the file locally once it is within 128
                        // bytes of fileSize.
                        RandomFileDownManager.downFile(photo.photoUrl, Storages.getPhotoPath(photo), new OnDownloadStausListener() {
                            @Override
                            public void onSuccess() {
                                LogUtil.log("加载视频", "网络视频，下载完成");
                                isLoading = false;
                                callback.onLocalModle(Storages.getPhotoPath(photo));
                                UmengEvent.sendTimeData("video_down_time", System.currentTimeMillis() - startTime);
                                // Broadcasts this action app-wide once the video file is on the
                                // device.
                                Intent intent = new Intent("com.ralmeza.brirenix.refresh.action_refresh_album_video_status");
                                MyApplication.getInstance().sendBroadcast(intent);
                            }

                            @Override
                            public void onProgress(long l, long l1) {
                                callback.onRefresh(l, l1);
                            }

                            @Override
                            public void onError(String s) {
                                LogUtil.log("加载视频", "网络视频，下载失败");
                                UmengEvent.sendCountData("down_fail_video_count");
                                isLoading = false;
                                callback.onError(s);
                            }
                        });
                    }
                }
            }.start();
        }
    }

    public void cancel(){
        // Clearing isLoading lets a new loadVideo() call start a fresh load.
        RandomFileDownManager.stopTask(photo.photoUrl);
        isLoading = false;
    }

    public interface Callback{
        public void onLocalModle(String path);
        public void onNetModle();
        public void onError(String error);
        public void onThumb(Bitmap bitmap);
        public void onRefresh(long current, long count);
    }
}
