/*
 * Plays a looping background track for an effect type, using the given file path when there is one
 * and otherwise an asset name looked up for the type. One MediaPlayer is kept, resumed for the
 * same track and rebuilt for a new one.
 */
package com.brirenix.media.music;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.brirenix.media.cool.module.CoolFactory;
import com.brirenix.util.StringUtil;

/**
 * 拍摄特效的背景音乐，循环播放。下载的特效用它自己的音乐文件(musicPath)，内置特效用
 * CoolFactory.getCoolMusicName 给出的 assets 里的音乐；特效没有音乐时暂停
 */
public class CameraMusicManager {

	private Context context;
	private MediaPlayer player;
	private String currentMusic;

	public CameraMusicManager(Context context) {
		this.context = context;
	}

	/**
	 * 同一首音乐已暂停时继续播放，换了音乐则从头播放新的
	 */
	public void playMusic(String coolType, String musicPath) {
		String assetName = null;
		String music = musicPath;
		// An empty path falls back to the asset; assetName stays null when a path is used, which
		// picks the data source below.
		if (StringUtil.isEmpty(music)) {
			assetName = CoolFactory.getCoolMusicName(coolType);
			music = assetName;
		}
		if (StringUtil.isEmpty(music)) {
			pausePlay();
			return;
		}
		// Same track: resume if paused instead of restarting.
		if (player != null && StringUtil.equal(music, currentMusic)) {
			if (!player.isPlaying()) {
				player.start();
			}
			return;
		}
		release();
		try {
			player = new MediaPlayer();
			if (assetName != null) {
				AssetFileDescriptor afd = context.getAssets().openFd(assetName);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(musicPath);
			}
			player.setLooping(true);
			player.prepare();
			player.start();
			currentMusic = music;
		} catch (Exception e) {
			// Any failure to open or prepare leaves no player and clears currentMusic, so the next
			// call starts over.
			release();
		}
	}

	public void pausePlay() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		currentMusic = null;
	}
}
