/*
 * Loads an image by URL through three tiers: the in-memory BitmapCache keyed by local file path,
 * an RGB_565 decode of that file, and a download into it. Decoded bitmaps are saved into
 * BitmapCache so later calls hit the first tier. The work runs on a new thread, and the callback,
 * which must not be null, gets onStartNet only when the network tier begins.
 */
package com.brirenix.photoscan;

import android.graphics.Bitmap;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.BitmapCache;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.file.download.RandomFileDownManager;
import com.brirenix.file.download.listener.OnDownloadStausListener;
import com.brirenix.util.StringUtil;

import java.io.File;

public class TietuImgLoadManager {

    public interface Callback{
        public void onStartNet();
        public void onSuccess(Bitmap bitmap);
        public void onFail();
    }


    /**
     * Maps a URL to a file under Storages.diaryPath named "tietu_" plus the text after the last
     * '/'; for example "a/b/c.png" gives "tietu_c.png". With no '/', lastIndexOf returns -1, so
     * the whole URL is used, and two URLs with the same final segment share one file.
     */
    public static String getFilepath(String url){
         String filepath =  Storages.diaryPath + File.separator+"tietu_"+url.substring(url.lastIndexOf("/")+1);
        return filepath;
    }


    public static void loadImage(final String imgUrl, final Callback callback){
        new Thread(){
            public void run(){
                super.run();
                final String localPath = getFilepath(imgUrl);
                Bitmap bitmap = BitmapCache.getBitmap(localPath);
                if(CommonBitmapUtil.isUsable(bitmap)){
                    callback.onSuccess(bitmap);
                }else {
                    bitmap = CommonBitmapUtil.getRGB_565Bitmap(localPath);
                    if(CommonBitmapUtil.isUsable(bitmap)){
                        BitmapCache.saveBitmap(localPath, bitmap);
                        callback.onSuccess(bitmap);
                    }else {
                        callback.onStartNet();
                        RandomFileDownManager.downFile(imgUrl, localPath, new OnDownloadStausListener() {
                            @Override
                            public void onSuccess() {
                                Bitmap bitmap = CommonBitmapUtil.getRGB_565Bitmap(localPath);
                                if(CommonBitmapUtil.isUsable(bitmap)){
                                    BitmapCache.saveBitmap(localPath, bitmap);
                                    callback.onSuccess(bitmap);
                                }else {
                                    callback.onFail();
                                }
                            }

                            @Override
                            public void onProgress(long l, long l1) {

                            }

                            @Override
                            public void onError(String s) {
                                callback.onFail();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    public static void cancel(String url){
        // Empty URLs are skipped before reaching the downloader.
        if(!StringUtil.isEmpty(url)) {
            RandomFileDownManager.stopTask(url);
        }
    }

}
