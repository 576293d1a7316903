/*
 * Defines the app's SQLite database "baby_cloud_db" at schema version 15 and holds one shared
 * helper in a static field for the table classes to reach. initialize must be called with a
 * Context before getInstance returns a helper. It opens the database once so that onCreate or
 * onUpgrade runs, then closes it. onCreate builds every table and index and records the install
 * time. onUpgrade saves the old version, drops or rebuilds some tables, recreates missing tables
 * with IF NOT EXISTS, then adds columns step by step according to the old version.
 */
package com.brirenix.db;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brirenix.analytics.RetainedData;

public class BrireNixOpenHelper extends SQLiteOpenHelper {
	public static BrireNixOpenHelper openHelper;
	/**
	 * Holds the database opened in initialize, which is closed right away. getDB returns this same
	 * object.
	 */
	public static SQLiteDatabase db;

	public static void initialize(Context context) {
		openHelper = new BrireNixOpenHelper(context,
				"baby_cloud_db", null, 15);
		// Opening the database is what makes the framework run onCreate or onUpgrade, so the
		// schema is ready before any table class runs a query.
		db = openHelper.getReadableDatabase();
		db.close();
	}

	public SQLiteDatabase getDB() {
		return db;
	}

	public static BrireNixOpenHelper getInstance() {
		return openHelper;
	}

