/*
 * Stores photo and video records in the SQLite table photo_table and reads them back for timeline,
 * collection and month views. Every public method takes DataBase.lockObj, gets the database from
 * the BrireNixOpenHelper singleton and runs raw SQL inside that lock, so no two calls here
 * overlap. Reads turn rows into Photo objects through getCursorPhoto, or into TimeItem and
 * TimeMonthItem groups keyed by record day or month. The batch writes insert and updatePhoto
 * replace rows by deleting any row with the same photo id before inserting, all inside one
 * transaction per batch. Most queries are scoped to MyApplication.getBabyId(), while the
 * date-navigation methods take the baby id as a parameter.
 */
package com.brirenix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brirenix.MyApplication;
import com.brirenix.bean.DeletedPhoto;
import com.brirenix.bean.Photo;
import com.brirenix.bean.TimeItem;
import com.brirenix.bean.TimeMonthItem;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 照片库类
 * 
 * */
public class PhotoTable {
	/* table name */
	public static final String TABLE_NAME = "photo_table";

	/**
	 * Autoincrement row key from the schema; no method here filters on it or copies it into a
	 * Photo, because rows are matched by PHOTO_ID.
	 */
	public static final String _ID = "_ID";
	/* photo id */
	public static final String PHOTO_ID = "ID";
	/* photo type [0:picture, 1;video] */
	public static final String TYPE = "TYPE";
	/* baby id */
	public static final String BABY_ID = "BABYID";
	/* photo md5， photo content md5 */
	public static final String FILE_MD5 = "FILEMD5";
	/* photo source md5， photo content md5 */
	public static final String SOURCE_MD5 = "SOURCECMD5";
	/* photo url */
	public static final String PHOTO_URL = "PHOTOURL";
	/* photo thumb url */
	public static final String THUMB_URL = "THUMBURL";
	/* 照片拍摄日期，精确到天 */
	public static final String RECORD_DATE = "RECORDDATE";
	/* 照片拍摄时间 */
	public static final String RECORD_TIME = "RECORDTime";
	/* 上传时间 */
	public static final String UPLOAD_TIME = "UPLOADTime";
	/* 文件大小 */
	public static final String FILE_SIZE = "file_size";
	/* 上传用户 */
	public static final String UPLOAD_USER = "UPLOAD_USER";
	/* 拍摄的地址 */
	public static final String LOCATION = "location";

	// 建表sql
	public static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
			+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PHOTO_ID + " INTEGER, " + BABY_ID
			+ " INTEGER, " + TYPE + " INTEGER, " + FILE_MD5 + " TEXT, " + SOURCE_MD5 + " TEXT, "
			+ PHOTO_URL + " TEXT, " + THUMB_URL + " TEXT, " + RECORD_TIME + " INTEGER, "
			+ UPLOAD_TIME + " INTEGER, " + RECORD_DATE + " INTEGER, " + FILE_SIZE + " INTEGER, "
			+ UPLOAD_USER + " INTEGER, " + LOCATION + " TEXT)";

	/**
	 * The schema does not make PHOTO_ID unique, so one row per id holds only because insert and
	 * updatePhoto delete by this column before inserting; the index is on the column those deletes
	 * and the id lookups match on.
	 */
	public static final String INDEX_SQL = "CREATE INDEX IF NOT EXISTS PHOTO_INDEX ON "
			+ TABLE_NAME + "(" + PHOTO_ID + ")";

