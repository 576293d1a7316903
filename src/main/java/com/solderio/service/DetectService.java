/*
 * Scans camera media on a background DetectThread. For each file not yet recorded in DetectTable,
 * it hashes the file, runs DetectUtil.detectMedia, records the result and broadcasts progress.
 * onStartCommand starts a thread on the "begin" command and sets the stop flag on the "end"
 * command. The thread and the service share the list, counters and daily-reminder fields without
 * locking. Broadcasts, notifications and stopSelf are posted to the Handler created in onCreate,
 * so they run on that thread. After scanning, the thread may show a once-a-day reminder, hashes
 * non-camera media unless stopped, and stops the service.
 */
package com.solderio.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;

import com.solderio.upload.UploadingDynamic;
import com.brirenix.MyApplication;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.common.FileMD5;
import com.brirenix.db.DetectTable;
import com.brirenix.db.PhotoTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.detect.DetectUtil;
import com.brirenix.media2.log.MLogger;
import com.brirenix.mess.DetectData;
import com.brirenix.notification.CommonNotifyUtil;
import com.brirenix.util.DateUtil;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.altezo.bean.PhotoInfo;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;

/**
 * 此服务负责扫描宝宝照片
 */
public class DetectService extends Service {

    /**
     * Null until the first "begin" command; it is replaced only when no thread is alive.
     */
    private DetectThread detectThread = null;
    /**
     * Reassigned by the scan thread on every pass, and read from onStartCommand to tell whether a
     * live thread still has files to process.
     */
    private ArrayList<PhotoInfo> cameraMediaList = new ArrayList<PhotoInfo>();
    private int detectSize = 0;
    /**
     * Index of the file currently being examined; it feeds the "detect_num" progress value.
     */
    private int currentSize = 0;
    /**
     * Files found to be a baby and not marked isUpload within one detectMedia pass; reset to zero
     * at the start of each pass.
     */
    private  int babyCount =0;
    private Handler handler;
    /**
     * Row count of DetectTable at the start of a pass, added to list sizes and indexes to build
     * the progress totals.
     */
    private int detectedSize =0;
    /**
     * Set only by a "begin" command with the notify flag; the thread consumes and clears it once
     * its scan loop ends.
     */
    private boolean takePhotoEveryDay = false;
    private int dailyBabyId =0;
    private String dailyMessage ="";


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, so every Runnable posted from the worker threads runs on the
        // service's creating thread.
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String method = "";
        // A null intent or missing extras throws here, and the command is ignored apart from the
        // superclass call.
        try {
            method = intent.getExtras().getString("com.brirenix.detect.method");
        } catch (Exception e) {
            return super.onStartCommand(intent, flags, startId);
        }
        if (method.equals("com.brirenix.detect.begin")){
            boolean notifyWhenNoDetected = intent.getBooleanExtra("com.ralmeza.brirenix.detect.notify_when", false);
            if (notifyWhenNoDetected){
                takePhotoEveryDay = true;
                dailyBabyId = intent.getIntExtra("com.ralmeza.brirenix.detect.daily_baby_id", 0);
                dailyMessage = intent.getStringExtra("com.ralmeza.brirenix.detect.daily_message");
            }
            // A new thread starts only when none exists or the previous one has cleared isAlive,
            // so repeated "begin" commands do not start parallel scans.
            if (detectThread == null || !detectThread.isAlive) {
                detectThread = new DetectThread();
                detectThread.start();
            }else if (cameraMediaList == null || cameraMediaList.size() == 0){
                new Thread(){
                    @Override
                    public void run() {
                        int scanNum = DetectTable.getDetectedCount();
                        Intent intent = new Intent("com.brirenix.detect_action");
                        intent.putExtra("scan_num", scanNum);
                        //结束扫描
                        intent.putExtra("com.brirenix.detect.end", true);
                        sendDetectBroadCast(intent);
                    }
                }.start();
            }
        }else if (method.equals("com.brirenix.detect.end")) {
            MLogger.log("DetectService", "onStartCommand() : recv cmd END_DETECT. .systemTimeMs=" + System.currentTimeMillis());
            // Only sets the stop flag; the thread exits after its current step, between files or
            // before detection.
            if (detectThread != null)
                detectThread.stopDetect();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Posting keeps broadcasts from worker threads in the order they were posted, on the Handler's
     * thread.
     */
    private void sendDetectBroadCast(final Intent intent){
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(intent);
            }
        });
    }


    /**
     * 扫描照片的线程
     */
    class DetectThread extends Thread {

        /**
         * Cleared by stopDetect. Once false, detectMedia breaks out, the outer loop ends and the
         * non-camera hashing is skipped.
         */
        private volatile boolean isContinue = true;
        /**
         * Polled by onStartCommand; cleared at the end of run and by interrupt.
         */
        public volatile boolean isAlive = false;

        @Override
        public void interrupt() {
            super.interrupt();
            isAlive = false;
        }

        @Override
        public void run() {
            super.run();
            isAlive = true;
            // Each pass lists the camera media again, so files that appear during a pass are seen
            // by the next one. The loop repeats while the new listing is non-empty and no stop was
            // requested.
            detectedSize = DetectTable.getDetectedCount();
            cameraMediaList = FileUtil.getCameraMedias();
            detectSize = cameraMediaList.size();
            while (isContinue && cameraMediaList != null && detectSize > 0) {
                detectMedia();
                detectedSize = DetectTable.getDetectedCount() ;
                cameraMediaList = FileUtil.getCameraMedias();
                detectSize = cameraMediaList.size();
            }
            Intent intent = new Intent("com.brirenix.detect_action");
            // "scan_num" is the size of the remaining listing plus the rows recorded in
            // DetectTable.
            intent.putExtra("scan_num", cameraMediaList.size() + detectedSize);
            //结束扫描
            intent.putExtra("com.brirenix.detect.end", true);
            sendDetectBroadCast(intent);

            //每日拍摄提醒，每个宝宝每天只显示一次
            if (takePhotoEveryDay){
                takePhotoEveryDay = false;
                // The key includes the baby id, and the stored value is the day from
                // DateUtil.getDateByTime. The reminder therefore shows at most once per day for
                // each baby id.
                long lastShowTime = SharedPrefer.getLong("com.ralmeza.brirenix.detect.last_show_every_day_take_photo" + dailyBabyId,0);
               if (lastShowTime != DateUtil.getDateByTime(System.currentTimeMillis())) {
               SharedPrefer.setLong("com.ralmeza.brirenix.detect.last_show_every_day_take_photo" + dailyBabyId,
                       DateUtil.getDateByTime(System.currentTimeMillis()));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String message = dailyMessage;
                        if (StringUtil.isEmpty(message)){
                            String[] msgs = {"今天的宝宝什么样，快来拍段视频记下来哦", "今天和宝宝合影了吗，快来拍下", "今天很忙，但也要记得随手拍个宝宝视频"};
                            // Falls back to one of three fixed messages by current millis mod 3;
                            // for example, a time ending in 1000 ms gives 1000 % 3 = 1, the second
                            // message.
                            long choose = System.currentTimeMillis() % 3;
                            message  = msgs[(int)choose];
                        }
                        Intent intent = new Intent();
                        intent.setClassName("com.ralmeza.brirenix", "com.brirenix.activity.BabyMainActivity");
                        intent.putExtra("umeng_push_type", 5);
                        intent.putExtra("babyId", dailyBabyId);
                        intent.putExtra("message", dailyMessage);
                        CommonNotifyUtil.showNotifycation(DetectService.this, "每日拍摄", message, intent, CommonNotifyUtil.DetectNotifyId, true);
                    }
                });
               }
            }

            // Hashing non-camera media runs only when the scan was not stopped.
            if (isContinue)
            computeUnCameraMd5();
            cameraMediaList.clear();
            // stopSelf is posted to the Handler's thread, while isAlive is cleared right here on
            // the worker thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            });
            isAlive = false;
        }

        /**
         * 停止扫描宝宝照片
         */
        public void stopDetect() {
            isContinue = false;
        }

        /**
         * 计算非相机目录媒体文件的MD5并插入数据库
         */
        private void computeUnCameraMd5(){
            // Hashes each non-camera file and drops files whose hash is empty. Inserts go in
            // batches of 10, with a final smaller batch; for example, 23 hashed files give inserts
            // of 10, 10 and 3.
            ArrayList<PhotoInfo> _cameraList = FileUtil.getUnCameraMedias();
            ArrayList<PhotoInfo> tempList = new ArrayList<PhotoInfo>();
            for (int i = 0; i < _cameraList.size(); i++){
                PhotoInfo info = _cameraList.get(i);
                info.md5 = FileMD5.getFileMD5String(info.path_absolute);
                if (!StringUtil.isEmpty(info.md5)){
                    tempList.add(info);
                    if (tempList.size() >= 10){
                        DetectTable.insertPhotoInfo(tempList);
                        tempList.clear();
                    }
                }
            }
            if (tempList.size() > 0){
                DetectTable.insertPhotoInfo(tempList);
                tempList.clear();
            }
        }


        /**
         * 扫描媒体文件
         */
        private void detectMedia(){
            // Per-pass counters are reset so milestone notifications and the summary count only
            // this pass's files.
            currentSize = 0;
            babyCount = 0;
            for (int i = 0; i < cameraMediaList.size(); i++){
                currentSize = i;
                // Checked before each file. A stop leaves the list uncleared and skips the summary
                // notification below.
                if (!isContinue)break;
                PhotoInfo info = cameraMediaList.get(i);
                // ch first holds the DetectTable count for this path, then is reused for the
                // detector result.
                int ch = DetectTable.getDetectedCountByPath(info.getPath_absolute());
                //只检测尚未扫描过的文件
                if (ch == 0){
                    try {
                        // A hash already present on the listing entry is reused instead of reading
                        // the file again.
                        if (StringUtil.isEmpty(info.md5)){
                            info.md5 = FileMD5.getFileMD5String(info.getPath_absolute());
                        }

                        // Breaking here also skips the sleep and the DetectTable insert below, so
                        // this file stays unrecorded for a later scan.
                        if (!isContinue)break;

                        // A file that could not be hashed is marked not-baby without calling the
                        // detector.
                        if (StringUtil.isEmpty(info.md5)){
                            info.baby_type = PhotoInfo.TYPE_NOT_BABY;
                        }else {
                            ch = DetectUtil.detectMedia(info);

                            // Only a detector result of 1 counts as a baby; every other value,
                            // including errors, is treated as not-baby.
                            if (ch == 1) {
                                UmengEvent.sendCountData("detect_baby_count");
                                info.baby_type = PhotoInfo.TYPE_BABY;
                            }else{
                                info.baby_type = PhotoInfo.TYPE_NOT_BABY;
                            }
                        }

                       //检测照片是否可以列入上传队列中
                        boolean container = false;
                        boolean uploading = false;
                        // A baby photo whose hash is already in PhotoTable, or whose path is in
                        // the uploading list, is added to the ignore file for the current baby. No
                        // photo_url is attached for it.
                        if (ch == 1) {
                            try {
                                // A failing lookup counts as not contained.
                                container = PhotoTable.ContainMd5(info.md5);
                            } catch (Exception e) {
                            }
                            ArrayList<String> uploadingList = UploadingDynamic.getAllUploadingPath();
                            if (uploadingList != null) {
                                try {
                                    uploading = uploadingList.contains(info.path_absolute);
                                } catch (Exception e) {
                                }
                            }
                            if (container || uploading) {
                                //向文本文件中添加忽略路径信息
                                DetectTable.addIgnorePathToFile(info.path_absolute, MyApplication.getBabyId());
                            }
                        }

                        //发送广播
                        Intent intent = new Intent("com.brirenix.detect_action");
                        // Example: with detectedSize 100, a list of 40 and index 5, scan_num is
                        // 140 and detect_num is 105.
                        intent.putExtra("scan_num", cameraMediaList.size() + detectedSize);
                        intent.putExtra("detect_num", currentSize + detectedSize);
                        // Only new baby photos, meaning not stored and not uploading, are attached
                        // to the broadcast, marked chosen and added to DetectData.
                        if (!container && !uploading && ch == 1){
                            intent.putExtra("photo_url", info);
                            info.choose = true;
                            DetectData.add(info);
                        }

                        sendDetectBroadCast(intent);
                        // Counts baby results with isUpload false, including photos that were
                        // suppressed above as contained or uploading.
                        if (ch == 1 && !info.isUpload){
                            babyCount++;
                        }
                        //在此通知栏进行通知

                        if (babyCount == 50 || babyCount == 100 || babyCount == 200 || babyCount == 400 || babyCount == 800) {
                            handler.post(new Runnable() {
                                //在此处将照片转换成Bitmap对象
                                Bitmap bitmap = CommonBitmapUtil.getBitmap(info.path_absolute, 200);
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    intent.setClassName("com.ralmeza.brirenix", "com.brirenix.activity.BabyAddPhotoActivity");
                                    intent.putExtra("detectNotify", true);
                                    if (CommonBitmapUtil.isUsable(bitmap)) {
                                        CommonNotifyUtil.showNotificationWithPicture(DetectService.this, "发现" + babyCount + "张新的宝宝照片",
                                                "新照片快加入" + MyApplication.getBabyName() + "的成长相集吧。", intent, CommonNotifyUtil.DetectNotifyId, bitmap, false);
                                    }else{
                                        CommonNotifyUtil.showNotifycation(DetectService.this, "发现" + babyCount + "张新的宝宝照片",
                                                "新照片快加入" + MyApplication.getBabyName() + "的成长相集吧。", intent, CommonNotifyUtil.DetectNotifyId, false);
                                        // When the image cannot be used, a text-only notification
                                        // is shown and a handled exception is reported to the
                                        // crash service.
                                        CrashReport.postCatchedException(new Throwable("the detectNotify's bitmap is unusable !"));
                                    }
                                }
                            });
                        }

                    } catch (Exception e) {
                    }
                }
                // Pauses 50 ms after every file, whether or not it was newly checked.
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                }
                // Runs for every file that did not hit a break, including files already found in
                // DetectTable and files whose detection threw.
                DetectTable.insertPhotoInfo(info);
            }
            // The summary notification runs only after a full pass. It uses the last entry of
            // DetectData.babyPhotoList as the picture and shows nothing if that list is empty.
            if (isContinue) {
                cameraMediaList.clear();
                if (babyCount > 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setClassName("com.ralmeza.brirenix", "com.brirenix.activity.BabyAddPhotoActivity");
                            intent.putExtra("detectNotify", true);
                            if (DetectData.babyPhotoList.size() > 0) {
                                Bitmap bitmap = CommonBitmapUtil.getBitmap(DetectData.babyPhotoList.get(DetectData.babyPhotoList.size() - 1).path_absolute, 200);
                                if (CommonBitmapUtil.isUsable(bitmap)) {
                                    CommonNotifyUtil.showNotificationWithPicture(DetectService.this, "发现" + babyCount + "张新的宝宝照片",
                                            "新照片快加入" + MyApplication.getBabyName() + "的成长相集吧。", intent, CommonNotifyUtil.DetectNotifyId, bitmap, false);
                                }else {
                                    CommonNotifyUtil.showNotifycation(DetectService.this, "发现" + babyCount + "张新的宝宝照片",
                                            "新照片快加入" + MyApplication.getBabyName() + "的成长相集吧。", intent, CommonNotifyUtil.DetectNotifyId, false);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

}
