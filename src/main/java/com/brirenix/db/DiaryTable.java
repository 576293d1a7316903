/*
 * Stores diary entries in a local SQLite table and defines its schema, the statements that add
 * columns to older tables, batch inserts and deletes, and queries by baby, type and date. Every
 * database call runs inside synchronized(DataBase.lockObj), opens the helper's database and closes
 * it before leaving, so calls are serialized and no connection outlives a call. Every
 * row-returning query sends each row through getCursorDiary to build a DiaryInfo. Some queries
 * take a babyId argument, while others read MyApplication.getBabyId() when they run. clearData
 * wipes the table and then resets per-baby sync preferences and starts RequestService.
 */
package com.brirenix.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solderio.service.RequestService;
import com.brirenix.MyApplication;
import com.brirenix.bean.Baby;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.diary.DeletedDiary;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DiaryTable {

	public static final String TABLE_NAME = "diary_table";

	/**
	 * _ID is the local autoincrement key; rows are matched elsewhere by DIARY_ID together with
	 * BABYID, never by _ID.
	 */
	public static final String _ID = "_ID";
	public static final String DIARY_ID = "DIARY_ID";
	public static final String BABY_ID = "BABYID";
	public static final String AUTHOR = "AUTHOR";
	public static final String TITLE = "TITLE";
	public static final String RECORD_TIME = "RECORD_TIME";
	public static final String RECORD_DATE = "RECORD_DATE";
	public static final String STATUS = "STATUS";
	public static final String LOCATION = "LOCATION";
	public static final String COORDINATE = "COORDINATE";
	public static final String MODIFY_TIME = "MODIFY_TIME";
	public static final String TIMELINE_ID = "TIMELINE_ID";
	public static final String CONTENT = "CONTENT";
	public static final String TYPE = "TYPE";
	public static final String IMG_URL = "IMAGE_URL";
	public static final String THUMB_URL = "THUMB_URL";
	public static final String TPL_WIDTH = "TPL_WIDTH";
	public static final String TPL_HEIGHT = "TPL_HEIGHT";
	public static final String PHOTO_ID = "PHOTO_ID";
	public static final String VOICES = "VOICES";
	public static final String STORY = "STORY";
	public static final String STORYLINK = "STORY_LINK";

	// diaries with TYPE below this value are listed as regular diaries
	private static final int TYPE_COUNT = 4;

	/**
	 * Already includes every column the ALTER strings below add; SQLite rejects adding a column
	 * that exists, so those statements apply only to tables created from an older schema.
	 */
	public static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ "("
			+ _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DIARY_ID
			+ " INTEGER, "
			+ BABY_ID
			+ " INTEGER, "
			+ AUTHOR
			+ " INTEGER, "
			+ TITLE
			+ " TEXT, "
			+ RECORD_TIME
			+ " INTEGER, "
			+ RECORD_DATE
			+ " INTEGER, "
			+ STATUS
			+ " INTEGER, "
			+ LOCATION
			+ " TEXT, "
			+ COORDINATE
			+ " TEXT, "
			+ MODIFY_TIME
			+ " INTEGER, "
			+ TIMELINE_ID
			+ " INTEGER, "
			+ CONTENT
			+ " TEXT, "
			+ TYPE
			+ " INTEGER, "
			+ IMG_URL
			+ " TEXT, "
			+ THUMB_URL
			+ " TEXT, "
			+ TPL_WIDTH
			+ " INTEGER, "
			+ TPL_HEIGHT
			+ " INTEGER, "
			+ PHOTO_ID
			+ " INTEGER, "
			+ VOICES
			+ " TEXT, " + STORY
			+ " TEXT, " + STORYLINK
			+ " TEXT)";

	public static final String ADD_PHOTO_ID_SQL = "ALTER TABLE " + TABLE_NAME
			+ " ADD COLUMN " + PHOTO_ID + " INTEGER DEFAULT(0)";
	public static final String ADD_TYPE_SQL = "ALTER TABLE " + TABLE_NAME
			+ " ADD COLUMN " + TYPE + " INTEGER DEFAULT(0)";
	public static final String ADD_IMGURL_SQL = "ALTER TABLE " + TABLE_NAME
			+ " ADD COLUMN " + IMG_URL + " TEXT";

	private static final String ADD_THUMBURL_SQL = "ALTER TABLE " + TABLE_NAME
			+ " ADD COLUMN " + THUMB_URL + " TEXT";
	/**
	 * Width and height default to 1 for existing rows rather than 0.
	 */
	private static final String ADD_TPL_WIDTH_SQL = "ALTER TABLE " + TABLE_NAME
			+ " ADD COLUMN " + TPL_WIDTH + " INTEGER DEFAULT(1)";
	private static final String ADD_TPL_HEIGHT_SQL = "ALTER TABLE "
			+ TABLE_NAME + " ADD COLUMN " + TPL_HEIGHT + " INTEGER DEFAULT(1)";
	public static final String ADD_COL_SQL = "ALTER TABLE " + TABLE_NAME
			+ " ADD COLUMN " + TYPE + " INTEGER DEFAULT(0)," + IMG_URL
			+ " TEXT," + THUMB_URL + " TEXT," + TPL_WIDTH
			+ " INTEGER DEFAULT(1)," + TPL_HEIGHT + " INTEGER DEFAULT(1)";

	private static final String ADD_VOICES_SQL = "ALTER TABLE " + TABLE_NAME
			+ " ADD COLUMN " + VOICES + " TEXT";
	private static final String ADD_STORY_SQL = "ALTER TABLE " + TABLE_NAME
			+ " ADD COLUMN " + STORY + " TEXT";
	private static final String ADD_STORYLINK_SQL = "ALTER TABLE " + TABLE_NAME
			+ " ADD COLUMN " + STORYLINK + " TEXT";

	
	/**
	 * Deletes rows for every baby, not just the current one.
	 */
	public static void clearAll(){
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			db.execSQL("delete from "+TABLE_NAME);
			db.close();
		}
	}
	
	/**
	 * Each ALTER runs as its own statement, so the table must lack all five columns; if one
	 * already exists SQLite throws, and any columns added before it stay added.
	 */
	public static void addColumnForBlinkDiary(SQLiteDatabase sdb) {
		sdb.execSQL(ADD_TYPE_SQL);
		sdb.execSQL(ADD_IMGURL_SQL);
		sdb.execSQL(ADD_THUMBURL_SQL);
		sdb.execSQL(ADD_TPL_WIDTH_SQL);
		sdb.execSQL(ADD_TPL_HEIGHT_SQL);
	}
	
	/**
	 * Same rule as addColumnForBlinkDiary: the three columns must be absent, or the first
	 * duplicate throws and later ones are not added.
	 */
	public static void addColumnForVoiceAndMusicDiary(SQLiteDatabase sdb)
	{
		sdb.execSQL(ADD_VOICES_SQL);
		sdb.execSQL(ADD_STORY_SQL);
		sdb.execSQL(ADD_STORYLINK_SQL);
	}
	
	/**
	 * Reads the row the cursor is on and does not move it; the caller positions it first. Columns
	 * are looked up by name, so the mapping works with select * whatever the physical column
	 * order.
	 */
	private static DiaryInfo getCursorDiary(Cursor cursor){
		DiaryInfo diary=new DiaryInfo();
		diary.id=cursor.getLong(cursor.getColumnIndex(DIARY_ID));
		diary.babyId=cursor.getInt(cursor.getColumnIndex(BABY_ID));
		diary.author=cursor.getInt(cursor.getColumnIndex(AUTHOR));
		diary.title=cursor.getString(cursor.getColumnIndex(TITLE));
		diary.recordTime = cursor.getLong(cursor.getColumnIndex(RECORD_TIME));
		diary.status = cursor.getInt(cursor.getColumnIndex(STATUS));
		diary.location = cursor.getString(cursor.getColumnIndex(LOCATION));
		diary.recordDate = cursor.getLong(cursor.getColumnIndex(RECORD_DATE));
		diary.coordinate = cursor.getString(cursor.getColumnIndex(COORDINATE));
		diary.modifyTime = cursor.getLong(cursor.getColumnIndex(MODIFY_TIME));
		diary.timelineId = cursor.getLong(cursor.getColumnIndex(TIMELINE_ID));
		diary.content = cursor.getString(cursor.getColumnIndex(CONTENT));
		diary.type = cursor.getInt(cursor.getColumnIndex(TYPE));
		diary.imgUrl = cursor.getString(cursor.getColumnIndex(IMG_URL));
		diary.thumbUrl = cursor.getString(cursor.getColumnIndex(THUMB_URL));
		diary.tplWidth = cursor.getInt(cursor.getColumnIndex(TPL_WIDTH));
		diary.tplHeight = cursor.getInt(cursor.getColumnIndex(TPL_HEIGHT));
		diary.photoId = cursor.getLong(cursor.getColumnIndex(PHOTO_ID));
		
		// voice diary
		if ( DiaryInfo.TYPE_VOCAL == diary.type ) {
			diary.voiceData = cursor.getString(cursor.getColumnIndex(VOICES));
			// An empty voiceData skips parsing and leaves voices at its DiaryInfo default;
			// malformed JSON sets voices to null while voiceData keeps the raw string.
			try {
				if( !StringUtil.isEmpty( diary.voiceData)) {
					JSONArray voiceJArray = new JSONArray(diary.voiceData);
					diary.voices = DiaryInfo.parseVoices(voiceJArray);
				}
			} catch (JSONException e) {
				diary.voices = null;
			}
		}
		// story (music) diary
		if ( DiaryInfo.TYPE_MUSICAL == diary.type ) {
			diary.story = cursor.getString(cursor.getColumnIndex(STORY));
			diary.storyLink = cursor.getString(cursor.getColumnIndex(STORYLINK));
		}
		return diary;
	}
	
	/**
	 * Returns at most selecCount rows for babyId with TYPE below 4, newest RECORD_TIME first, or
	 * an empty list when none match.
	 */
	public static List<DiaryInfo> selectLatestDiaries( int babyId, int selecCount){
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = db.rawQuery("select * from "+TABLE_NAME+" where "
					+BABY_ID+"="+babyId+" and "+TYPE+"<"+TYPE_COUNT +" order by RECORD_TIME desc limit "+selecCount, null);
			List<DiaryInfo> list = new ArrayList<DiaryInfo>();
			if(cursor.moveToFirst()){
				// The loop runs getCount() times from the first row and skips moveToNext on the
				// last row, so each row is mapped exactly once.
				for(int i=0;i<cursor.getCount();i++){
					DiaryInfo diary = getCursorDiary(cursor);
					list.add(diary);
					if(!cursor.isLast()) cursor.moveToNext();
				}
			}
			cursor.close();
			db.close();
			return list;
		}
	}
	
	/**
	 * Pages backwards through time for the current baby: pass the RECORD_TIME of the last item
	 * from the previous page. With last time 1000 the next page starts at 999 or earlier; because
	 * the comparison is strict, a row sharing exactly 1000 with the previous page's last item is
	 * not returned.
	 */
	public static ArrayList<DiaryInfo> selectPageDiary(long lastRecordTime, int selecCount){
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			ArrayList<DiaryInfo> list=new ArrayList<DiaryInfo>();
			Cursor cursor = db.rawQuery("select * from "+TABLE_NAME+" where "
					+RECORD_TIME+"<"+lastRecordTime+" and "
					+BABY_ID+"="+MyApplication.getBabyId()+" and "+TYPE+"<"+TYPE_COUNT +" order by RECORD_TIME desc limit "+selecCount, null);
			if(cursor.moveToFirst()){
				for(int i=0;i<cursor.getCount();i++){
					DiaryInfo diary = getCursorDiary(cursor);
					list.add(diary);
					if(!cursor.isLast()) cursor.moveToNext();
				}
			}
			cursor.close();
			db.close();
			return list;
		}
	}
	
	public static ArrayList<DiaryInfo> selectAll(){
		// getCount takes the same lock itself; it is called before entering the synchronized block
		// here.
		int diaryCount = getCount();
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			ArrayList<DiaryInfo> list=new ArrayList<DiaryInfo>();
			int every = 500;
			// Reads in chunks of 500 using LIMIT offset,count. With 1200 rows the loop runs for i
			// = 0, 1, 2, with offsets 0, 500 and 1000. The count covers every type, so trailing
			// chunks may return no rows, which adds nothing.
			for(int i=0;i<=diaryCount/every;i++){
				Cursor cursor = db.rawQuery("select * from "+TABLE_NAME+" where "+BABY_ID+"="+MyApplication.getBabyId()
						+" and "+TYPE+"<"+TYPE_COUNT+" order by RECORD_DATE desc, RECORD_TIME desc limit "+i*every +","+ every, null);
				if(cursor.moveToFirst()){
					for(int j=0;j<cursor.getCount();j++){
						DiaryInfo diary = getCursorDiary(cursor);
						list.add(diary);
						if(!cursor.isLast()) cursor.moveToNext();
					}
				}
				cursor.close();
			}
			db.close();
			return list;
		}
	}

	/**
	 * Same chunked read as selectAll but keeps only rows with TYPE equal to 3.
	 */
	public static ArrayList<DiaryInfo> selectAllMusicDiary(){
		int diaryCount = getCount();
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			ArrayList<DiaryInfo> list=new ArrayList<DiaryInfo>();
			int every = 500;
			for(int i=0;i<=diaryCount/every;i++){
				Cursor cursor = db.rawQuery("select * from "+TABLE_NAME+" where "+BABY_ID+"="+MyApplication.getBabyId()
						+" and "+TYPE+"=3 order by RECORD_DATE desc, RECORD_TIME desc limit "+i*every +","+ every, null);
				if(cursor.moveToFirst()){
					for(int j=0;j<cursor.getCount();j++){
						DiaryInfo diary = getCursorDiary(cursor);
						list.add(diary);
						if(!cursor.isLast()) cursor.moveToNext();
					}
				}
				cursor.close();
			}			

			db.close();
			return list;
		}
	}

	/**
	 * Same chunked read as selectAll but keeps only rows with TYPE equal to 1.
	 */
	public static ArrayList<DiaryInfo> selectAllBlinkingDiary(){
		int diaryCount = getCount();
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			ArrayList<DiaryInfo> list=new ArrayList<DiaryInfo>();
			int every=500;
			for(int i=0;i<=diaryCount/every;i++){
				Cursor cursor = db.rawQuery("select * from "+TABLE_NAME+" where "+BABY_ID+"="+MyApplication.getBabyId()
						+" and "+TYPE+"=1 order by RECORD_DATE desc, RECORD_TIME desc limit "+i*every +","+ every, null);
				if(cursor.moveToFirst()){
					for(int j=0;j<cursor.getCount();j++){
						DiaryInfo diary = getCursorDiary(cursor);
						list.add(diary);
						if(!cursor.isLast()) cursor.moveToNext();
					}
				}
				cursor.close();
			}
			db.close();
			return list;
		}
	}

	/**
	 * Counts rows of any type for the current baby; returns 0 when the query yields no row.
	 */
	public static int getCount() {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = db.rawQuery("select count(*) from "+TABLE_NAME+" where "+BABY_ID+"="+MyApplication.getBabyId(), null);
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
	 * Matches RECORD_DATE exactly against recordDate, so the caller must pass the same stored date
	 * value, not a time within that day.
	 */
	public static ArrayList<DiaryInfo> getCurrentDateDiaryInfoList(int babyId, long recordDate) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase sdb = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = sdb.rawQuery(
					"select * from "+TABLE_NAME+" where "+BABY_ID+"="+babyId+" and "+RECORD_DATE+"="+recordDate+" and "+TYPE+"<"+TYPE_COUNT +" order by RECORD_TIME desc",
					null);
			ArrayList<DiaryInfo> diaryList = new ArrayList<DiaryInfo>();
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					DiaryInfo diary = getCursorDiary(cursor);
					diaryList.add(diary);
					if (!cursor.isLast()) {
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
			cursor.close();
			sdb.close();
			return diaryList;
		}
		
	}
	
	/**
	 * Same as getCurrentDateDiaryInfoList but restricted to rows with TYPE equal to 1.
	 */
	public static ArrayList<DiaryInfo> getCurrentDateBlinkingDiaryList(int babyId, long recordDate) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase sdb = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = sdb.rawQuery(
					"select * from "+TABLE_NAME+" where "+BABY_ID+"="+babyId+" and "+RECORD_DATE+"="+recordDate+" and "+TYPE+"=1 order by RECORD_TIME desc",
					null);
			ArrayList<DiaryInfo> diaryList = new ArrayList<DiaryInfo>();
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					DiaryInfo diary = getCursorDiary(cursor);
					diaryList.add(diary);
					if (!cursor.isLast()) {
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
			cursor.close();
			sdb.close();
			return diaryList;
		}
		
	}
	
	/**
	 * Returns the smallest RECORD_DATE strictly after currentDate among TYPE 1 rows for babyId, or
	 * Long.MAX_VALUE when there is none.
	 */
	public static long getNextBlinkingDiaryDate(int babyId, long currentDate) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase sdb = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = sdb.rawQuery(
					"select "+RECORD_DATE+" from "+TABLE_NAME+" where "+BABY_ID+"="+babyId+" and type=1 and "+RECORD_DATE+">"+currentDate+" order by "+RECORD_DATE+" asc limit 0,1",
					null);
			long date=Long.MAX_VALUE;
			if (cursor.moveToFirst()) {
				date=cursor.getLong(0);
			} 
			cursor.close();
			sdb.close();
			return date;
		}
	}

	/**
	 * Returns the largest RECORD_DATE strictly before currentDate among TYPE 1 rows, or
	 * Long.MIN_VALUE when there is none.
	 */
	public static long getPriviousBlingkingDiaryDate(int babyId, long currentDate) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase sdb = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = sdb.rawQuery(
					"select "+RECORD_DATE+" from "+TABLE_NAME+" where "+BABY_ID+"="+babyId+" and type=1 and "+RECORD_DATE+"<"+currentDate+" order by "+RECORD_DATE+" desc limit 0,1",
					null);
			long date = Long.MIN_VALUE;
			if (cursor.moveToFirst()) {
				date = cursor.getLong(0);
			} 
			cursor.close();
			sdb.close();
			return date;
		}
	}

	/**
	 * Returns the earliest TYPE 1 RECORD_DATE for babyId, or Long.MAX_VALUE if there are none; the
	 * RECORD_TIME order only picks among rows with the same date and does not change the value
	 * returned.
	 */
	public static long getFirstBlinkingDiaryDate(int babyId){
		synchronized (DataBase.lockObj) {
			SQLiteDatabase sdb = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = sdb.rawQuery(
					"select "+RECORD_DATE+" from "+TABLE_NAME+" where "+BABY_ID+"="+babyId+" and type=1 order by "+RECORD_DATE+" asc, "+RECORD_TIME+" asc limit 0,1",
					null);
			long date = Long.MAX_VALUE;
			if (cursor.moveToFirst()) {
				date = cursor.getLong(0);
			} 
			cursor.close();
			sdb.close();
			return date;
		}
		
	}
	
	/**
	 * Returns the latest TYPE 1 RECORD_DATE for babyId, or Long.MIN_VALUE if there are none.
	 */
	public static long getLatestBlinkingDiaryDate(int babyId){
		synchronized (DataBase.lockObj) {
			SQLiteDatabase sdb = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = sdb.rawQuery(
					"select "+RECORD_DATE+" from "+TABLE_NAME+" where "+BABY_ID+"="+babyId+" and type=1 order by "+RECORD_DATE+" desc, "+RECORD_TIME+" asc limit 0,1",
					null);
			long date = Long.MIN_VALUE;
			if (cursor.moveToFirst()) {
				date = cursor.getLong(0);
			} 
			cursor.close();
			sdb.close();
			return date;
		}
	}
	
	
	
	/**
	 * Upserts by the pair DIARY_ID and BABYID: each item first deletes any matching row and then
	 * inserts, all in one transaction. If the list holds two items with the same pair, the later
	 * one wins. A null or empty list returns before the database is opened.
	 */
	public static void insert(List<DiaryInfo> diaryList) {
		synchronized (DataBase.lockObj) {
			if(diaryList==null||diaryList.size()==0) return;
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			db.beginTransaction();
			for (int i = 0; i < diaryList.size(); i++) {
				ContentValues cvs = new ContentValues();
				DiaryInfo diary = diaryList.get(i);
				cvs.put(DIARY_ID, diary.id);
				cvs.put(BABY_ID, diary.babyId);
				cvs.put(AUTHOR, diary.author);
				cvs.put(TITLE, diary.title);
				cvs.put(RECORD_TIME, diary.recordTime);
				cvs.put(RECORD_DATE, diary.recordDate);
				cvs.put(STATUS, diary.status);
				cvs.put(LOCATION, diary.location);
				cvs.put(COORDINATE, diary.coordinate);
				cvs.put(MODIFY_TIME, diary.modifyTime);
				cvs.put(TIMELINE_ID, diary.timelineId);
				cvs.put(CONTENT, diary.content);
				cvs.put(TYPE, diary.type);
				cvs.put(IMG_URL, diary.imgUrl);
				cvs.put(THUMB_URL, diary.thumbUrl);
				cvs.put(TPL_WIDTH, diary.tplWidth);
				cvs.put(TPL_HEIGHT, diary.tplHeight);
				cvs.put(PHOTO_ID, diary.photoId);
				cvs.put(VOICES, diary.voiceData);
				cvs.put(STORY, diary.story);
				cvs.put(STORYLINK, diary.storyLink);

				// Without this delete, saving a diary that is already stored would leave two rows
				// for the same pair, and every query would return it twice.
				db.execSQL("delete from " + TABLE_NAME + " where " + DIARY_ID
						+ "=" + diary.id + " and " + BABY_ID + "="
						+ diary.babyId);
				db.insert(TABLE_NAME, null, cvs);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Removes rows matching both ids; when nothing matches, the table is unchanged.
	 */
	public static void delete(long diaryID, int babyId){
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			db.execSQL("delete from " + TABLE_NAME + " where " + DIARY_ID
					+ "=" + diaryID + " and " + BABY_ID + "="
					+ babyId);
			db.close();
		}
	}
	/**
	 * Runs all deletes in one transaction; a null or empty list returns before the lock is taken.
	 */
	public static void deleteDiary(ArrayList<DeletedDiary> deletedDiaryList){
		if(deletedDiaryList==null||deletedDiaryList.size()<=0) return;
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			db.beginTransaction();
			for(int i =0;i<deletedDiaryList.size();i++){
				DeletedDiary diary=deletedDiaryList.get(i);
				db.execSQL("delete from " + TABLE_NAME + " where " + DIARY_ID
						+ "=" + diary.diaryId + " and " + BABY_ID + "="
						+ diary.babyId);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Returns TYPE 1 rows for babyId that share photoId. There is no order by clause, so row order
	 * is whatever SQLite produces.
	 */
	public static ArrayList<DiaryInfo> getDiariesByPhotoId( int babyId, long photoId ) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase sdb = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = sdb.rawQuery(
					"select * from "+TABLE_NAME+" where "+BABY_ID+"="+babyId+" and "+PHOTO_ID+"="+photoId+" and "+TYPE+"=1",
					null);
			ArrayList<DiaryInfo> diaryList = new ArrayList<DiaryInfo>();
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					DiaryInfo diary = getCursorDiary(cursor);
					diaryList.add(diary);
					if (!cursor.isLast()) {
						cursor.moveToNext();
					}
				}
			}
			cursor.close();
			sdb.close();
			return diaryList;
		}
	}
	
	/**
	 * Rows are deleted before the sync markers are reset and the service is started.
	 */
	public static void clearData(Context context){
		clearAll();
		reloadDiaryData(context);
	}
	
	/**
	 * For each baby, resets three preference keys built by appending the baby id: the
	 * load-finished flag becomes false, and the last request id and last request time become 0. It
	 * then starts RequestService with req_method set to "action_get_all_baby_album".
	 */
	public static void reloadDiaryData(Context context){
		ArrayList<Baby> babyList = BabyTable.getAllBabies();
		for (Baby baby : babyList) {
			SharedPrefer.setBoolean("diary_load_finish" + baby.id, false);
			SharedPrefer.setLong("diary_last_request_ID" + baby.id, 0L);
			SharedPrefer.setLong("diary_last_request_time" + baby.id, 0L);
		}
		Intent intent = new Intent(context, RequestService.class);
		intent.putExtra("req_method", "action_get_all_baby_album");
		context.startService(intent);
	}
}
