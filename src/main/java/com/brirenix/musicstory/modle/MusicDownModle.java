/*
 * Downloads the music file for a chosen MusicInfo and reports progress, completion and failure
 * through DownCallback. Choosing a different track first stops every download still tracked in
 * musicList; an entry leaves that list only when its own success or error callback runs.
 */
package com.brirenix.musicstory.modle;

import com.brirenix.file.download.RandomFileDownManager;
import com.brirenix.file.download.listener.OnDownloadStausListener;
import com.brirenix.musicstory.bean.MusicInfo;

import java.util.LinkedList;

public class MusicDownModle {
	
	/**
	 * The last track requested; asking again for the same instance does nothing.
	 */
	private MusicInfo musicInfo;
	private LinkedList<MusicInfo> musicList = new LinkedList<MusicInfo>();
	private DownCallback callback;
	
	public void setCallback(DownCallback callback) {
		this.callback = callback;
	}
	
	public synchronized void stopDown(){
		for(int i=0;i<musicList.size();i++){
			RandomFileDownManager.stopTask(musicList.get(i).url);
		}
	}
	
	private synchronized void addMusicInfo(MusicInfo newInfo){
		musicList.add(newInfo);
	}
	
	private synchronized void removeMusicInfo(MusicInfo newInfo){
		musicList.remove(newInfo);
	}
	
	public void downMusic(final MusicInfo musicInfo){
		// The check compares references, so an equal but distinct MusicInfo object still starts a
		// new download.
		if(musicInfo != null && this.musicInfo != musicInfo){//不是当前的音乐
			stopDown();//取消当前文件下载
			final MusicInfo newInfo = musicInfo;
			if(newInfo != null){
				if(!musicList.contains(newInfo)){
					musicList.add(newInfo);
				}
				this.musicInfo = newInfo;
				RandomFileDownManager.downFile(newInfo.url, newInfo.getLocalPath(), new OnDownloadStausListener() {
					
					@Override
					public void onSuccess() {
						// Progress is set to 100 before the callbacks so listeners see a finished
						// track.
						newInfo.downProgress = 100;
						if(callback != null){
							callback.downProgressChange();//下载进度发生改变
							callback.downFinish(newInfo);//下载完成
						}
						removeMusicInfo(newInfo);
					}
					@Override
					public void onProgress(long progress, long totalSize) {
						// Whole-number percentage, e.g. 512 of 2048 bytes gives 25; listeners hear
						// only when that number changes.
						int downProgress = (int)((progress*100)/totalSize);
						if(downProgress != newInfo.downProgress){
							newInfo.downProgress = downProgress;
							if(callback != null){
								callback.downProgressChange();//下载进度发生改变
							}
						}
					}
					
					@Override
					public void onError(String error) {
						if(callback != null){
							callback.downError(newInfo);//下载失败
						}
						removeMusicInfo(newInfo);
					}
				});
			}
		}
	}
	
	public interface DownCallback{
		/**
		 * 下载进度发生改变
		 */
		public void downProgressChange();
		
		/**
		 * 下载失败
		 */
		public void downError(MusicInfo musicInfo);
		
		/**
		 * 下载完成
		 */
		public void downFinish(MusicInfo musicInfo);
	}

}
