/*
 * Supplies diary templates to the editor, reusing the disk cache for an hour after the last
 * successful fetch. requestDiaryModle runs getModle on a new thread, which posts the cache or
 * calls DiaryModleEvent.request. The reply returns through onEventBackgroundThread, which caches a
 * non-empty list or falls back to the cache or an empty default. Every result leaves as a
 * TYPE_EDIT event with the type-17 template at index 0.
 */
package com.brirenix.diary.manager;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.diary.DiaryModle;
import com.brirenix.diary.DiaryModleFactory;
import com.brirenix.diary.DiaryParserResult;
import com.brirenix.diary.event.DiaryModleEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * 月历日记模板获加载管理
 */
public class DiaryModleLoadManager {

	/** 上次请求加载时间 */
	private static long lastTimemillis = 0;

	public DiaryModleLoadManager() {
		// Needed for replies to reach onEventBackgroundThread; destroy must undo it.
		EventBus.getDefault().register(this);
	}

	public void destroy() {
		EventBus.getDefault().unregister(this);
	}

	/**
	 * 请求模板数据
	 */
	public void requestDiaryModle() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				getModle();
			}
		}.start();
	}

	private void postResult(DiaryParserResult result) {
		if (result != null) {
			if (result.modleList == null) {
				result.modleList = new ArrayList<DiaryModle>();
			}
			result.modleList.add(0, DiaryModleFactory.getType17());
		}
		DiaryModleEvent dme = new DiaryModleEvent();
		dme.result = result;
		dme.type = DiaryModleEvent.TYPE_EDIT;
		EventBus.getDefault().post(dme);
	}

	public void onEventBackgroundThread(DiaryModleEvent event) {
		// Only server replies are handled; the TYPE_EDIT events this class posts also arrive here
		// and are skipped.
		if (event.type == DiaryModleEvent.TYPE_REQUEST) {
			if (event.result != null && event.result.modleList != null
					&& event.result.modleList.size() > 0) {
				// 保存到本地
				lastTimemillis = System.currentTimeMillis();
				// Saving before postResult keeps the prepended type-17 template out of the cache
				// file, so reading it back adds that template exactly once.
				saveModleList(event.result);
				postResult(event.result);
			} else {
				// 从本地读取模板
				DiaryParserResult localResult = getNetLocalModleList();
				if (localResult != null && localResult.modleList != null
						&& localResult.modleList.size() > 0) {
					postResult(localResult);
				} else {
					// 加载默认模板
					postResult(getDefaultModleList());
				}
			}
		}
	}

	/**
	 * 获取模板
	 */
	private void getModle() {
		boolean isOutTime = false;
		long currentTimemillis = System.currentTimeMillis();
		// More than 3,600,000 ms since the last successful fetch forces a request; lastTimemillis
		// is static and starts at 0, so the first call in the process always requests.
		if (currentTimemillis - lastTimemillis > 1000 * 60 * 60) {
			isOutTime = true;
		}
		
		// 超过一小时请求一次接口，否则先从本地取数据
		if (isOutTime) {
			DiaryModleEvent.request();
		} else {
			DiaryParserResult localResult = getNetLocalModleList();
			if (localResult != null && localResult.modleList != null
					&& localResult.modleList.size() > 0) {
				postResult(localResult);
			} else {
				// An empty or unreadable cache also triggers a request within the hour.
				DiaryModleEvent.request();
			}
		}
	}

	/**
	 * 从本地读取网络模板
	 * 
	 * @return 模板列表
	 */
	private DiaryParserResult getNetLocalModleList() {
		File file = new File(getLocalCache());
		if (!file.exists()) {
			return null;
		}
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		DiaryParserResult modleList = null;
		try {
			fis = new FileInputStream(getLocalCache());
			ois = new ObjectInputStream(fis);
			// Any read or cast failure is swallowed and yields null, which callers treat like a
			// missing cache.
			modleList = (DiaryParserResult) ois.readObject();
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
		return modleList;
	}

	/**
	 * 返回默认的模板列表
	 * 
	 * @return 默认的模板列表
	 */
	private DiaryParserResult getDefaultModleList() {
		ArrayList<DiaryModle> modleList = new ArrayList<DiaryModle>();
		DiaryParserResult result = new DiaryParserResult();
		result.modleList = modleList;
		result.isLocal = true;
		return result;
	}

	private String getLocalCache() {
		return Storages.diaryPath + File.separator + "diary_modle_cache.dat";
	}

	/**
	 * 缓存网络数据到本地
	 * 
	 * @param result
	 *            模板列表
	 */
	private void saveModleList(DiaryParserResult result) {
		if (result == null || result.modleList == null
				|| result.modleList.size() <= 0) {
			return;
		}
		File dir = new File(Storages.diaryPath);
		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdirs();
		}
		FileOutputStream fos = null;
		try {
			// If writing fails after the file was opened, it is deleted so a later read cannot
			// load it.
			fos = new FileOutputStream(getLocalCache());
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(result);
			oos.flush();
			oos.close();
		} catch (Exception e) {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ce) {
				}
				new File(getLocalCache()).delete();
			}
		}
	}
}
