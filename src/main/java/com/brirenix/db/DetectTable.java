/*
 * Keeps one row of detection data per file in an SQLite table, and mirrors that data and per-id
 * ignore-path lists to serialized files in CommonData.SD_DATA_Dir. Every database method holds
 * DataBase.lockObj, opens the database from the BrireNixOpenHelper singleton and closes it before
 * returning, so table calls run one at a time and no handle outlives a call. Both insertPhotoInfo
 * overloads end by calling saveToSDcard, which may start a background thread that reads getAll()
 * and writes the backup file. A second monitor, lock, serializes all file reads and writes. Files
 * are written through a temporary file and renamed into place, and are read through a stream that
 * resolves only the classes named in isExpectedClass.
 */
package com.brirenix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brirenix.common.CommonData;
import com.brirenix.util.StringUtil;
import com.brirenix.util.FileUtil;
import com.altezo.bean.PhotoInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DetectTable {

	public static final String TABLE_NAME = "detect_table";
	public static final String _ID = "_ID";
	public static final String FILE_MD5 = "file_md5";
	public static final String PHOTO_ID = "photo_id";
	public static final String FILE_PATH = "FILEPATH";
	public static final String IS_VIDEO = "ISVIDEO";
	public static final String IS_BABY = "ISBABY";

	/**
	 * FILE_PATH has no unique constraint. One row per path holds only because insertPhotoInfo
	 * deletes before inserting; insertMd5 and insertMD5 insert without deleting. IS_VIDEO is TEXT
	 * holding "true" or "false", so every query compares it against the literal 'true'.
	 */
	public static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
			+ "(" +
			_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			FILE_MD5 + " TEXT, " +
			PHOTO_ID + " INTEGER, " +
			FILE_PATH + " TEXT, " +
			IS_VIDEO + " TEXT, " +
			IS_BABY + " INTEGER" +
			")";

	/**
	 * The whole list goes in one transaction, so every row is committed together. A null list
	 * throws on size() before anything is written. saveToSDcard is called only after lockObj is
	 * released, because its thread needs lockObj for getAll.
	 */
	public static void insertPhotoInfo(List<PhotoInfo> photoList) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			db.beginTransaction();
			for (int i = 0; i < photoList.size(); i++) {
				ContentValues cvs = new ContentValues();
				PhotoInfo photoInfo = photoList.get(i);
				cvs.put(FILE_PATH, photoInfo.getPath_absolute());
				cvs.put(IS_VIDEO, photoInfo.isVideo ? "true" : "false");
				cvs.put(IS_BABY, photoInfo.baby_type);
				cvs.put(PHOTO_ID, photoInfo.image_id);
				cvs.put(FILE_MD5, photoInfo.md5);
				// Removing any row with the same path first keeps one row per file. If the list
				// holds the same path twice, the later entry's values are the ones left.
				db.execSQL("delete from " + TABLE_NAME + " where " + FILE_PATH + "=?", new Object[]{photoInfo.getPath_absolute()});
				db.insert(TABLE_NAME, null, cvs);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
		saveToSDcard();
	}

	/**
	 * A null argument returns from inside the synchronized block, so no backup is attempted. Any
	 * exception is swallowed, but saveToSDcard still runs afterwards.
	 */
	public static void insertPhotoInfo(PhotoInfo photoInfo) {
		synchronized (DataBase.lockObj) {
			if (photoInfo == null)
				return;
			try {
				SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
				db.beginTransaction();
				try {
				ContentValues cvs = new ContentValues();
				cvs.put(FILE_PATH, photoInfo.getPath_absolute());
				cvs.put(IS_VIDEO, photoInfo.isVideo ? "true" : "false");
				cvs.put(IS_BABY, photoInfo.baby_type);
				cvs.put(PHOTO_ID, photoInfo.image_id);
				cvs.put(FILE_MD5, photoInfo.md5);
				db.execSQL("delete from " + TABLE_NAME + " where " + FILE_PATH + "=?", new Object[]{photoInfo.getPath_absolute()});
				db.insert(TABLE_NAME, null, cvs);
				// If anything above throws before this line, endTransaction in the finally block
				// rolls back the delete along with the insert. The old row for the path then
				// survives.
				db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					db.close();
				}
			} catch (Exception e) {
			}
		}
		saveToSDcard();
	}

	/**
	 * Returns the largest PHOTO_ID among rows whose IS_BABY is 1 or 2 and whose video flag matches
	 * isVideo, or 0 when no row matches. For photos the test is ISVIDEO != 'true', which in SQL
	 * also drops rows where ISVIDEO is NULL.
	 */
	public static int getLastCameraId(boolean isVideo) {
		int lastCameraId = 0;
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = db.rawQuery("select " + PHOTO_ID + " from " + TABLE_NAME + " " +
					"where " + IS_BABY + ">0 and " + IS_BABY + "<3 " +
					"and " + IS_VIDEO + (isVideo ? "=" : "!=") + "'true' " +
					"order by " + PHOTO_ID + " desc  limit 0, 1", null);
			if (cursor.moveToFirst()) {
				lastCameraId = cursor.getInt(0);
			}
			cursor.close();
			db.close();
		}
		return lastCameraId;
	}

	/**
	 * Same lookup as getLastCameraId, but only rows whose IS_BABY is exactly 3 count.
	 */
	public static int getLastUnCameraId(boolean isVideo) {
		int lastCameraId = 0;
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = db.rawQuery("select " + PHOTO_ID + " from " + TABLE_NAME + " " +
					"where " + IS_BABY + "=3 " +
					"and " + IS_VIDEO + (isVideo ? "=" : "!=") + "'true' " +
					"order by " + PHOTO_ID + " desc  limit 0, 1", null);
			if (cursor.moveToFirst()) {
				lastCameraId = cursor.getInt(0);
			}
			cursor.close();
			db.close();
		}
		return lastCameraId;
	}

	public static int getVideoCount() {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			int videoCount = 0;
			Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME + " where " + IS_VIDEO + "='true'", null);
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst())
					videoCount = cursor.getInt(0);
			}
			cursor.close();
			db.close();
			return videoCount;
		}
	}

	/**
	 * Rows added by insertMd5 have NULL ISVIDEO. "!= 'true'" is not true for NULL, so those rows
	 * count in getCount but in neither getPhotoCount nor getVideoCount.
	 */
	public static int getPhotoCount() {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			int photoCount = 0;
			Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME + " where " + IS_VIDEO + "!='true'", null);
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst())
					photoCount = cursor.getInt(0);
			}
			cursor.close();
			db.close();
			return photoCount;
		}
	}

	public static int getCount() {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			int count = 0;
			Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME, null);
			if (cursor.moveToFirst())
				count = cursor.getInt(0);
			cursor.close();
			db.close();
			return count;
		}
	}

	/**
	 * No backup is triggered here. Because saveToSDcard skips an empty table, the backup file
	 * keeps the last non-empty contents.
	 */
	public static void deleteAll() {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			db.delete(TABLE_NAME, null, null);
			db.close();
		}
	}

	/**
	 * Reads rows whose IS_BABY is 2, ordered by ascending PHOTO_ID. The cursor is moved to the
	 * first row, then advanced getCount() times minus the last step, so each row is mapped exactly
	 * once.
	 */
	public static List<PhotoInfo> getAllBaby() {
		List<PhotoInfo> tmpList = new ArrayList<PhotoInfo>();
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + IS_BABY + "=2 order by " + PHOTO_ID + " asc", null);
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					PhotoInfo photoInfo = new PhotoInfo();
					photoInfo.baby_type = cursor.getInt(cursor.getColumnIndex(IS_BABY));
					photoInfo.path_absolute = cursor.getString(cursor.getColumnIndex(FILE_PATH));
					photoInfo.isVideo = StringUtil.equal(cursor.getString(cursor.getColumnIndex(IS_VIDEO)), "true");
					photoInfo.image_id = cursor.getInt(cursor.getColumnIndex(PHOTO_ID));
					photoInfo.md5 = cursor.getString(cursor.getColumnIndex(FILE_MD5));
					tmpList.add(photoInfo);
					if (!cursor.isLast()) {
						cursor.moveToNext();
					}
				}
			}
			cursor.close();
			db.close();
		}
		return tmpList;
	}

	/**
	 * Runs the same query and row mapping as getAllBaby, so it returns rows whose IS_BABY is 2 in
	 * ascending PHOTO_ID order.
	 */
	public static List<PhotoInfo> getAllUnUploadBaby() {
		List<PhotoInfo> tmpList = new ArrayList<PhotoInfo>();
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + IS_BABY + "=2 order by " + PHOTO_ID + " asc", null);
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					PhotoInfo photoInfo = new PhotoInfo();
					photoInfo.baby_type = cursor.getInt(cursor.getColumnIndex(IS_BABY));
					photoInfo.path_absolute = cursor.getString(cursor.getColumnIndex(FILE_PATH));
					photoInfo.isVideo = StringUtil.equal(cursor.getString(cursor.getColumnIndex(IS_VIDEO)), "true");
					photoInfo.image_id = cursor.getInt(cursor.getColumnIndex(PHOTO_ID));
					photoInfo.md5 = cursor.getString(cursor.getColumnIndex(FILE_MD5));
					tmpList.add(photoInfo);
					if (!cursor.isLast()) {
						cursor.moveToNext();
					}
				}
			}
			cursor.close();
			db.close();
		}
		return tmpList;
	}

	/**
	 * Same filter and order as getAllBaby, but reads only the path column. The list is in
	 * ascending PHOTO_ID order.
	 */
	public static ArrayList<String> getAllBabyPath() {
		ArrayList<String> tmpList = new ArrayList<String>();
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = db.rawQuery("select " + FILE_PATH + " from " + TABLE_NAME + " where " + IS_BABY + "=2 order by " + PHOTO_ID + " asc", null);
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					tmpList.add(cursor.getString(cursor.getColumnIndex(FILE_PATH)));
					if (!cursor.isLast()) {
						cursor.moveToNext();
					}
				}
			}
			cursor.close();
			db.close();
		}
		return tmpList;
	}

	/**
	 * A null or empty list returns before the database is opened. Otherwise all deletes share one
	 * transaction. Removal does not trigger a backup.
	 */
	public static void removeUnExistPath(ArrayList<String> removeList) {
		if (removeList == null || removeList.size() <= 0)
			return;
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			db.beginTransaction();
			for (int i = 0; i < removeList.size(); i++) {
				db.execSQL("delete from " + TABLE_NAME + " where " + FILE_PATH + "=?", new String[]{removeList.get(i)});
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
	}

	public static void removeUnExistPath(String filePath) {
		if (StringUtil.isEmpty(filePath))
			return;
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			db.execSQL("delete from " + TABLE_NAME + " where " + FILE_PATH + "=?", new String[]{filePath});
			db.close();
		}
	}

	/**
	 * Unfiltered and unordered. saveToSDcard serializes exactly this list.
	 */
	public static List<PhotoInfo> getAll() {
		List<PhotoInfo> tmpList = new ArrayList<PhotoInfo>();
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = db.rawQuery("select * from " + TABLE_NAME, null);
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					PhotoInfo photoInfo = new PhotoInfo();
					photoInfo.baby_type = cursor.getInt(cursor.getColumnIndex(IS_BABY));
					photoInfo.path_absolute = cursor.getString(cursor.getColumnIndex(FILE_PATH));
					photoInfo.isVideo = StringUtil.equal(cursor.getString(cursor.getColumnIndex(IS_VIDEO)), "true");
					photoInfo.image_id = cursor.getInt(cursor.getColumnIndex(PHOTO_ID));
					photoInfo.md5 = cursor.getString(cursor.getColumnIndex(FILE_MD5));
					tmpList.add(photoInfo);
					if (!cursor.isLast()) {
						cursor.moveToNext();
					}
				}
			}
			cursor.close();
			db.close();
		}
		return tmpList;
	}

	/**
	 * Counts rows for the path whose IS_BABY is 1 or 2. Rows from insertMd5 have NULL IS_BABY and
	 * are never counted. Since insertPhotoInfo keeps one row per path, the result is normally 0 or
	 * 1.
	 */
	public static int getDetectedCountByPath(String filePath) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			int count = 0;
			Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME + " where " + FILE_PATH + "=? and " + IS_BABY + ">0 and " + IS_BABY + "<3", new String[]{filePath});
			if (cursor.moveToFirst())
				count = cursor.getInt(0);
			cursor.close();
			db.close();
			return count;
		}
	}

	public static int getDetectedCount() {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			int count = 0;
			Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME + " where " + IS_BABY + ">0 and " + IS_BABY + "<3", null);
			if (cursor.moveToFirst())
				count = cursor.getInt(0);
			cursor.close();
			db.close();
			return count;
		}
	}

	/**
	 * Returns the path of the first matching row, or null when none exists. The getCount check,
	 * not the ignored moveToFirst result, guards the read. Which row comes first among several
	 * with the same md5 is not fixed, because the query has no ORDER BY.
	 */
	public static String getPathByMd5(String md5) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			String path = null;
			Cursor cursor = db.rawQuery("select " + FILE_PATH + " from " + TABLE_NAME + " where " + FILE_MD5 + "=?", new String[]{md5});
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				path = cursor.getString(cursor.getColumnIndex(FILE_PATH));
			}
			cursor.close();
			db.close();
			return path;
		}
	}

	public static String getMd5ByPath(String path) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			String md5 = null;
			Cursor cursor = db.rawQuery("select " + FILE_MD5 + " from " + TABLE_NAME + " where " + FILE_PATH + "=?", new String[]{path});
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				md5 = cursor.getString(cursor.getColumnIndex(FILE_MD5));
			}
			cursor.close();
			db.close();
			return md5;
		}
	}

	/**
	 * Maps path to md5. When several rows share a path, a later row overwrites an earlier one. On
	 * an empty table getCount is 0, so the loop never reads the cursor.
	 */
	public static Map<String, String> getAllMD5() {
		synchronized (DataBase.lockObj) {
			Map<String, String> map = new HashMap<String, String>();
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = db.rawQuery("select " + FILE_PATH + "," + FILE_MD5 + " from " + TABLE_NAME, null);
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				String path = cursor.getString(cursor.getColumnIndex(FILE_PATH));
				String md5 = cursor.getString(cursor.getColumnIndex(FILE_MD5));
				map.put(path, md5);
				if (!cursor.isLast()) {
					cursor.moveToNext();
				}
			}
			cursor.close();
			db.close();
			return map;
		}
	}

	/**
	 * Reverse of getAllMD5, mapping md5 to path. Files with identical md5 collapse to one entry,
	 * and rows with a NULL md5 share the single null key that HashMap allows.
	 */
	public static Map<String, String> getMD5File() {
		synchronized (DataBase.lockObj) {
			Map<String, String> map = new HashMap<String, String>();
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = db.rawQuery("select " + FILE_PATH + "," + FILE_MD5 + " from " + TABLE_NAME, null);
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				String path = cursor.getString(cursor.getColumnIndex(FILE_PATH));
				String md5 = cursor.getString(cursor.getColumnIndex(FILE_MD5));
				map.put(md5, path);
				if (!cursor.isLast()) {
					cursor.moveToNext();
				}
			}
			cursor.close();
			db.close();
			return map;
		}
	}

	/**
	 * Inserts a row with only path and md5 set, leaving the other columns NULL. Existing rows for
	 * the path are not removed.
	 */
	public static void insertMd5(String path, String md5) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			db.beginTransaction();
			ContentValues cvs = new ContentValues();
			cvs.put(FILE_PATH, path);
			cvs.put(FILE_MD5, md5);
			db.insert(TABLE_NAME, null, cvs);
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Each entry becomes one new row (key to FILE_PATH, value to FILE_MD5), all in one
	 * transaction. A null or empty map returns before the database is opened.
	 */
	public static void insertMD5(Map<String, String> map) {
		synchronized (DataBase.lockObj) {
			if (map == null || map.size() == 0)
				return;
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			db.beginTransaction();
			Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				String value = entry.getValue();
				ContentValues cvs = new ContentValues();
				cvs.put(FILE_PATH, key);
				cvs.put(FILE_MD5, value);
				db.insert(TABLE_NAME, null, cvs);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Guards every read and write of the backup and ignore-list files. The backup thread takes
	 * lock and then, inside getAll, DataBase.lockObj. Nothing in this class takes them in the
	 * reverse order.
	 */
	private static final Object lock = new Object();

	/**
	 * Starts at 0, so the first call's difference is the full current time and the first backup
	 * always runs.
	 */
	private static long lastSaveTime = 0;

	// Backs up the table to the SD card at most once per hour
	public static void saveToSDcard() {
		long currentTime = System.currentTimeMillis();
		// Example: a backup at time T sets lastSaveTime to T. A call at T+1,800,000 ms returns,
		// and one at T+3,600,000 ms runs. The time is recorded before the thread starts, so a
		// backup that then fails or finds an empty table still blocks retries for the interval.
		if (currentTime - lastSaveTime >= 3600 * 1000) {
			lastSaveTime = currentTime;
		} else {
			return;
		}

		Thread thread = new Thread() {

			@Override
			public void run() {
				synchronized (lock) {
					List<PhotoInfo> detectResult;
					try {
						// The directory must exist before writeObjectFile opens its temporary file
						// there. Otherwise the FileOutputStream constructor throws and the write
						// is silently dropped.
						File file = new File(CommonData.SD_DATA_Dir);
						if (!file.exists() || !file.isDirectory()) {
							file.mkdirs();
						}

						detectResult = DetectTable.getAll();
						// An empty table returns here, so the previous backup survives.
						if (detectResult == null || detectResult.size() == 0)
							return;
					} catch (Exception ex) {
						return;
					}

					// Runs while still holding lock, so getAllFromSDcard and the ignore-list
					// methods never overlap this write.
					writeObjectFile(detectResult, CommonData.Detect_Result_Path);
				}
			}
		};
		thread.start();
	}

	/**
	 * Returns null when the backup file is missing or cannot be read. This includes a stream
	 * holding any class rejected by isExpectedClass, since the resulting exception is swallowed.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<PhotoInfo> getAllFromSDcard() {
		File file = new File(CommonData.Detect_Result_Path);
		if (!file.exists()) {
			return null;
		}

		ArrayList<PhotoInfo> detectResult = null;
		synchronized (lock) {
			ObjectInputStream ois = null;
			try {
				ois = openObjectStream(CommonData.Detect_Result_Path);
				detectResult = (ArrayList<PhotoInfo>) ois.readObject();
				ois.close();
			} catch (Exception e) {
			} finally {
				FileUtil.closeQuietly(ois);
			}
		}
		return detectResult;
	}

	/**
	 * Merging runs on a new thread, so the file changes after this method returns. The directory
	 * is created even when the list is null or empty, in which case nothing is written. If no list
	 * exists yet, the caller's list is written as given. Otherwise only non-empty paths not
	 * already present are appended. Example: stored [a, b] plus incoming [b, "", c] gives [a, b,
	 * c].
	 */
	public static void addIgnorePathToFile(final ArrayList<String> ignorePathList, final int babyId) {
		Thread thread = new Thread() {

			@Override
			public void run() {
				File file = new File(CommonData.SD_DATA_Dir);
				if (!file.exists() || !file.isDirectory()) {
					file.mkdirs();
				}

				if (ignorePathList == null || ignorePathList.size() == 0)
					return;
				synchronized (lock) {
				// getIgnoreList also synchronizes on lock. Java monitors are reentrant, so taking
				// it again on the same thread does not block.
				ArrayList<String> tmpList = getIgnoreList(babyId);
				if (tmpList == null || tmpList.size() == 0) {
					tmpList = ignorePathList;
				} else {
					for (int i = 0; i < ignorePathList.size(); i++) {
						String path = ignorePathList.get(i);
						if (!StringUtil.isEmpty(path)
								&& !tmpList.contains(ignorePathList.get(i))) {
							tmpList.add(path);
						}
					}
				}
					// The full merged list replaces the old one.
					writeObjectFile(tmpList, getIgnorePath(babyId));
				}
			}
		};
		thread.start();
	}

	/**
	 * Appends one non-empty path on a background thread. If the stored list already contains it,
	 * the thread returns without rewriting the file.
	 */
	public static void addIgnorePathToFile(final String ignorePath, final int babyId) {
		Thread thread = new Thread() {

			@Override
			public void run() {
				File file = new File(CommonData.SD_DATA_Dir);
				if (!file.exists() || !file.isDirectory()) {
					file.mkdirs();
				}

				if (StringUtil.isEmpty(ignorePath))
					return;
				synchronized (lock) {
				ArrayList<String> tmpList = getIgnoreList(babyId);
				if (tmpList == null || tmpList.size() == 0) {
					tmpList = new ArrayList<String>();
					tmpList.add(ignorePath);
				} else {
					if (tmpList.contains(ignorePath))
						return;
					else
						tmpList.add(ignorePath);
				}
					writeObjectFile(tmpList, getIgnorePath(babyId));
				}
			}
		};
		thread.start();
	}

	/**
	 * Returns null when the file for babyId is missing or unreadable, and an empty list only if
	 * one was stored. The isEmpty test always passes, because getIgnorePath always adds a fixed
	 * name part.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<String> getIgnoreList(int babyId) {
		ArrayList<String> tmpList = null;
		synchronized (lock) {
			String path = getIgnorePath(babyId);
			if (!StringUtil.isEmpty(path)) {
				ObjectInputStream ois = null;
				try {
					ois = openObjectStream(path);
					tmpList = (ArrayList<String>) ois.readObject();
					ois.close();
				} catch (Exception e) {
				} finally {
					FileUtil.closeQuietly(ois);
				}
			}
		}
		return tmpList;
	}

	/**
	 * Example: babyId 7 gives SD_DATA_Dir followed by the separator and "ignore_7.dat", one file
	 * per id.
	 */
	private static String getIgnorePath(int babyId) {
		return CommonData.SD_DATA_Dir + File.separator + "ignore_" + babyId + ".dat";
	}

	/**
	 * Writes obj to a temporary file beside path, then renames it over path, so a failed write
	 * leaves the old file as it was.
	 */
	private static void writeObjectFile(Object obj, String path) {
		File target = new File(path);
		File tmpFile = new File(path + ".tmp");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tmpFile, false);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(obj);
			oos.flush();
			oos.close();
			// oos.close() already closed fos. Clearing the reference keeps the finally block from
			// closing it a second time.
			fos = null;
			// If the first rename fails, the target is deleted and the rename tried once more.
			// Between those two steps no file exists at path, and if the retry also fails the
			// finally block deletes the temporary copy.
			if (!tmpFile.renameTo(target)) {
				target.delete();
				tmpFile.renameTo(target);
			}
		} catch (Exception ex) {
		} finally {
			FileUtil.closeQuietly(fos);
			// Removes a leftover temporary file after a failed write. After a successful rename
			// nothing is at that name and the call does nothing.
			tmpFile.delete();
		}
	}

	/**
	 * Each class descriptor in the stream is checked before it is loaded. An unlisted name throws
	 * InvalidClassException, which getAllFromSDcard and getIgnoreList catch and turn into a null
	 * result.
	 */
	private static ObjectInputStream openObjectStream(String path) throws IOException {
		return new ObjectInputStream(new FileInputStream(path)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isExpectedClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Accepts ArrayList, String, PhotoInfo and every superclass of PhotoInfo up to Object,
	 * compared by fully qualified name. Any other class read from the stream causes resolveClass
	 * to refuse it.
	 */
	private static boolean isExpectedClass(String name) {
		if (ArrayList.class.getName().equals(name) || String.class.getName().equals(name)) {
			return true;
		}
		for (Class<?> c = PhotoInfo.class; c != null; c = c.getSuperclass()) {
			if (c.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