	public BrireNixOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * 生成所有的表
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS detect_table(_ID INTEGER PRIMARY KEY AUTOINCREMENT, file_md5 TEXT, photo_id INTEGER, FILEPATH TEXT, ISVIDEO TEXT, ISBABY INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS photo_table(_ID INTEGER PRIMARY KEY AUTOINCREMENT, ID INTEGER, BABYID INTEGER, TYPE INTEGER, FILEMD5 TEXT, SOURCECMD5 TEXT, PHOTOURL TEXT, THUMBURL TEXT, RECORDTime INTEGER, UPLOADTime INTEGER, RECORDDATE INTEGER, file_size INTEGER, UPLOAD_USER INTEGER, location TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS relatives_table(_ID INTEGER PRIMARY KEY AUTOINCREMENT, babyId INTEGER, userId INTEGER, relationType INTEGER, remark TEXT, status INTEGER, createTime INTEGER, nick TEXT, avatar TEXT, platform TEXT, invitor INTEGER, deletor INTEGER, mobile TEXT)");
		db.execSQL(BabyTable.CREATE_SQL);
		db.execSQL("CREATE TABLE IF NOT EXISTS invite_code_table(_ID INTEGER PRIMARY KEY AUTOINCREMENT, babyId INTEGER, relationType INTEGER, inviteCode TEXT, createTime INTEGER, expireTime INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS messages_table(rowId INTEGER PRIMARY KEY AUTOINCREMENT, owner INTEGER, msgId TEXT, babyId INTEGER, userId INTEGER, type INTEGER, text TEXT, photoId INTEGER, imgUrl TEXT, timelineId INTEGER, createTime INTEGER, commentId INTEGER, replyUserId INTEGER, photoType INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS diary_table(_ID INTEGER PRIMARY KEY AUTOINCREMENT, DIARY_ID INTEGER, BABYID INTEGER, AUTHOR INTEGER, TITLE TEXT, RECORD_TIME INTEGER, RECORD_DATE INTEGER, STATUS INTEGER, LOCATION TEXT, COORDINATE TEXT, MODIFY_TIME INTEGER, TIMELINE_ID INTEGER, CONTENT TEXT, TYPE INTEGER, IMAGE_URL TEXT, THUMB_URL TEXT, TPL_WIDTH INTEGER, TPL_HEIGHT INTEGER, PHOTO_ID INTEGER, VOICES TEXT, STORY TEXT, STORY_LINK TEXT)");
		db.execSQL(BabyGrowthTable.CREATE_SQL);
		db.execSQL(PhotoExtTable.CREATE_SQL);
		
		// Indexes photo_table's ID column so queries that filter on it avoid a full scan.
		db.execSQL("CREATE INDEX IF NOT EXISTS PHOTO_INDEX ON photo_table(ID)");
		
		db.execSQL(ChoicePhotoTable.CREATE_SQL);
		
		// Runs only when the database is first created, so an upgrade does not reset the stored
		// install time.
		RetainedData.setFirstInstallTimemillis(System.currentTimeMillis());
	}

	/**
	 * 所有表有更新(新建,删除1个或多个字段),更新数据库版本及更新方法
	 * <br>注意：【更新数据库，务必遵从下面更新方式】
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Saves the old version before any change so other code can tell which upgrade path was
		// taken.
		SharedPrefer.setInt("old_db_version", oldVersion);
		// 此表清空后没有建新表
		db.execSQL("DROP TABLE IF EXISTS dynamic_table");
		// 删除旧的表
		if (oldVersion < 10) {
			// For versions before 10, detect_table is rebuilt and its rows are lost.
			db.execSQL("DROP TABLE IF EXISTS detect_table");
			db.execSQL("CREATE TABLE IF NOT EXISTS detect_table(_ID INTEGER PRIMARY KEY AUTOINCREMENT, file_md5 TEXT, photo_id INTEGER, FILEPATH TEXT, ISVIDEO TEXT, ISBABY INTEGER)");
		}
		// 增加新的表:使用BabyTable.CREATE_SQL
		if (oldVersion < 5) {
			// baby_table is dropped here and built again with its current columns by
			// BabyTable.CREATE_SQL below.
			db.execSQL("DROP TABLE IF EXISTS baby_table");
		}
		// These checks must run before the CREATE statements, which would make both tables exist.
		// The flags separate old tables that need ALTERs from tables just created with every
		// column. For example, when coming from version 8 without diary_table, the table is
		// created with PHOTO_ID, diaryExisted is false and the ALTER adding PHOTO_ID is skipped,
		// which would otherwise fail on a duplicate column.
		boolean diaryExisted = DatabaseUtils.longForQuery(db,
				"SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?", new String[] { "diary_table" }) > 0;
		boolean babyExisted = DatabaseUtils.longForQuery(db,
				"SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?", new String[] { "baby_table" }) > 0;
		db.execSQL(BabyTable.CREATE_SQL);
		db.execSQL("CREATE TABLE IF NOT EXISTS invite_code_table(_ID INTEGER PRIMARY KEY AUTOINCREMENT, babyId INTEGER, relationType INTEGER, inviteCode TEXT, createTime INTEGER, expireTime INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS messages_table(rowId INTEGER PRIMARY KEY AUTOINCREMENT, owner INTEGER, msgId TEXT, babyId INTEGER, userId INTEGER, type INTEGER, text TEXT, photoId INTEGER, imgUrl TEXT, timelineId INTEGER, createTime INTEGER, commentId INTEGER, replyUserId INTEGER, photoType INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS diary_table(_ID INTEGER PRIMARY KEY AUTOINCREMENT, DIARY_ID INTEGER, BABYID INTEGER, AUTHOR INTEGER, TITLE TEXT, RECORD_TIME INTEGER, RECORD_DATE INTEGER, STATUS INTEGER, LOCATION TEXT, COORDINATE TEXT, MODIFY_TIME INTEGER, TIMELINE_ID INTEGER, CONTENT TEXT, TYPE INTEGER, IMAGE_URL TEXT, THUMB_URL TEXT, TPL_WIDTH INTEGER, TPL_HEIGHT INTEGER, PHOTO_ID INTEGER, VOICES TEXT, STORY TEXT, STORY_LINK TEXT)");
		db.execSQL(BabyGrowthTable.CREATE_SQL);
		db.execSQL(PhotoExtTable.CREATE_SQL);
		db.execSQL(ChoicePhotoTable.CREATE_SQL);
		
		// 更新表1:在photo_table 添加一个上传者
		if (oldVersion < 7) {
			db.execSQL("ALTER TABLE photo_table  ADD COLUMN UPLOAD_USER INT DEFAULT(0)");
		}

		// 更新表1:在photo_table 添加位置
		if (oldVersion < 8) {
			db.execSQL("ALTER TABLE photo_table  ADD COLUMN location TEXT");
		}
		
		// 更新表2：在diary_table中添加字段
		if(diaryExisted && oldVersion < 9){
			DiaryTable.addColumnForBlinkDiary(db);
		}
		
		if(diaryExisted && oldVersion < 10){
			db.execSQL("ALTER TABLE diary_table ADD COLUMN PHOTO_ID INTEGER DEFAULT(0)");
		}
		if(oldVersion < 11){
			RelativesTable.updateFrom10To11(db);
		}
		// A baby_table dropped above for versions before 5 reads as not existing here, so this
		// step is skipped for it.
		if(babyExisted && oldVersion < 12){
			BabyTable.updateFrom10To12(db);
		}
		if(diaryExisted && oldVersion < 14){
			DiaryTable.addColumnForVoiceAndMusicDiary(db);
		}
		
		// The index is created last, after the photo_table column changes.
		db.execSQL("CREATE INDEX IF NOT EXISTS PHOTO_INDEX ON photo_table(ID)");
	}
}
