/*
 * Keeps the files under three storage directories within a size budget and reports storage
 * figures, at most once per hour. clearMemory starts a single background ClearThread that gathers
 * the files, warns through a Toast posted to the caller's Handler when free space is low, and
 * deletes older files once their total passes the budget. checkMemory gathers the same files
 * synchronously and hands the sizes to a callback. Both share lastClearTime, so a run of either
 * one suppresses the other for the next hour.
 */
package com.brirenix.memory;

import android.content.Context;
import android.os.Handler;
import android.os.StatFs;
import android.widget.Toast;

import com.brirenix.MyApplication;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * @Description: 宝宝云缓存管理
 */
public class MemoryUtil {

    /**
     * Time in milliseconds when the last check started; 0 lets the first call through.
     */
    private static long lastClearTime = 0;//记录上次清理时间

    /**
     * Sorts newest first: a later createTime compares as smaller, so times 5, 9, 7 sort to 9, 7,
     * 5.
     */
    public static Comparator<FileInfo> fileInfoComparator=new Comparator<FileInfo>() {
        @Override
        public int compare(FileInfo fileInfo, FileInfo fileInfo2) {
            if (fileInfo.createTime < fileInfo2.createTime) {
                return 1;
            } else if (fileInfo.createTime > fileInfo2.createTime) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Non-null while a ClearThread runs; the thread clears it in its finally block so a later call
     * can start another.
     */
    private static ClearThread clearThread;

    public static void clearMemory(Handler handler, Context context) {
        long now = System.currentTimeMillis();
        if (clearThread != null) {
            return;
        }
        // 3,600,000 ms; the timestamp is recorded before the thread starts, so a failed run still
        // waits the full hour.
        if (now - lastClearTime > 1000 * 60 * 60) {//每1个小时才进行一次文件检查
            lastClearTime = now;
            clearThread = new ClearThread(handler, context);
            clearThread.start();
        }
    }

    /**
     * 获取本应用所有文件
     * @param filePathList
     */
    public static void getRalmeZaFileList(Context context, List<FileInfo> filePathList) {
        // Any exception, such as a null external directory, ends collection silently and leaves
        // the files gathered so far in the list.
        try {
            //sd卡
            FileUtil.getFileList(new File(Storages.sdPath), filePathList);
            //指定存储目录
            String filePath = context.getExternalFilesDir(null).getAbsolutePath();
            //缓存
            String cachePath = context.getExternalCacheDir().getAbsolutePath();
            FileUtil.getFileList(new File(cachePath), filePathList);
            FileUtil.getFileList(new File(filePath), filePathList);
        } catch (Exception ex) {
        }
    }

    static class ClearThread extends Thread {

        private Handler handler;
        private Context context;

        public ClearThread(Handler handler, Context context) {
            this.handler = handler;
            this.context = context;
        }

        @Override
        public void run() {
            super.run();
            try {
                String dirPath = MyApplication.getFilePath();
                if (StringUtil.isEmpty(dirPath)) {
                    // The Toast is posted to the Handler instead of being shown from this worker
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "SD卡错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                LinkedList<FileInfo> filePathList = new LinkedList<>();
                getRalmeZaFileList(MyApplication.getInstance(), filePathList);

                String path = MyApplication.getFilePath();
                StatFs stat = new StatFs(path);
                long blockSize = stat.getBlockSize();
                final long totalSize = blockSize * stat.getBlockCount();
                final long availableSize = blockSize * stat.getAvailableBlocks();
                if (totalSize > 0) {
                    // Integer percentage of free space, e.g. 5 GiB free of 64 GiB gives 7, which
                    // is at most 10 and triggers the warning.
                    final long pecent = availableSize * 100 / totalSize;
                    if (pecent <= 10) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "内部存储剩余" + pecent + "%, 请清理存储", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                long usedSize = 0;
                for (int i = 0; i < filePathList.size(); i++) {
                    usedSize += filePathList.get(i).fileSize;
                }
                // The budget defaults to 400 MiB (419,430,400 bytes) and, when the volume size is
                // known, is capped at a fifth of it: a 1 GiB volume gives 214,748,364 bytes.
                long canUsedSize = 1024 * 1024 * 400;
                if (totalSize > 0) {
                    canUsedSize = Math.min(totalSize / 5, canUsedSize);
                }
                if (usedSize > canUsedSize) {
                    Collections.sort(filePathList, fileInfoComparator);
                    long size = 0;
                    // After sorting newest first, files are kept until their running total exceeds
                    // three quarters of the budget; that file and every later one in the list are
                    // deleted. With a 400 MiB budget the keep limit is 300 MiB, so sizes 200, 100,
                    // 50 MiB give totals 200, 300, 350 and only the third is deleted.
                    long delSize = canUsedSize * 3 / 4;
                    for (int i = 0; i < filePathList.size(); i++) {
                        FileInfo fileInfo = filePathList.get(i);
                        size += fileInfo.fileSize;
                        if (size > delSize) {
                            FileUtil.deleteFile(fileInfo.path);
                        }
                    }
                }
            } catch (Exception ex) {
                // Errors go to the crash reporter instead of propagating; finally still releases
                // the running slot.
                CrashReport.postCatchedException(ex);
            } finally {
                clearThread = null;
            }
        }
    }

    /**
     * Receives the volume's total and free bytes plus the summed size of the gathered files, or an
     * error message.
     */
    public interface CheckMemoryCallback{
        void backCacheSize(long diskTotalSize, long diskFreeSize, long daoyunCacheSize);
        void onError(String msg);
    }

    public static void checkMemory(CheckMemoryCallback callback){
        try{
            long now = System.currentTimeMillis();
            // Within the hour the method returns without calling either callback method.
            if (now - lastClearTime < 1000 * 60 * 60) {//每1个小时才进行一次文件检查
                return;
            }
            lastClearTime = now;
            String dirPath = MyApplication.getFilePath();
            if (StringUtil.isEmpty(dirPath)) {
                if(callback!=null){
                    callback.onError("SD卡检测失败");
                }
                return;
            }
            File dir = new File(dirPath);
            LinkedList<FileInfo> filePathList = new LinkedList<>();
            getRalmeZaFileList(MyApplication.getInstance(), filePathList);
            long usedSize = 0;
            for (int i = 0; i < filePathList.size(); i++) {
                usedSize += filePathList.get(i).fileSize;
            }
            String path = MyApplication.getFilePath();
            StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSize();
            final long totalSize = blockSize * stat.getBlockCount(); //sd卡大小
            final long availableSize = blockSize * stat.getAvailableBlocks();//sd卡可用大小
            if(callback!=null){
                callback.backCacheSize(totalSize, availableSize, usedSize);
            }
        }catch (Exception ex){
            CrashReport.postCatchedException(ex);
        }
    }
}
