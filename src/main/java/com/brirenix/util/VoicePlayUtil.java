/*
 * Plays voice messages through one MediaPlayer, as a toggle: passing the URL that is already
 * current stops playback. A file that exists locally plays at once. Otherwise the download path
 * from FileUtil is used if present, or a RandomFileDownThread fetches it and the finish callback
 * starts playback only if that URL is still current. currentPlayingFile is the shared state;
 * stopping, completion, a playback error and a download with no file clear it. releaseMediaPlayer
 * nulls the player, so no other method may be called after it.
 */
package com.brirenix.util;

import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brirenix.MyApplication;
import com.brirenix.file.download.RandomFileDownThread;
import com.brirenix.file.download.listener.OnDownloadStausListener;
import com.brirenix.file.download.listener.OnFinishCallback;

import java.io.File;

/**
 * 用于播放语音消息
 */
public class VoicePlayUtil {
    
    /**
     * Created once per instance and reused through reset() on each play.
     */
    private MediaPlayer mPlayer = new MediaPlayer();
    private ImageView currentPlayingIV;
    private ImageView currentVoiceIconIV;
    private ProgressBar currentProcBar;
    /**
     * Holds the requested URL, not the path of the downloaded file.
     */
    private String currentPlayingFile; //当前播放的语音地址
    private RandomFileDownThread voiceDownThread = null; //语音文件下载线程
    
    public interface PlayCallback {
        /**
         * playVoice处理完成后回调
         */
        void onPlayVoice();
        
        /**
         * 语音文件下载结束
         */
        void onDownloadFinished();
        
        /**
         * 播放结束或播放出错
         */
        void onPlayCompleted();
    }
    
    /**
     * 播放语音，再次传入当前播放的地址时停止
     */
    public void playVoice(final String fileUrl, final PlayCallback callback) {
        // Any earlier playback and pending download are stopped first, so a toggle call only has
        // to clear the state.
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        if (voiceDownThread != null && voiceDownThread.isAlive()) {
            voiceDownThread.cancel();
        }
        
        if (StringUtil.equal(currentPlayingFile, fileUrl)) {//停止
            currentPlayingFile = null;
        } else {
            currentPlayingFile = fileUrl;
            // fileUrl is first treated as a local path; a URL will not exist as a file and falls
            // through to the download path.
            if (new File(fileUrl).exists()) {
                startPlayVoice(fileUrl, callback);
            } else {
                final String downloadVoicePath = FileUtil.getDownloadVoicePath(fileUrl);
                if (new File(downloadVoicePath).exists()) {
                    startPlayVoice(downloadVoicePath, callback);
                } else {
                    voiceDownThread = new RandomFileDownThread(fileUrl, downloadVoicePath, new OnFinishCallback() {
                        
                        @Override
                        public void onFinish(String netUrl) {
                            // The user may have chosen another message, or tapped this one again,
                            // while it downloaded; in that case it must not start playing.
                            if (fileUrl.equals(currentPlayingFile)) { //如果在后面的过程中用户又停止
                                if (new File(downloadVoicePath).exists()) {
                                    // A null player means releaseMediaPlayer already ran;
                                    // returning also skips onDownloadFinished.
                                    if (mPlayer == null) {
                                        return;
                                    }
                                    startPlayVoice(downloadVoicePath, callback);
                                } else {
                                    currentPlayingFile = null;
                                }
                            }
                            // Fires whether or not playback started, except after the player was
                            // released.
                            callback.onDownloadFinished();
                        }
                    });
                    voiceDownThread.setListener(new OnDownloadStausListener() {
                        
                        @Override
                        public void onSuccess() {
                            
                        }
                        
                        @Override
                        public void onProgress(long downStartIndex, long downEndIndex) {
                        
                        }
                        
                        @Override
                        public void onError(String errMsg) {
                        
                        }
                        
                    });
                    voiceDownThread.start();
                    
                }
            }
        }
        // Called at once on every call, before any download has finished.
        callback.onPlayVoice();
    }
    
    /**
     * Resets and prepares the player synchronously, then starts it. Completion or any failure
     * clears currentPlayingFile and calls onPlayCompleted, and a failure also shows a toast.
     */
    private void startPlayVoice(String path, final PlayCallback callback) {
        try {
            mPlayer.reset();
            mPlayer.setDataSource(path);
            mPlayer.prepare();
            mPlayer.start();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    currentPlayingFile = null;
                    callback.onPlayCompleted();
                }
            });
            
        } catch (Exception e) {
            currentPlayingFile = null;
            callback.onPlayCompleted();
            MyApplication.getInstance().toastString("播放出错");
        }
    }
    
    /**
     * Cancels any download, stops and releases the player, then nulls it; isPlaying, onPause and
     * playVoice must not be called after this.
     */
    public void releaseMediaPlayer() {
        if (voiceDownThread != null && voiceDownThread.isAlive()) {
            voiceDownThread.cancel();
        }
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        mPlayer.release();
        mPlayer = null;
    }
    
    public String getCurrentPlayingFile() {
        return currentPlayingFile;
    }
    
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }
    
    /**
     * currentPlayingFile is cleared only when sound was actually playing; a download that was
     * merely cancelled leaves it set.
     */
    public void onPause() {
        if (voiceDownThread != null && voiceDownThread.isAlive()) {
            voiceDownThread.cancel();
        }
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
            currentPlayingFile = null;
        }
    }
    
}
