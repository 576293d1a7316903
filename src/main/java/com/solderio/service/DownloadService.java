/*
 * Downloads a file over HTTP on a DownloadThread, resuming with Range requests from the byte count
 * already written. The thread retries while the connect type is 2 and reports the result by key
 * through DownloadCallback. The service itself only creates a synchronized thread map. The map,
 * the running counter and the lock are package-visible so DownloadCallbackHandler can update them.
 */
package com.solderio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.brirenix.net.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service {
	//各项下载任务里必须加上参数key来标识哪个任务结束了
	public class DownloadThread extends Thread {
		private String url;
        private String filePath;
        private String  sourceMd5;
        /**
         * Used both as the end of the Range header and as the completion threshold.
         */
        private long fileLength; //文件的总大小
        /**
         * Bytes written so far; it is both the file offset for the next write and the start of the
         * next Range.
         */
        private long completeSize = 0;
        /**
         * The first downVideo call deletes any existing file and creates an empty one; later calls
         * resume into it.
         */
        private boolean bFirstDownload = true;
        private DownloadCallback callback;
        private boolean  bCompleted = false;
		
		public DownloadThread(String md5, String url, String filePath, long fileLength, DownloadCallback cb) {
            this.sourceMd5 = md5;
			this.url = url;
			this.filePath = filePath;
			this.fileLength = fileLength;
            this.callback = cb;
		}
		
        @Override
        public void run() {
            super.run();

            Log.d("zxf", "download thread begin, url:" + url);

            // Loops until bCompleted is set. While the connect type is not 2 it polls every 50 ms;
            // a transfer that stops early is retried from completeSize.
            while(!bCompleted){
                 if(NetworkUtil.getConnectType()  == 2){
                     downVideo();
                 }else{
                     try {
                         Thread.sleep(50);
                     } catch (InterruptedException e) {
                     }
                 }
            }
        }

        private void downVideo(){
            File file = new File(filePath);
            if (bFirstDownload) {
                bFirstDownload = false;
                if (file.exists()) {
                    file.delete();
                }
                File folder = new File(filePath).getParentFile();
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                try {
                    file.createNewFile();
                } catch (IOException e) {
                }
            }
            InputStream is = null;
            RandomAccessFile raf = null;
            try {
                URL uri = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
                conn.setConnectTimeout(2 * 1000);
                //下载指定的大小
                conn.setRequestProperty(
                        "Range", "bytes=" + completeSize + "-" + fileLength);
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    // The range was ignored and the full body follows, so write from the start.
                    completeSize = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    // Any status other than 200 or 206 ends the task and reports onError.
                    bCompleted = true;
                    callback.onError(sourceMd5);
                    return;
                }
                is = conn.getInputStream();
                //设置写入到文件 completeSize就是文件的指针，断点续传就靠它了
                raf = new RandomAccessFile(file, "rwd");
                raf.seek(completeSize);

                //每次读取的长度
                int length = 0;
                byte[] b = new byte[1024 * 4];
                // The read loop also stops when the connect type changes from 2, which leaves
                // completeSize short so that run calls downVideo again.
                while (NetworkUtil.getConnectType()  == 2 && (length = is.read(b)) != -1) {
                    //写入到文件中
                    raf.write(b, 0, length);
                    //更新下载进度
                    completeSize += length;
                }
                //设置当完成大小，变成文件的大小完成时完成下载任务
                if (completeSize >= fileLength){
                    // The key passed to the callbacks is the source MD5 given to the constructor.
                    bCompleted = true;
                    callback.onFinish(sourceMd5);
                }
            } catch (MalformedURLException e) {
                // A malformed URL ends the task with onError. Other exceptions leave bCompleted
                // false so that run retries.
                bCompleted = true;
                callback.onError(sourceMd5);
            } catch (Exception e) {
            } finally {
                try {
                    if (raf != null) {
                        //关闭输入输出流
                        raf.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    // onError also fires when closing a stream throws; other transfer failures are
                    // swallowed and retried by run.
                    callback.onError(sourceMd5);
                }
            }
        }
	 }

    public interface DownloadCallback{
        void onFinish(String key);
        void onError(String key);
    }
	
	public final static String PHOTO_OBJ = "photo";
	/**
	 * Keyed by the same key the callbacks receive; it is only created in onCreate and stays null
	 * before that.
	 */
	Map<String, Thread> downThreadmap;
    /**
     * Decremented by the callbacks while holding mapSyncObj.
     */
    int RunningThreadsCount = 0;
    /**
     * A static flag set through setIdle; nothing in this class reads it.
     */
    public static boolean bIdle = true;
    Object mapSyncObj = new Object();

    public static void setIdle(boolean bIdle) {
        DownloadService.bIdle = bIdle;
    }

    @Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The map is wrapped as synchronized so single operations on it from download threads are
		// serialized.
		downThreadmap = Collections.synchronizedMap(new HashMap<String , Thread>());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

}
