/*
 * Supplies music story template data from the network or a serialized file cache and announces the
 * outcome by posting a MusicTplResult on the event bus. getMusicData goes to the network when the
 * last successful fetch is over an hour old and otherwise reads the cache, which falls back to the
 * network when empty. The network reply arrives in onEvent, which saves the timestamp and cache on
 * success and falls back to the cache on failure. destroy must be called, since the constructor
 * registers the object as a subscriber.
 */
package com.brirenix.musicstory.modle;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.RescodeType;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.musicstory.bean.MusicTplResult;
import com.brirenix.net.okhttp.eventbus.MusicStoryTplEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MusicDataModle {

	/**
	 * Set for a whole request and cleared at each final outcome, so calls made while a request
	 * runs are ignored.
	 */
	private boolean isGettingMusicData = false;

	private static final String MUSIC_STORY_TPL = "music_story_tpl";

	public MusicDataModle() {
		EventBus.getDefault().register(this);// 注册事件订阅者
	}

	public void destroy() {
		EventBus.getDefault().unregister(this);
	}

	public void getMusicData() {
		if (!isGettingMusicData) {// 防止重复调用,防止同时多个请求
			isGettingMusicData = true;
			long lastTimemillis = SettingShareedPrefer.getLong(
					MUSIC_STORY_TPL, 0);
			long currentTimemillis = System.currentTimeMillis();
			// With no saved timestamp the default 0 sends the call to the network; a fetch 30
			// minutes ago gives 1,800,000 ms, not above 3,600,000, so the cache is read.
			boolean refresh = (currentTimemillis - lastTimemillis) > 60 // 刷新时间限制 一小时
					* 60
					* 1000;
			if (refresh) {
				getNetMusicTpl();// 拉取服务端的音乐故事数据
			} else {
				getNetLocalMusicTpl(true);// 先拉本地的音乐数据
			}
		}
	}

	private void getNetMusicTpl() {
		MusicStoryTplEvent.request();
	}

	public void onEvent(MusicStoryTplEvent actionEvent) {
		if (actionEvent.rescode == RescodeType.SUCCESS && actionEvent.result != null) {// 拉取数据成功
			SettingShareedPrefer.setLong(MUSIC_STORY_TPL,
					System.currentTimeMillis());
			// 保存本地数据
			saveMusicTpl(actionEvent.result);
			EventBus.getDefault().post(actionEvent.result);// 发送成功通知事件
			isGettingMusicData = false;
		} else {
			// 失败 拉取本地数据
			getNetLocalMusicTpl(false);
		}
	}

	/**
	 * 保存拉取的数据到本地
	 * 
	 * @param musicTplResult
	 */
	private static void saveMusicTpl(MusicTplResult musicTplResult) {
		// Only successful results are written, so a failure never overwrites cached data.
		if (musicTplResult == null || musicTplResult.rescode != RescodeType.SUCCESS) {
			return;
		}
		try {
			File fileDir = new File(Storages.MusicPath);// 缓存文件夹
			if (!fileDir.exists() || !fileDir.isDirectory()) {// 当缓存文件夹不存在时 重新创建
				fileDir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		FileOutputStream fos = null;
		try {

			fos = new FileOutputStream(getLocalCachePath());
			ObjectOutputStream oos = new ObjectOutputStream(fos);// 序列化数据
			oos.writeObject(musicTplResult);// 输出数据
			oos.flush();
			oos.close();
		} catch (Exception e) {

		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Any read or cast failure leaves the result null and is handled like a missing file.
	 */
	private void getNetLocalMusicTpl(boolean first) {
		MusicTplResult musicTplResult = null;
		File file = new File(getLocalCachePath());
		if (file.exists()) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = new FileInputStream(getLocalCachePath());
				ois = new ObjectInputStream(fis);
				musicTplResult = (MusicTplResult) ois.readObject();// 获取反序列化数据
			} catch (Exception e) {

			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
					}
				}
				if (ois != null) {
					try {
						ois.close();
					} catch (Exception e) {
					}
				}
			}

		}
		if (musicTplResult != null) {
			// 取到了 缓存数据
			isGettingMusicData = false;
			EventBus.getDefault().post(musicTplResult);
		} else {
			// 没有取到 缓存数据
			if (first) {// 第一次没取到缓存数据,再去取拉取
				getNetMusicTpl();

			} else {
				isGettingMusicData = false;
				MusicTplResult errorEvent = new MusicTplResult();
				// Listeners get the failure as a MusicTplResult with ERROR_REQ, the same event
				// type a success uses.
				errorEvent.rescode = RescodeType.ERROR_REQ;
				EventBus.getDefault().post(errorEvent);
			}

		}
	}

	private static String getLocalCachePath() {
		return Storages.MusicPath + File.separator + "music_story_music_cache.dat";
	}
}
