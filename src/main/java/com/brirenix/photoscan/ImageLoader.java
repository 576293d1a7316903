/*
 * Static helpers that return a bitmap from a local file or, failing that, download it to the given
 * path and decode it there. loadImage decodes the local file on the caller's thread before any
 * download starts, and every callback use is null-checked, so a null callback loads without
 * reporting.
 */
package com.brirenix.photoscan;

import android.content.Context;
import android.graphics.Bitmap;

import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.file.download.RandomFileDownManager;
import com.brirenix.file.download.listener.OnDownloadStausListener;

public class ImageLoader {

    public static Bitmap getLocalImage(Context context, int resoursId){
        return BitmapGetter.getResourceBitmap(context, resoursId);
    }

    public static void loadImage(String netUrl, final String localPath, final DownLoadCallback callback){

        Bitmap bitmap = BitmapGetter.getLocalBitmap(localPath);
        if(CommonBitmapUtil.isUsable(bitmap)){
            if(callback != null){
                callback.onFinish(bitmap);
            }
        }else{
            RandomFileDownManager.downFile(netUrl, localPath, new OnDownloadStausListener() {
                @Override
                public void onSuccess() {

                    // Decodes again from localPath because the listener reports success without a
                    // bitmap; an unreadable file after a successful download becomes an error.
                    Bitmap bitmap = BitmapGetter.getLocalBitmap(localPath);
                    if(CommonBitmapUtil.isUsable(bitmap)){
                        if(callback != null){
                            callback.onFinish(bitmap);
                        }
                    }else{
                        if(callback != null){
                            callback.onError("图片错误");
                        }
                    }
                }

                @Override
                public void onProgress(long l, long l1) {
                    if(callback != null){
                        callback.onProgress(l, l1);
                    }
                }

                @Override
                public void onError(String s) {
                    if(callback != null){
                        callback.onError(s);
                    }
                }
            });
        }
    }

    public static void cancel(String netUrl){
        // Download tasks are keyed by URL, so this stops the task started with the same netUrl.
        RandomFileDownManager.stopTask(netUrl);
    }

    public interface DownLoadCallback {
        public void onFinish(Bitmap bitmap);
        public void onError(String error);
        public void onProgress(long current, long count);
    }

}
