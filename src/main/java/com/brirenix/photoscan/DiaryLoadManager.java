/*
 * Loads a diary's large image on a background thread, trying the local full-size file, then the
 * local thumbnail, then a download that writes to the full-size path. Results, errors and progress
 * go to the Callback. The worker thread and cancel() coordinate through the volatile isContinue
 * flag and the manager's own monitor. Each loadImage() call resets the flag to true, so a cancel()
 * made before that call is forgotten.
 */
package com.brirenix.photoscan;

import android.graphics.Bitmap;

import com.brirenix.bean.DiaryInfo;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.bitmap.leakcheck.LeakProfileImpl;
import com.brirenix.file.download.RandomFileDownManager;
import com.brirenix.file.download.listener.OnDownloadStausListener;
import com.brirenix.net.NetworkUtil;

public class DiaryLoadManager {

    private DiaryInfo diary;
    private Callback callback;
    /**
     * Written by cancel() on the caller's thread and read by the worker thread, hence volatile;
     * false means the pending download should not be started.
     */
    private volatile boolean isContinue = false;



    public DiaryLoadManager(DiaryInfo diary, Callback callback){
        this.diary = diary;
        this.callback = callback;
    }


    public void loadImage(){

        isContinue = true;

        new Thread(){
            public void run(){

                // First choice is the full-size image at getPath(), the same path the download
                // writes to, so a file from an earlier finished download is reused.
                Bitmap bitmap = BitmapGetter.getLocalBitmap(diary.getPath());

                if(CommonBitmapUtil.isUsable(bitmap)) {
                    LeakProfileImpl.getInstance().trackIt("Diary large bitmap", bitmap);
                    if(callback != null){
                        callback.onSuccess(bitmap);
                    }
                }else {

                    // The thumbnail goes out through onSuccess as a preview, and the flow goes on
                    // to the network checks instead of returning.
                    bitmap = BitmapGetter.getLocalBitmap(diary.getThumbPath());
                    if(CommonBitmapUtil.isUsable(bitmap) && callback != null){
                        callback.onSuccess(bitmap);
                    }

                    // connect types 0 and 1 mean no usable network
                    int type = NetworkUtil.getConnectType();
                    // Returns after the error, so a thumbnail already delivered stays the last
                    // image the callback receives.
                    if(type == 0 || type == 1){
                        if(callback != null) {
                            callback.onError("网络错误！");
                        }
                        return;
                    }

                    // Checked before taking the lock so that a cancelled load skips locking
                    // altogether.
                    if (isContinue) {
                        if( callback != null){
                            callback.onProgress(0, 100);
                        }


                        // Locks the same monitor as the synchronized cancel(), so the re-check and
                        // the downFile call cannot interleave with it: either cancel() runs after
                        // downFile was called and stops the task by URL, or the worker sees false
                        // here and never calls downFile.
                        synchronized (DiaryLoadManager.this) {
                        if (isContinue) {
                            if(callback != null) {
                                callback.onProgress(0, 100);
                            }
                            RandomFileDownManager.downFile(diary.imgUrl, diary.getPath(), new OnDownloadStausListener() {
                                @Override
                                public void onSuccess() {
                                    // The downloaded image is read back through diary.getBitmap();
                                    // an unusable result is reported as a download failure.
                                    Bitmap bitmap = diary.getBitmap();
                                    if (CommonBitmapUtil.isUsable(bitmap)) {
                                        LeakProfileImpl.getInstance().trackIt("Diary large bitmap", bitmap);
                                        if(callback != null){
                                            callback.onSuccess(bitmap);
                                        }
                                    }else {
                                        if(callback != null) {
                                            callback.onError("图片下载失败");
                                        }
                                    }
                                }

                                @Override
                                public void onProgress(long l, long l1) {
                                    if(callback != null) {
                                        callback.onProgress(l, l1);
                                    }
                                }

                                @Override
                                public void onError(String s) {
                                    if(callback != null) {
                                        callback.onError(s);
                                    }
                                }
                            });
                        }
                        }
                    }

                }

            }
        }.start();
    }

    public synchronized void cancel(){
        isContinue = false;
        // The task is found by imgUrl, the same key passed to downFile in loadImage().
        RandomFileDownManager.stopTask(diary.imgUrl);
    }

    public interface Callback{
        public void onSuccess(Bitmap bitmap);
        public void onError(String error);
        public void onThumb(Bitmap bitmap);
        public void onProgress(long current, long count);
    }

}
