/*
 * Finds a photo's large bitmap on a background thread and reports it through Callback. Uploading
 * photos are read only from their source file. Others try, in order, the cached full-size file,
 * the file DetectTable finds by the photo's source MD5, and the thumbnail. When the first two
 * fail, a download into the full-size path starts even if a thumbnail was shown. The callback is
 * used without null checks, so it must not be null; cancel() stops the download by photoUrl.
 */
package com.brirenix.photoscan;

import android.graphics.Bitmap;

import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.Photo;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.bitmap.ShowData;
import com.brirenix.bitmap.leakcheck.LeakProfileImpl;
import com.brirenix.db.DetectTable;
import com.brirenix.file.download.RandomFileDownManager;
import com.brirenix.file.download.listener.OnDownloadStausListener;

public class PhotoLoadManager {

    private Photo photo;
    private Callback callback;

    public PhotoLoadManager(Photo photo, Callback callback){
        this.photo = photo;
        this.callback = callback;
    }


    public void loadImage(){

        new Thread(){
            public void run(){
                // For a photo being uploaded only its local source file is tried; an unusable
                // bitmap goes straight to onError with no download.
                if(photo.isUploading) {
                    Bitmap bitmap =BitmapGetter.getLocalBitmap(photo.uploadingPhoto.path_absolute);
                    if (CommonBitmapUtil.isUsable(bitmap)) {
                        callback.onFinish(bitmap, false);
                    }else {
                        callback.onError("图片错误！");
                    }

                }else {
                    final String imgPath = photo.getLocalPath();
                    final String thumbPath = photo.getPhotoThumbLocalPath();
                    Bitmap bitmap = BitmapGetter.getLocalBitmap(imgPath);

                    if (CommonBitmapUtil.isUsable(bitmap)) {
                        LeakProfileImpl.getInstance().trackIt("photo large bitmap", bitmap);
                        callback.onFinish(bitmap, false);
                    }else {
                        // Second source: a copy on the device looked up by the photo's sourceMd5.
                        String photoPath = DetectTable.getPathByMd5(photo.sourceMd5);
                        bitmap = BitmapGetter.getLocalBitmap(photoPath);
                        if (CommonBitmapUtil.isUsable(bitmap)) {
                            LeakProfileImpl.getInstance().trackIt("photo large bitmap", bitmap);
                            callback.onFinish(bitmap, false);
                        }else {
                            // Decoded at ShowData's thumb size and reported with isThumb true; it
                            // is only a preview, so the download below runs either way.
                            bitmap = BitmapGetter.getLocalBitmap(thumbPath, ShowData.getThumbPhotoSize());
                            if (CommonBitmapUtil.isUsable(bitmap)) {
                                callback.onFinish(bitmap, true);
                            }
                            // Start time for the photo_big_down_time event sent after a successful
                            // download; a failure sends the down_fail_photo_count event instead.
                            final long startTime = System.currentTimeMillis();
                            // Reports 0 of 100 before the first byte counts arrive from the
                            // downloader.
                            callback.onRefresh(0, 100);
                            RandomFileDownManager.downFile(photo.photoUrl, imgPath, new OnDownloadStausListener() {
                                @Override
                                public void onSuccess() {
                                    // Re-decoded from imgPath, where downFile wrote the file; an
                                    // unusable result becomes onError even though the download
                                    // succeeded.
                                    Bitmap bitmap = BitmapGetter.getLocalBitmap(imgPath);
                                    if (CommonBitmapUtil.isUsable(bitmap)) {
                                        LeakProfileImpl.getInstance().trackIt("photo large bitmap", bitmap);
                                        callback.onFinish(bitmap, false);
                                    } else {
                                        callback.onError("图片错误！");
                                    }
                                    UmengEvent.sendTimeData("photo_big_down_time", System.currentTimeMillis() - startTime);
                                }

                                @Override
                                public void onProgress(long l, long l1) {
                                    callback.onRefresh(l, l1);
                                }

                                @Override
                                public void onError(String s) {
                                    callback.onError(s);
                                    UmengEvent.sendCountData("down_fail_photo_count");
                                }
                            });
                        }
                    }
                }
            }
        }.start();
    }

    public void cancel(){
        RandomFileDownManager.stopTask(photo.photoUrl);
    }

    public interface Callback{
        public void onFinish(Bitmap bitmap, boolean isThumb);
        public void onError(String error);
        public void onRefresh(long current, long count);
    }

}
