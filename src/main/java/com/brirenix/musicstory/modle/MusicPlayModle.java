/*
 * Plays one downloaded MusicInfo at a time with a MediaPlayer, mirrors playback onto the track's
 * state field and notifies Callback of changes. playMusic works as a toggle: the same track or one
 * not yet downloaded stops playback, while a different downloaded track replaces the current
 * player. Playback starts asynchronously in onPrepared, and completion or an error returns the
 * track to idle and clears it.
 */
package com.brirenix.musicstory.modle;

import android.media.MediaPlayer;

import com.brirenix.musicstory.bean.MusicInfo;

public class MusicPlayModle implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	private MusicInfo musicInfo;
	private Callback callback;
	private MediaPlayer mediaPlayer;

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void playMusic(MusicInfo newMusic) {
		// Compares references, so asking for the playing track again stops it.
		if (musicInfo != newMusic) {// 播放音乐发生改变
			if (newMusic.downSuccess()) {// 下载成功才能播放,否则停止播放
				releaseMusic();// 停止上一首歌的播放
				if (musicInfo != null) {
					musicInfo.state = MusicInfo.State_Idle;// 音乐默认状态
				}
				musicInfo = newMusic;// 记录当前播放歌曲
				startPlay();// 开始当前播放
			} else {
				stopMusic();// 停止播放
			}
		} else {
			stopMusic();// 停止播放
		}
	}

	public MusicInfo getMusicInfo() {
		return musicInfo;
	}

	public void stopMusic() {
		releaseMusic();
		musicInfo = null;
	}

	/**
	 * Resets the track's state and frees the player but keeps musicInfo; stopMusic clears that
	 * separately.
	 */
	private void releaseMusic() {
		try {
			if (musicInfo != null) {
				musicInfo.state = MusicInfo.State_Idle;// 音乐默认状态
			}
			if (mediaPlayer != null) {
				// stop and reset run only on a playing player; release runs either way.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					mediaPlayer.reset();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}

		} catch (Exception e) {
		}
	}

	public void pauseMusic() {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			// The state changes and listeners are told even when no player exists, as long as a
			// track is set.
			if (musicInfo != null) {
				musicInfo.state = MusicInfo.State_Pause;
				if (callback != null) {
					callback.onPlayStateChange();
				}
			}
		} catch (IllegalStateException e) {
		}

	}

	public void restartMusic() {
		try {
			if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
				mediaPlayer.start();
			}
			if (musicInfo != null) {
				musicInfo.state = MusicInfo.State_Playing;
				if (callback != null) {
					callback.onPlayStateChange();
				}
			}
		} catch (IllegalStateException e) {
		}

	}

	private void startPlay() {
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setDataSource(musicInfo.getLocalPath());
			// Preparation is asynchronous, so the state stays unchanged until onPrepared starts
			// playback.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {// 当前音乐播放完毕
		releaseMusic();
		if (musicInfo != null) {
			musicInfo.state = MusicInfo.State_Idle;// 音乐默认状态
			musicInfo = null;
		}
		if (callback != null) {
			callback.onPlayStateChange();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {// 播放出错
		if (musicInfo != null) {
			musicInfo.state = MusicInfo.State_Idle;// 音乐默认状态
			musicInfo = null;
		}
		if (callback != null) {
			callback.onPlayStateChange();
		}
		// Returning false makes MediaPlayer also call onCompletion, which releases the player.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {// 音乐资源准备完毕
		try {
			// A null or different player means releaseMusic ran before preparation finished, so nothing starts.
			if (mediaPlayer != null && mp == mediaPlayer) {
				mediaPlayer.start();// 开始播放
				if (musicInfo != null) {
					musicInfo.state = MusicInfo.State_Playing;// 音乐播放状态
				}
				if (callback != null) {
					callback.onPlayStateChange();
				}
			}
		} catch (IllegalStateException e) {
		}

	}

	public interface Callback {
		public void onError();

		public void onPlayStateChange();// 播放状态改变
	}

}