	/**
	 * 清空照片表
	 * */
	public static void clearAll() {
		// Removes every row for every baby, unlike the overload below, which removes one baby's
		// rows.
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			db.execSQL("delete from " + TABLE_NAME);
			db.close();
		}
	}

	/**
	 * 清空指定宝宝的照片
	 * */
	public static void clearAll(int babyId) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Scopes the delete to the babyId argument, not to the current baby from
			// MyApplication.
			db.execSQL("delete from " + TABLE_NAME + " where " + BABY_ID + "=" + babyId);
			db.close();
		}
	}

	/**
	 * 获取当前宝宝指定类型的照片张数
	 * */
	public static int getCount(int type) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// 查询sql
			Cursor cursor = db.rawQuery(
					"select count(*) from " + TABLE_NAME + " where " + TYPE + "=" + type + " and "
							+ BABY_ID + "=" + MyApplication.getBabyId(), null);
			// count(*) returns one row even when nothing matches, so the result is 0 for a baby
			// with no rows of this TYPE (0 picture, 1 video per the column comment).
			int count = 0;
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
			db.close();
			return count;
		}
	}

	/**
	 * 从cursor游标获取Photo对象
	 * 
	 * @param cursor
	 * @return
	 */
	private static Photo getCursorPhoto(Cursor cursor) {
		// Maps the row the cursor already points at and never moves it; callers position the
		// cursor first. Columns are looked up by name, so the query must select all of them
		// (select *), or getColumnIndex yields -1 and the read fails.
		Photo item = new Photo();
		item.id = cursor.getLong(cursor.getColumnIndex(PHOTO_ID));
		item.babyId = cursor.getInt(cursor.getColumnIndex(BABY_ID));
		item.type = cursor.getInt(cursor.getColumnIndex(TYPE));
		item.fileMd5 = cursor.getString(cursor.getColumnIndex(FILE_MD5));
		item.sourceMd5 = cursor.getString(cursor.getColumnIndex(SOURCE_MD5));
		item.photoUrl = cursor.getString(cursor.getColumnIndex(PHOTO_URL));
		item.photoThumb = cursor.getString(cursor.getColumnIndex(THUMB_URL));
		// Day and time are kept apart because queries page and group by the day value and order
		// rows within a day by the time value.
		item.recordDate = cursor.getLong(cursor.getColumnIndex(RECORD_DATE));
		item.recordTime = cursor.getLong(cursor.getColumnIndex(RECORD_TIME));
		item.uploadTime = cursor.getLong(cursor.getColumnIndex(UPLOAD_TIME));
		item.fileSize = cursor.getLong(cursor.getColumnIndex(FILE_SIZE));
		item.uploadUser = cursor.getInt(cursor.getColumnIndex(UPLOAD_USER));
		item.location = cursor.getString(cursor.getColumnIndex(LOCATION));
		return item;
	}

	/**
	 * 获取最近一页视频
	 * 
	 * @param pageSize
	 *            一页记录数
	 * @return
	 */
	public static ArrayList<Photo> selectLatestPageVideo(int pageSize) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			ArrayList<Photo> photoList = new ArrayList<Photo>();
			// First pass reads only the record days of the newest pageSize videos, to find the
			// oldest day that page reaches.
			String sql = "select " + RECORD_DATE + " from " + TABLE_NAME + " where " + BABY_ID
					+ "=" + MyApplication.getBabyId() + " and " + TYPE + "=1" + " order by "
					+ RECORD_DATE + " desc limit 0," + pageSize;

			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.getCount() > 0) {
				if (cursor.moveToLast()) {
					// The last row of the day-descending list is the cutoff day. Example: pageSize
					// 3 and video days 10,10,9,9,8 give 10,10,9, so recordDate is 9.
					long recordDate = cursor.getLong(0);
					cursor.close();

					// Second pass re-reads every video on or after the cutoff day, so a day is
					// never split across pages and the result can exceed pageSize. With the days
					// above it returns four rows (10,10,9,9), and the caller can pass 9 as
					// lastRecordDate to selectPageVideo for the next page.
					cursor = db.rawQuery(
							"select * from " + TABLE_NAME + " where " + RECORD_DATE + ">="
									+ recordDate + " and " + BABY_ID + "="
									+ MyApplication.getBabyId() + " and " + TYPE + "=1"
									+ " order by " + RECORD_DATE + " desc, " + RECORD_TIME
									+ " asc", null);
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						// Rows come day descending, time ascending within a day. The isLast guard
						// leaves the cursor on the final row, and the loop count ends the walk.
						for (int k = 0; k < cursor.getCount(); k++) {
							Photo item = getCursorPhoto(cursor);
							photoList.add(item);
							if (!cursor.isLast()) {
								cursor.moveToNext();
							}
						}
						cursor.close();
					} else {
						cursor.close();
					}
				} else {
					cursor.close();
				}
			} else {
				// No videos for the current baby, so the empty list is returned.
				cursor.close();
			}
			db.close();
			return photoList;
		}

	}

	/**
	 * 获取最近一页照片
	 * 
	 * @param pageSize
	 *            一页记录数
	 * @return
	 */
	public static ArrayList<Photo> selectLatestPagePhoto(int pageSize) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			ArrayList<Photo> photoList = new ArrayList<Photo>();
			// Same two-pass paging as selectLatestPageVideo, but without a TYPE filter, so
			// pictures and videos share one page.
			String sql = "select " + RECORD_DATE + " from " + TABLE_NAME + " where " + BABY_ID
					+ "=" + MyApplication.getBabyId() + " order by " + RECORD_DATE
					+ " desc limit 0," + pageSize;
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.getCount() > 0) {
				if (cursor.moveToLast()) {
					long recordDate = cursor.getLong(0);
					cursor.close();

					// Pulls every row of the current baby from the cutoff day onward; rows dated
					// on the cutoff day are all included even past pageSize.
					cursor = db.rawQuery(
							"select * from " + TABLE_NAME + " where " + RECORD_DATE + ">="
									+ recordDate + " and " + BABY_ID + "="
									+ MyApplication.getBabyId() + " order by " + RECORD_DATE
									+ " desc, " + RECORD_TIME + " asc", null);
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						for (int k = 0; k < cursor.getCount(); k++) {
							Photo item = getCursorPhoto(cursor);
							photoList.add(item);
							if (!cursor.isLast()) {
								cursor.moveToNext();
							}
						}
						cursor.close();
					} else {
						cursor.close();
					}
				} else {
					cursor.close();
				}
			} else {
				cursor.close();
			}
			db.close();
			return photoList;
		}

	}

	/**
	 * 获取一页视频
	 * 
	 * @param lastRecordDate
	 *            上次最近的日期
	 * @param pageSize
	 *            一页记录数
	 * @return
	 */
	public static ArrayList<Photo> selectPageVideo(long lastRecordDate, int pageSize) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			ArrayList<Photo> photoList = new ArrayList<Photo>();
			// Continues paging strictly before lastRecordDate, normally the oldest day of the
			// previous page; since that page already held the whole day, the strict less-than
			// keeps it from repeating.
			String sql = "select " + RECORD_DATE + " from " + TABLE_NAME + " where " + RECORD_DATE
					+ "<" + lastRecordDate + " and " + BABY_ID + "=" + MyApplication.getBabyId()
					+ " and " + TYPE + "=1" + " order by " + RECORD_DATE + " desc limit 0,"
					+ pageSize;
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.getCount() > 0) {
				if (cursor.moveToLast()) {
					long recordDate = cursor.getLong(0);
					cursor.close();

					// Bounded on both sides: earlier than lastRecordDate and not earlier than the
					// cutoff. Example: lastRecordDate 9, pageSize 2 and older video days 8,8,8,7
					// give a cutoff of 8 and return the three rows dated 8.
					cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + RECORD_DATE
							+ "<" + lastRecordDate + " and " + RECORD_DATE + ">=" + recordDate
							+ " and " + BABY_ID + "=" + MyApplication.getBabyId() + " and " + TYPE
							+ "=1" + " order by " + RECORD_DATE + " desc, " + RECORD_TIME + " asc",
							null);
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						for (int k = 0; k < cursor.getCount(); k++) {
							Photo item = getCursorPhoto(cursor);
							photoList.add(item);
							if (!cursor.isLast()) {
								cursor.moveToNext();
							}
						}
						cursor.close();
					} else {
						cursor.close();
					}
				} else {
					cursor.close();
				}
			} else {
				// No videos older than lastRecordDate, so the empty list is returned and paging
				// has reached the end.
				cursor.close();
			}
			db.close();
			return photoList;
		}
	}

	/**
	 * 获取一页照片
	 * 
	 * @param lastRecordDate
	 *            上次最近的日期
	 * @param pageSize
	 *            一页记录数
	 * @return
	 */
	public static ArrayList<Photo> selectPagePhoto(long lastRecordDate, int pageSize) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			ArrayList<Photo> photoList = new ArrayList<Photo>();
			// Same as selectPageVideo over both types: find the cutoff day among the next pageSize
			// older rows, then return whole days.
			String sql = "select " + RECORD_DATE + " from " + TABLE_NAME + " where " + RECORD_DATE
					+ "<" + lastRecordDate + " and " + BABY_ID + "=" + MyApplication.getBabyId()
					+ " order by " + RECORD_DATE + " desc limit 0," + pageSize;
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.getCount() > 0) {
				if (cursor.moveToLast()) {
					long recordDate = cursor.getLong(0);
					cursor.close();

					// Example: lastRecordDate 9, pageSize 1 and older days 8,8,6 give cutoff 8 and
					// return both rows dated 8, leaving 6 for the next call.
					cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + RECORD_DATE
							+ "<" + lastRecordDate + " and " + RECORD_DATE + ">=" + recordDate
							+ " and " + BABY_ID + "=" + MyApplication.getBabyId()
							+ " order by " + RECORD_DATE + " desc, " + RECORD_TIME + " asc", null);
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						for (int k = 0; k < cursor.getCount(); k++) {
							Photo item = getCursorPhoto(cursor);
							photoList.add(item);
							if (!cursor.isLast()) {
								cursor.moveToNext();
							}
						}
						cursor.close();
					} else {
						cursor.close();
					}
				} else {
					cursor.close();
				}
			} else {
				cursor.close();
			}
			db.close();
			return photoList;
		}
	}

	/**
	 * 获取要显示的列表照片
	 * 
	 * @return 要显示的列表照片
	 */
	public static ArrayList<Photo> selectAll() {
		// The total comes from getCount(), which takes the same lock on its own, before this
		// method takes it; it only decides how many 500-row windows to read.
		int count = getCount();
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			ArrayList<Photo> photoList = new ArrayList<Photo>();
			final int pageSize = 500;
			// Runs count/500 + 1 queries so a trailing partial window is read: 1200 rows give i =
			// 0,1,2 at offsets 0, 500 and 1000. For an exact multiple such as 1000, the last query
			// at offset 1000 returns nothing and adds no rows.
			for (int i = 0; i <= count / pageSize; i++) {
				// Each window uses the same order, day descending then time ascending, with offset
				// i*500 and length 500.
				Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + BABY_ID
						+ "=" + MyApplication.getBabyId() + " order by " + RECORD_DATE + " desc, "
						+ RECORD_TIME + " asc limit " + i * pageSize + "," + pageSize, null);
				if (cursor.moveToFirst()) {
					for (int k = 0; k < cursor.getCount(); k++) {
						Photo item = getCursorPhoto(cursor);
						photoList.add(item);
						if (!cursor.isLast()) {
							cursor.moveToNext();
						}
					}
				}
				cursor.close();
			}
			db.close();
			return photoList;
		}
	}

	/**
	 * 获取所有照片
	 * 
	 * @return 所有照片
	 */
	public static ArrayList<Photo> getAllPhotoes() {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Pictures only (TYPE 0) of the current baby, newest day first; there is no secondary
			// order, so rows within one day come in whatever order SQLite returns.
			String sql = "select * from " + TABLE_NAME + " where " + TYPE + "=0 and " + BABY_ID
					+ "=" + MyApplication.getBabyId() + " order by " + RECORD_DATE + " desc";

			Cursor cursor = db.rawQuery(sql, null);
			ArrayList<Photo> photoList = new ArrayList<Photo>();
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					Photo item = getCursorPhoto(cursor);
					photoList.add(item);

					if (!cursor.isLast())
						cursor.moveToNext();
				}
			}
			cursor.close();
			db.close();
			return photoList;
		}
	}

	/**
	 * 获取所有视频
	 * 
	 * @return 所有视频
	 */
	public static ArrayList<Photo> getAllVideos() {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Videos only (TYPE 1) of the current baby, newest day first, with no order inside a
			// day.
			String sql = "select * from " + TABLE_NAME + " where " + TYPE + "=1 and " + BABY_ID
					+ "=" + MyApplication.getBabyId() + " order by " + RECORD_DATE + " desc";

			Cursor cursor = db.rawQuery(sql, null);
			ArrayList<Photo> photoList = new ArrayList<Photo>();
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					Photo item = getCursorPhoto(cursor);
					photoList.add(item);

					if (!cursor.isLast())
						cursor.moveToNext();
				}
			}
			cursor.close();
			db.close();
			return photoList;
		}
	}

	/**
	 * 获取所有照片和视频<br>
	 * 排序按时间轴倒序
	 * 
	 * @return 所有照片和视频
	 */
	public static ArrayList<Photo> getAllPhotosAndVideos() {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Both types for the current baby, ordered by day only, without the time tiebreak the
			// paging methods use.
			String sql = "select * from " + TABLE_NAME + " where " + BABY_ID + "="
					+ MyApplication.getBabyId() + " order by " + RECORD_DATE + " desc";

			Cursor cursor = db.rawQuery(sql, null);
			ArrayList<Photo> photoList = new ArrayList<Photo>();
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					Photo item = getCursorPhoto(cursor);
					photoList.add(item);

					if (!cursor.isLast())
						cursor.moveToNext();
				}
			}
			cursor.close();
			db.close();
			return photoList;
		}
	}

	/**
	 * 删除照片
	 * 
	 * @param photoId
	 *            照片Id
	 */
	public static void deletePhoto(long photoId) {
		synchronized (DataBase.lockObj) {
			// Ids of zero or below are ignored without opening the database.
			if (photoId > 0) {
				SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
				db.beginTransaction();
				// Removes the row only if it belongs to the current baby; a row with the same id
				// under another baby stays.
				String sql = "delete from " + TABLE_NAME + " where " + PHOTO_ID + "=" + photoId
						+ " and " + BABY_ID + "=" + MyApplication.getBabyId();
				db.execSQL(sql);
				// Marking the transaction successful before endTransaction is what commits the
				// delete.
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * 判断当前宝宝是否含有当前Md5照片
	 * */

	public static boolean ContainMd5(String md5) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// 查询sql
			Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME + " where ("
					+ PhotoTable.SOURCE_MD5 + "=? or " + PhotoTable.FILE_MD5 + "=?)"
					+ " and " + BABY_ID + "=" + MyApplication.getBabyId(),
					new String[] { String.valueOf(md5), String.valueOf(md5) });
			int count = 0;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			}
			cursor.close();
			db.close();
			// True when at least one row matches; several matching rows only raise the count.
			return count > 0;
		}
	}

	/**
	 * 判断是否存在当前照片md5，不论是当前用户还是多当前用户
	 * 
	 * @param md5
	 * @return
	 */
	public static boolean ContainMd5IgnoreBaby(String md5) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// 查询sql
			String sql = "select count(*) from " + TABLE_NAME + " where " + PhotoTable.SOURCE_MD5
					+ "=? or " + PhotoTable.FILE_MD5 + "=?";
			Cursor cursor = db.rawQuery(sql, new String[] { md5, md5 });
			int count = 0;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			}
			cursor.close();
			db.close();
			return count > 0;
		}
	}

	/**
	 * 获取当前宝宝的所有md5
	 * */
	public static List<String> getAllMd5() {
		synchronized (DataBase.lockObj) {
			List<String> md5List = new ArrayList<String>();
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Collects only SOURCE_MD5 values of the current baby, newest day first.
			String sql = "select " + PhotoTable.SOURCE_MD5 + " from " + TABLE_NAME + " where "
					+ PhotoTable.BABY_ID + "=" + MyApplication.getBabyId() + " order by "
					+ PhotoTable.RECORD_DATE + " desc";
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					String md5 = cursor.getString(cursor.getColumnIndex(PhotoTable.SOURCE_MD5));
					// Null or empty source md5 values are skipped, so the list can be shorter than
					// the row count; repeated values are kept.
					if (!StringUtil.isEmpty(md5)) {
						md5List.add(md5);
					}
					if (!cursor.isLast())
						cursor.moveToNext();
				}
			}
			cursor.close();
			db.close();
			return md5List;
		}

	}

	/**
	 * 获取当前宝贝所以自己 总得有多少照片
	 * 
	 * @return
	 */
	public static int getCount() {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Counts both types for the current baby; selectAll uses this to decide how many pages
			// to read.
			Cursor cursor = db.rawQuery(
					"select count(*) from " + TABLE_NAME + " where " + BABY_ID + "="
							+ MyApplication.getBabyId(), null);
			int count = 0;
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
			db.close();
			return count;
		}

	}

	/**
	 * 获取时间线第一个照片的拍摄日期(按天)
	 * */
	public static long getFirstDate(int babyId) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Earliest day for the given baby; ties on day are ordered by time, but only the day
			// value is returned.
			Cursor cursor = db.rawQuery("select " + RECORD_DATE + " from " + TABLE_NAME + " where "
					+ BABY_ID + "=" + babyId + " order by " + RECORD_DATE + " asc, " + RECORD_TIME
					+ " asc limit 0,1", null);
			// Long.MAX_VALUE marks a baby with no rows, so it compares as later than any real day.
			long date = Long.MAX_VALUE;
			if (cursor.moveToFirst()) {
				date = cursor.getLong(0);
			}
			cursor.close();
			db.close();
			return date;
		}
	}

	public static long getFirstVideoDate(int babyId) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Earliest day that has a video for the given baby; Long.MAX_VALUE when there is none.
			Cursor cursor = db.rawQuery("select " + RECORD_DATE + " from " + TABLE_NAME + " where "
					+ BABY_ID + "=" + babyId + " and " + TYPE + "=1" + " order by " + RECORD_DATE
					+ " asc, " + RECORD_TIME + " asc limit 0,1", null);
			long date = Long.MAX_VALUE;
			if (cursor.moveToFirst()) {
				date = cursor.getLong(0);
			}
			cursor.close();
			db.close();
			return date;
		}
	}

	public static long getLatestVideoDate(int babyId) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Latest day that has a video for the given baby.
			Cursor cursor = db.rawQuery("select " + RECORD_DATE + " from " + TABLE_NAME + " where "
					+ BABY_ID + "=" + babyId + " and " + TYPE + "=1" + " order by " + RECORD_DATE
					+ " desc, " + RECORD_TIME + " asc limit 0,1", null);
			// Long.MIN_VALUE marks a baby with no videos, so it compares as earlier than any real
			// day.
			long date = Long.MIN_VALUE;
			if (cursor.moveToFirst()) {
				date = cursor.getLong(0);
			}
			cursor.close();
			db.close();
			return date;
		}
	}

	public static long getLatestDate(int babyId) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Latest day of any type for the given baby; Long.MIN_VALUE when there are no rows.
			Cursor cursor = db.rawQuery("select " + RECORD_DATE + " from " + TABLE_NAME + " where "
					+ BABY_ID + "=" + babyId + " order by " + RECORD_DATE + " desc, " + RECORD_TIME
					+ " asc limit 0,1", null);
			long date = Long.MIN_VALUE;
			if (cursor.moveToFirst()) {
				date = cursor.getLong(0);
			}
			cursor.close();
			db.close();
			return date;
		}
	}

	public static long getNextDate(int babyId, long currentDate) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Smallest day strictly after currentDate. Example: days 3,5,8 with currentDate 5 give
			// 8; with currentDate 8 the cursor is empty and Long.MAX_VALUE is returned.
			Cursor cursor = db.rawQuery(
					"select " + RECORD_DATE + " from " + TABLE_NAME + " where " + BABY_ID + "="
							+ babyId + " and " + RECORD_DATE + ">" + currentDate + " order by "
							+ RECORD_DATE + " asc limit 0,1", null);
			long date = Long.MAX_VALUE;
			if (cursor.moveToFirst()) {
				date = cursor.getLong(0);
			}
			cursor.close();
			db.close();
			return date;
		}
	}

	public static long getNextVideoDate(int babyId, long currentDate) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// As getNextDate but counting only days that have a video; Long.MAX_VALUE when none is
			// later.
			Cursor cursor = db.rawQuery(
					"select " + RECORD_DATE + " from " + TABLE_NAME + " where " + BABY_ID + "="
							+ babyId + " and " + RECORD_DATE + ">" + currentDate + " and " + TYPE
							+ "=1 order by " + RECORD_DATE + " asc limit 0,1", null);
			long date = Long.MAX_VALUE;
			if (cursor.moveToFirst()) {
				date = cursor.getLong(0);
			}
			cursor.close();
			db.close();
			return date;
		}
	}

	public static long getPriviousDate(int babyId, long currentDate) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Largest day strictly before currentDate. Example: days 3,5,8 with currentDate 5 give
			// 3; with currentDate 3 Long.MIN_VALUE is returned.
			Cursor cursor = db.rawQuery(
					"select " + RECORD_DATE + " from " + TABLE_NAME + " where " + BABY_ID + "="
							+ babyId + " and " + RECORD_DATE + "<" + currentDate + " order by "
							+ RECORD_DATE + " desc limit 0,1", null);
			long date = Long.MIN_VALUE;
			if (cursor.moveToFirst()) {
				date = cursor.getLong(0);
			}
			cursor.close();
			db.close();
			return date;
		}
	}

	public static long getPriviousVideoDate(int babyId, long currentDate) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// As getPriviousDate but only days that have a video; Long.MIN_VALUE when none is
			// earlier.
			Cursor cursor = db.rawQuery(
					"select " + RECORD_DATE + " from " + TABLE_NAME + " where " + BABY_ID + "="
							+ babyId + " and " + RECORD_DATE + "<" + currentDate + " and " + TYPE
							+ "=1 order by " + RECORD_DATE + " desc limit 0,1", null);
			long date = Long.MIN_VALUE;
			if (cursor.moveToFirst()) {
				date = cursor.getLong(0);
			}
			cursor.close();
			db.close();
			return date;
		}
	}

	public static long getFirstCollectionDate(int babyId, int type) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// type: 2 只取视频, 1 只取照片, 其他取全部
			String typeSql = "";
			// type 2 keeps videos (TYPE 1), type 1 keeps pictures (TYPE 0), and any other value
			// adds no type filter.
			if (type == 2) {
				typeSql = " and " + TYPE + "=1";
			} else if (type == 1) {
				typeSql = " and " + TYPE + "=0";
			}
			// The outer filter uses the babyId argument, while the choice_photo_table subquery
			// uses the current baby from MyApplication; only photo ids listed there for that baby
			// qualify.
			String querySql = "select " + RECORD_DATE + " from " + TABLE_NAME + " where " + BABY_ID
					+ "=" + babyId + typeSql + " and " + PHOTO_ID + " in (select "
					+ "photo_id" + " from " + "choice_photo_table" + " where "
					+ "baby_id" + "=" + MyApplication.getBabyId() + ") order by "
					+ RECORD_DATE + " asc limit 0,1";
			Cursor cursor = db.rawQuery(querySql, null);
			// Long.MAX_VALUE when no collected row qualifies.
			long date = Long.MAX_VALUE;
			if (cursor.moveToFirst()) {
				date = cursor.getLong(0);
			}
			cursor.close();
			db.close();
			return date;
		}
	}

	public static long getLatestCollectionDate(int babyId, int type) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			String typeSql = "";
			if (type == 2) {
				typeSql = " and " + TYPE + "=1";
			} else if (type == 1) {
				typeSql = " and " + TYPE + "=0";
			}
			// Latest day among collected rows of the chosen type, with the same type mapping and
			// subquery as getFirstCollectionDate.
			String querySql = "select " + RECORD_DATE + " from " + TABLE_NAME + " where " + BABY_ID
					+ "=" + babyId + typeSql + " and " + PHOTO_ID + " in (select "
					+ "photo_id" + " from " + "choice_photo_table" + " where "
					+ "baby_id" + "=" + MyApplication.getBabyId() + ") order by "
					+ RECORD_DATE + " desc limit 0,1";
			Cursor cursor = db.rawQuery(querySql, null);
			// Long.MIN_VALUE when no collected row qualifies.
			long date = Long.MIN_VALUE;
			if (cursor.moveToFirst()) {
				date = cursor.getLong(0);
			}
			cursor.close();
			db.close();
			return date;
		}
	}

	public static long getPreviousCollectionDate(int babyId, long currentDate, int type) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			String typeSql = "";
			if (type == 2) {
				typeSql = " and " + TYPE + "=1";
			} else if (type == 1) {
				typeSql = " and " + TYPE + "=0";
			}
			// Largest collected day strictly before currentDate, after the type filter.
			String querySql = "select " + RECORD_DATE + " from " + TABLE_NAME + " where " + BABY_ID
					+ "=" + babyId + " and " + RECORD_DATE + "<" + currentDate + typeSql + " and "
					+ PHOTO_ID + " in (select " + "photo_id" + " from "
					+ "choice_photo_table" + " where " + "baby_id" + "="
					+ MyApplication.getBabyId() + ") order by " + RECORD_DATE
					+ " desc limit 0,1";
			Cursor cursor = db.rawQuery(querySql, null);
			long date = Long.MIN_VALUE;
			if (cursor.moveToFirst()) {
				date = cursor.getLong(0);
			}
			cursor.close();
			db.close();
			return date;
		}
	}

	public static long getNextCollectionDate(int babyId, long currentDate, int type) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			String typeSql = "";
			if (type == 2) {
				typeSql = " and " + TYPE + "=1";
			} else if (type == 1) {
				typeSql = " and " + TYPE + "=0";
			}
			// Smallest collected day strictly after currentDate, after the type filter.
			String querySql = "select " + RECORD_DATE + " from " + TABLE_NAME + " where " + BABY_ID
					+ "=" + babyId + " and " + RECORD_DATE + ">" + currentDate + typeSql + " and "
					+ PHOTO_ID + " in (select " + "photo_id" + " from "
					+ "choice_photo_table" + " where " + "baby_id" + "="
					+ MyApplication.getBabyId() + ") order by " + RECORD_DATE + " asc limit 0,1";
			Cursor cursor = db.rawQuery(querySql, null);
			// Long.MIN_VALUE, not Long.MAX_VALUE as in getNextDate, is what this returns when no
			// later collected day exists, so callers must test for this value.
			long date = Long.MIN_VALUE;
			if (cursor.moveToFirst()) {
				date = cursor.getLong(0);
			}
			cursor.close();
			db.close();
			return date;
		}
	}

	public static ArrayList<Photo> getCurrentDatePhotoList(int babyId, long date) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Rows of both types whose day equals date exactly, earliest time first; date must be
			// a stored day value such as those the navigation methods return.
			Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + BABY_ID + "="
					+ babyId + " and " + RECORD_DATE + "=" + date + " order by " + RECORD_TIME,
					null);
			ArrayList<Photo> list = new ArrayList<Photo>();
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				for (int k = 0; k < cursor.getCount(); k++) {
					Photo item = getCursorPhoto(cursor);
					list.add(item);
					if (!cursor.isLast()) {
						cursor.moveToNext();
					}
				}
				cursor.close();
			}

			cursor.close();
			db.close();
			return list;
		}
	}

	public static ArrayList<Photo> getCurrentDateVideoList(int babyId, long date) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Videos whose day equals date exactly, ordered by time ascending.
			Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + BABY_ID + "="
					+ babyId + " and " + RECORD_DATE + "=" + date + " and " + TYPE + "=1"
					+ " order by " + RECORD_TIME, null);
			ArrayList<Photo> list = new ArrayList<Photo>();
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				for (int k = 0; k < cursor.getCount(); k++) {
					Photo item = getCursorPhoto(cursor);
					list.add(item);
					if (!cursor.isLast()) {
						cursor.moveToNext();
					}
				}
				cursor.close();
			}

			cursor.close();
			db.close();
			return list;
		}
	}

	public static ArrayList<Photo> getCurrentDateCollectionPhotoList(int babyId, long date,
			int type) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			String typeSql = "";
			// Same type mapping as the collection date methods: 2 for videos, 1 for pictures,
			// anything else for both.
			if (type == 2) {
				typeSql = " and " + TYPE + "=1";
			} else if (type == 1) {
				typeSql = " and " + TYPE + "=0";
			}
			// Rows on the given day for babyId that are also in the current baby's
			// choice_photo_table entries, ordered by time.
			String querySql = "select * from " + TABLE_NAME + " where " + BABY_ID + "=" + babyId
					+ " and " + RECORD_DATE + "=" + date + typeSql + " and " + PHOTO_ID
					+ " in (select " + "photo_id" + " from "
					+ "choice_photo_table" + " where " + "baby_id" + "="
					+ MyApplication.getBabyId() + ") order by " + RECORD_TIME;
			Cursor cursor = db.rawQuery(querySql, null);
			ArrayList<Photo> list = new ArrayList<Photo>();
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				for (int k = 0; k < cursor.getCount(); k++) {
					Photo item = getCursorPhoto(cursor);
					list.add(item);
					if (!cursor.isLast()) {
						cursor.moveToNext();
					}
				}
				cursor.close();
			}

			cursor.close();
			db.close();
			return list;
		}
	}

	/**
	 * 批量插入Photo，可以作为更新使用
	 * 
	 * @param photoList
	 */
	public static void insert(List<Photo> photoList) {
		synchronized (DataBase.lockObj) {
			// A null or empty list does nothing and leaves the database untouched.
			if (photoList != null && photoList.size() != 0) {
				SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
				// All deletes and inserts of the batch run in one transaction, committed once at
				// setTransactionSuccessful and endTransaction.
				db.beginTransaction();
				ContentValues cvs = null;
				Photo item = null;
				for (int i = 0; i < photoList.size(); i++) {
					// Each photo gets a fresh ContentValues with all thirteen fields; _ID is left
					// to autoincrement. The delete below matches PHOTO_ID across every baby, so
					// re-inserting id 42 leaves exactly one row for 42, under the babyId of the
					// new Photo.
					cvs = new ContentValues();
					item = photoList.get(i);
					cvs.put(PHOTO_ID, item.id);
					cvs.put(BABY_ID, item.babyId);
					cvs.put(TYPE, item.type);
					cvs.put(FILE_MD5, item.fileMd5);
					cvs.put(SOURCE_MD5, item.sourceMd5);
					cvs.put(PHOTO_URL, item.photoUrl);
					cvs.put(THUMB_URL, item.photoThumb);
					cvs.put(RECORD_TIME, item.recordTime);
					cvs.put(RECORD_DATE, item.recordDate);
					cvs.put(UPLOAD_TIME, item.uploadTime);
					cvs.put(FILE_SIZE, item.fileSize);
					cvs.put(UPLOAD_USER, item.uploadUser);
					cvs.put(LOCATION, item.location);
					// 先删除可能存在的照片
					db.execSQL("delete from " + TABLE_NAME + " where " + PHOTO_ID + "=" + item.id);
					// 再插入
					db.insert(TABLE_NAME, null, cvs);
				}
				// Reached only after every item in the batch has been written.
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}

		}

	}

	/**
	 * 批量删除照片
	 * */
	public static void deletedPhotoes(List<DeletedPhoto> deletedPhotoes) {
		synchronized (DataBase.lockObj) {
			// A null or empty list does nothing.
			if (deletedPhotoes != null && deletedPhotoes.size() > 0) {
				SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
				db.beginTransaction();
				DeletedPhoto item = null;
				for (int i = 0; i < deletedPhotoes.size(); i++) {
					// Each DeletedPhoto's photoId is deleted within the current baby only; an id
					// with no matching row is a no-op, and the whole batch shares one transaction.
					item = deletedPhotoes.get(i);
					// 删除Photo表中照片
					String sql = "delete from " + TABLE_NAME + " where " + PHOTO_ID + "="
							+ item.photoId + " and " + BABY_ID + "=" + MyApplication.getBabyId();
					db.execSQL(sql);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}

	// 根据逗号分隔的照片id串获取照片列表
	public static ArrayList<Photo> getPhotoList(String photoStr) {
		synchronized (DataBase.lockObj) {
			ArrayList<Photo> photoList = null;
			// An empty photoStr returns null, not an empty list; a non-empty string returns a list
			// that may still be empty.
			if (!StringUtil.isEmpty(photoStr)) {
				SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
				photoList = new ArrayList<Photo>();
				// Example: "12, 15,,20" splits into "12", " 15", "" and "20"; the empty piece is
				// skipped and the rest are trimmed and bound as parameters, giving three lookups.
				String[] photos = photoStr.split(",");
				int m = 0;
				String id;
				for (; m < photos.length; m++) {
					id = photos[m];
					if (!StringUtil.isEmpty(id)) {
						String sql = "select * from " + TABLE_NAME + " where " + PHOTO_ID + "=?"
								+ " and " + BABY_ID + "=" + MyApplication.getBabyId();
						Cursor cursor = db.rawQuery(sql, new String[] { id.trim() });
						// Ids with no row for the current baby add nothing; results follow the
						// order of the string, a repeated id appears twice, and only the first
						// matching row per id is used.
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							Photo item = getCursorPhoto(cursor);
							photoList.add(item);
							cursor.close();
						}

					}
				}
			}
			return photoList;
		}
	}

	/**
	 * 批量更新照片
	 * 
	 * @param photoes
	 */
	public static void updatePhoto(List<Photo> photoes) {
		synchronized (DataBase.lockObj) {
			if (photoes != null && photoes.size() > 0) {
				// Same replace-by-delete as insert, except that the delete is limited to the
				// current baby, so a row with the same id filed under another baby stays beside
				// the newly inserted one.
				SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
				db.beginTransaction();
				ContentValues cvs = null;
				Photo item = null;
				for (int i = 0; i < photoes.size(); i++) {
					cvs = new ContentValues();
					// Every column is written from the Photo, including babyId, which may differ
					// from the current baby used in the delete.
					item = photoes.get(i);
					cvs.put(PHOTO_ID, item.id);
					cvs.put(BABY_ID, item.babyId);
					cvs.put(TYPE, item.type);
					cvs.put(FILE_MD5, item.fileMd5);
					cvs.put(SOURCE_MD5, item.sourceMd5);
					cvs.put(PHOTO_URL, item.photoUrl);
					cvs.put(THUMB_URL, item.photoThumb);
					cvs.put(RECORD_TIME, item.recordTime);
					cvs.put(RECORD_DATE, item.recordDate);
					cvs.put(UPLOAD_TIME, item.uploadTime);
					cvs.put(FILE_SIZE, item.fileSize);
					cvs.put(UPLOAD_USER, item.uploadUser);
					cvs.put(LOCATION, item.location);
					// 先删除可能存在的照片
					db.execSQL("delete from " + TABLE_NAME + " where " + PHOTO_ID + "=" + item.id
							+ " and " + BABY_ID + "=" + MyApplication.getBabyId());
					// 再插入
					db.insert(TABLE_NAME, null, cvs);
				}
				// One commit covers the whole batch.
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * 获取所有已经存在本地的照片路径
	 * 
	 * @return
	 */
	public static ArrayList<String> getLocalExistPath() {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Joins detect_table where its file_md5 equals this table's SOURCE_MD5, returning
			// detect_table's FILEPATH for the current baby's rows; each matching pair gives one
			// path, so a path can appear more than once.
			String sql = "select " + "detect_table" + "." + "FILEPATH"
					+ " from " + TABLE_NAME + ", " + "detect_table" + " where " + TABLE_NAME
					+ "." + SOURCE_MD5 + "=" + "detect_table" + "." + "file_md5"
					+ " and " + TABLE_NAME + "." + BABY_ID + "=" + MyApplication.getBabyId();
			Cursor cursor = db.rawQuery(sql, null);
			ArrayList<String> pathList = new ArrayList<String>();
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					String path;
					for (int k = 0; k < cursor.getCount(); k++) {
						path = cursor.getString(0);
						pathList.add(path);
						if (!cursor.isLast()) {
							cursor.moveToNext();
						}
					}

				}
				cursor.close();
			}
			db.close();
			return pathList;
		}
	}

	public static Photo getPhoto(long photoId) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Looks up by PHOTO_ID alone, with no baby filter; returns the first matching row, or
			// null when none exists.
			String sql = "select * from " + TABLE_NAME + " where " + PHOTO_ID + "=" + photoId;
			Cursor cursor = db.rawQuery(sql, null);
			Photo photo = null;
			if (cursor.moveToFirst()) {
				Photo item = getCursorPhoto(cursor);
				photo = item;
			}
			cursor.close();
			db.close();
			return photo;
		}
	}

	public static ArrayList<TimeItem> getTimeItemList(boolean isOnlyVideo) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			String sql ;
			Cursor cursor;
			// isOnlyVideo restricts to TYPE 1; either way rows come day descending, then time
			// ascending, which the grouping below relies on.
			if(isOnlyVideo){
				sql = "select " + PhotoTable.RECORD_DATE + ", "
						+ PhotoTable.PHOTO_ID + " from " + PhotoTable.TABLE_NAME + " where "
						+ PhotoTable.BABY_ID + "=" + MyApplication.getBabyId() + " and "
						+ PhotoTable.TYPE +"=1"+ " order by "
						+ PhotoTable.RECORD_DATE + " desc, " + PhotoTable.RECORD_TIME
						+ " asc";
				cursor = db.rawQuery(sql, null);
			}else{
				sql = "select " + PhotoTable.RECORD_DATE + ", "
						+ PhotoTable.PHOTO_ID + " from " + PhotoTable.TABLE_NAME + " where "
						+ PhotoTable.BABY_ID + "=" + MyApplication.getBabyId() + " order by "
						+ PhotoTable.RECORD_DATE + " desc, " + PhotoTable.RECORD_TIME
						+ " asc";
				cursor = db.rawQuery(sql, null);
			}

			ArrayList<TimeItem> list = new ArrayList<TimeItem>();
			TimeItem item = null;
			// recordList holds the day of the group being built; starting at Long.MIN_VALUE forces
			// a new group on the first row.
			long recordList = Long.MIN_VALUE;
			long date;
			long photoId;
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getCount(); i++) {
						date = cursor.getLong(cursor.getColumnIndex(PhotoTable.RECORD_DATE));
						photoId = cursor.getLong(cursor.getColumnIndex(PhotoTable.PHOTO_ID));
						// A new day closes the previous group and opens another. Example: rows
						// (10,a), (10,b), (9,c) give groups 10:[a,b] and 9:[c]; because rows are
						// sorted by day, each day forms exactly one group.
						if (recordList != date) {
							if (item != null) {
								list.add(item);
							}
							item = new TimeItem();
							item.recordDate = date;
							item.photoIdList = new ArrayList<Long>();
							item.photoIdList.add(photoId);
							recordList = date;
						} else {
							item.photoIdList.add(photoId);
						}
						// Moving past the last row only leaves the cursor after the end; the loop
						// bound stops any further read.
						cursor.moveToNext();
					}
					cursor.close();
				} else {
					cursor.close();
				}
			} else {
				cursor.close();
			}
			// The group being built when the loop ends is never added inside it, so it is appended
			// here; with no rows item stays null and the list is empty.
			if (item != null && item.photoIdList != null && item.photoIdList.size() > 0) {
				list.add(item);
			}
			db.close();
			return list;
		}
	}

	// 按拍摄时间升序获取收藏的照片Id集合
	public static ArrayList<Long> getAscCollectionIdList(int pageType) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			String typeSql = "";
			// 2 keeps videos, 1 keeps pictures, any other pageType keeps both.
			if (pageType == 2) {
				typeSql = " and " + TYPE + "=1";
			} else if (pageType == 1) {
				typeSql = " and " + TYPE + "=0";
			}
			// Collected ids of the current baby ordered by capture time ascending across all days,
			// with no day grouping.
			String querySql = "select " + PhotoTable.PHOTO_ID + " from " + PhotoTable.TABLE_NAME
					+ " where " + PhotoTable.BABY_ID + "=" + MyApplication.getBabyId() + typeSql
					+ " and " + PhotoTable.PHOTO_ID + " in (select " + "photo_id"
					+ " from " + "choice_photo_table" + " where " + "baby_id"
					+ "=" + MyApplication.getBabyId() + ") order by " + PhotoTable.RECORD_TIME
					+ " asc";
			Cursor cursor = db.rawQuery(querySql, null);
			ArrayList<Long> list = new ArrayList<Long>();
			long photoId;
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getCount(); i++) {
						photoId = cursor.getLong(cursor.getColumnIndex(PhotoTable.PHOTO_ID));
						list.add(photoId);
						cursor.moveToNext();
					}
					cursor.close();
				} else {
					cursor.close();
				}
			} else {
				cursor.close();
			}

			db.close();
			return list;
		}
	}

	// 获取时间轴格式照片集合
	public static ArrayList<TimeItem> getCollectionTimeItemList(int pageType) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			String typeSql = "";
			if (pageType == 2) {
				typeSql = " and " + TYPE + "=1";
			} else if (pageType == 1) {
				typeSql = " and " + TYPE + "=0";
			}
			// Same grouping as getTimeItemList, but over the current baby's rows that appear in
			// choice_photo_table, after the type filter.
			String querySql = "select " + PhotoTable.RECORD_DATE + ", " + PhotoTable.PHOTO_ID
					+ " from " + PhotoTable.TABLE_NAME + " where " + PhotoTable.BABY_ID + "="
					+ MyApplication.getBabyId() + typeSql + " and " + PhotoTable.PHOTO_ID
					+ " in (select " + "photo_id" + " from "
					+ "choice_photo_table" + " where " + "baby_id" + "="
					+ MyApplication.getBabyId() + ") order by " + PhotoTable.RECORD_DATE
					+ " desc, " + PhotoTable.RECORD_TIME + " asc";
			Cursor cursor = db.rawQuery(querySql, null);
			ArrayList<TimeItem> list = new ArrayList<TimeItem>();
			TimeItem item = null;
			long recordList = Long.MIN_VALUE;
			long date;
			long photoId;
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getCount(); i++) {
						date = cursor.getLong(cursor.getColumnIndex(PhotoTable.RECORD_DATE));
						photoId = cursor.getLong(cursor.getColumnIndex(PhotoTable.PHOTO_ID));
						// Rows arrive day descending, so one day's ids stay contiguous and form
						// one TimeItem; example rows (7,x), (7,y), (5,z) give 7:[x,y] and 5:[z].
						if (recordList != date) {
							if (item != null) {
								list.add(item);
							}
							item = new TimeItem();
							item.recordDate = date;
							item.photoIdList = new ArrayList<Long>();
							item.photoIdList.add(photoId);
							recordList = date;
						} else {
							item.photoIdList.add(photoId);
						}
						cursor.moveToNext();
					}
					cursor.close();
				} else {
					cursor.close();
				}

			} else {
				cursor.close();
			}
			if (item != null && item.photoIdList != null && item.photoIdList.size() > 0) {
				list.add(item);
			}
			db.close();
			return list;
		}
	}

	// 获取时间线格式照片Id集合
	public static ArrayList<Long> getPhotoIdList(int pageType) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// pageType is used directly as the TYPE value (0 picture, 1 video), unlike the
			// collection methods, where 1 means pictures and 2 means videos; ids come newest
			// capture time first.
			String querySql = "select " + PhotoTable.PHOTO_ID + " from " + PhotoTable.TABLE_NAME
					+ " where " + PhotoTable.BABY_ID + "=" + MyApplication.getBabyId() + " and "
					+ PhotoTable.TYPE + "=" + pageType + " order by " + PhotoTable.RECORD_TIME
					+ " desc";
			Cursor cursor = db.rawQuery(querySql, null);
			ArrayList<Long> list = new ArrayList<Long>();
			long photoId;
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getCount(); i++) {
						photoId = cursor.getLong(cursor.getColumnIndex(PhotoTable.PHOTO_ID));
						list.add(photoId);
						cursor.moveToNext();
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}

			db.close();
			return list;
		}
	}

	// 时间线获取升序排列的photoId
	public static ArrayList<Long> getAscPhotoIdList(int pageType) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Same filter as getPhotoIdList(int) but oldest capture time first, so apart from ties
			// it is that list reversed.
			String querySql = "select " + PhotoTable.PHOTO_ID + " from " + PhotoTable.TABLE_NAME
					+ " where " + PhotoTable.BABY_ID + "=" + MyApplication.getBabyId() + " and "
					+ PhotoTable.TYPE + "=" + pageType + " order by " + PhotoTable.RECORD_TIME
					+ " asc";
			Cursor cursor = db.rawQuery(querySql, null);
			ArrayList<Long> list = new ArrayList<Long>();
			long photoId;
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getCount(); i++) {
						photoId = cursor.getLong(cursor.getColumnIndex(PhotoTable.PHOTO_ID));
						list.add(photoId);
						cursor.moveToNext();
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}

			db.close();
			return list;
		}
	}

	// 获取时间线格式照片Id集合
	public static ArrayList<Long> getPhotoIdList() {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// Ids of both types for the current baby, newest capture time first.
			String querySql = "select " + PhotoTable.PHOTO_ID + " from " + PhotoTable.TABLE_NAME
					+ " where " + PhotoTable.BABY_ID + "=" + MyApplication.getBabyId()
					+ " order by " + PhotoTable.RECORD_TIME + " desc";
			Cursor cursor = db.rawQuery(querySql, null);
			ArrayList<Long> list = new ArrayList<Long>();
			long photoId;
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getCount(); i++) {
						photoId = cursor.getLong(cursor.getColumnIndex(PhotoTable.PHOTO_ID));
						list.add(photoId);
						cursor.moveToNext();
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}

			db.close();
			return list;
		}
	}

	/**
	 * 按拍摄月份分组获取照片id
	 */
	public static ArrayList<TimeMonthItem> getDataByMonth() {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// The inner query treats RECORD_TIME as milliseconds since the epoch (hence /1000),
			// converts it to a local-time "YYYY-MM" string, and the outer query groups by that
			// string, joining each month's PHOTO_IDs with commas into IDS.
			String querySql = "select " + "dateString, group_concat("
					+ PhotoTable.PHOTO_ID
					+ ") as IDS from (select strftime('%Y-%m',date("
					+ RECORD_TIME + "/1000, 'unixepoch', 'localtime')) as dateString, "
					+ PhotoTable.PHOTO_ID + " from " + PhotoTable.TABLE_NAME
					+ " where " + PhotoTable.BABY_ID + "="
					+ MyApplication.getBabyId() + " order by "
					+ PhotoTable.RECORD_TIME + " asc)" + " group by dateString "
					+ " order by dateString desc";
			Cursor cursor = db.rawQuery(querySql, null);
			ArrayList<TimeMonthItem> list = new ArrayList<TimeMonthItem>();
			String dateString;
			String ids;
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getCount(); i++) {
						dateString = cursor
								.getString(cursor
										.getColumnIndex("dateString"));
						ids = cursor.getString(cursor
								.getColumnIndex("IDS"));
						// TimeMonthItem.convert builds one item from the month string and the
						// comma-joined ids; a null result is dropped and that month is left out.
						TimeMonthItem item = TimeMonthItem.convert(dateString, ids);
						if(item != null){
							list.add(item);
						}
						cursor.moveToNext();
					}
					cursor.close();
				} else {
					cursor.close();
				}
			} else {
				cursor.close();
			}
			db.close();
			return list;
		}
	}
}
