/*
 * Appends timestamped log lines, tagged with the device model and OS version, to a per-baby text
 * file under the app's SD path. log queues each write on a single-thread pool, and write is
 * synchronized, so lines are appended one at a time. getFile starts the file over once it exceeds
 * MaxFileSize, and getLogPath gives the same path for LogUploadUtil.
 */
package com.brirenix.log;

import android.os.Build;

import com.brirenix.MyApplication;
import com.brirenix.threadpool.SingleThreadPool;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志工具类
 */
public class LogUtil {

    /**
     * 512 * 1024 = 524288 bytes. The check runs before each write, so a file can end slightly
     * above this size.
     */
    private static final long MaxFileSize = 512 * 1024;//日志如果超过512kb就把现在的日志删除重新记录

    private static SingleThreadPool threadPool = new SingleThreadPool();

    public static void log(final String tag,final String msg){
        //当正在上传日志的时候，不记录
        if(LogUploadUtil.uploadThread != null){
            // Lines logged during an upload are dropped, not queued.
            return;
        }
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.write(LogUtil.time() + "-"+Build.MODEL+"-"+Build.VERSION.RELEASE+"-" + tag + " --> " + msg + "\n");
            }
        });
    }

    private static synchronized void write(String msg){
        try {
            // true opens the file in append mode. getFile is called for each write, so the size
            // check and directory creation happen every time.
            FileWriter fileWriter = new FileWriter(getFile(),true);
            try {
                fileWriter.write(msg);
            } finally {
                fileWriter.close();
            }
        }catch (IOException ex){
        }
    }

    public static String getFile(){
        String dirPath = MyApplication.getSDFilePath() + File.separator + "log";
        File dir = new File(dirPath);
        if(!dir.exists()){
            dir.mkdirs();
        }
        // Uses the current baby id, so after a switch to another baby the lines go to a different
        // file.
        String path = dirPath + File.separator + MyApplication.getBabyId()+"_log.txt";
        File file = new File(path);
        // Deleting the file here, before the append opens it, makes the next write start an empty
        // file.
        if(file.exists() && file.length() > MaxFileSize){
            file.delete();
        }
        return path;
    }

    /**
     * Unlike getFile, this takes the id as an argument and does not check the size or delete
     * anything.
     */
    public static String getLogPath(int babyId){
        String dirPath = MyApplication.getSDFilePath() + File.separator + "log";
        File dir = new File(dirPath);
        if(!dir.exists()){
            dir.mkdirs();
        }
        String path = dirPath + File.separator + babyId+"_log.txt";
        return path;
    }

    private static String time(){
        // The time is wrapped in brackets with a trailing space, ahead of the device and tag
        // fields.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        return "[" + df.format(new Date(System.currentTimeMillis())) + "] ";
    }
}
