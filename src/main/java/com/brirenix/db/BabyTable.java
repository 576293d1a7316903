/*
 * Maps baby records to and from the baby_table SQLite table through static methods. Each method
 * takes DataBase.lockObj, opens a database from the BrireNixOpenHelper singleton, runs its
 * statement or query, and closes the database before releasing the lock. Readers copy every column
 * of a row into a Baby object. Writers build ContentValues from a Baby, alone or combined with a
 * UserRelation, and either upsert by baby_id or replace the whole table. Message counts, status,
 * album cover and last-online time are changed through narrow updates keyed by baby_id.
 */
package com.brirenix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brirenix.bean.Baby;
import com.brirenix.bean.BabyItem;
import com.brirenix.bean.UserRelation;
import com.brirenix.util.BabyComparator;

import java.util.ArrayList;
import java.util.Collections;

public class BabyTable {

	public static final String TABLE_NAME = "baby_table";
	/**
	 * Local autoincrement key; every lookup and update here goes through BABY_ID instead, so this
	 * column is only named in CREATE_SQL.
	 */
	public static final String _ID = "_ID";
	public static final String BABY_ID = "baby_id";
	public static final String BABY_NO = "baby_no";
	public static final String BABY_NAME = "baby_name";
	public static final String BIRTHDAY = "birthday";
	public static final String GENDER = "gender";
	public static final String CREATOR = "creator";
	public static final String CREATE_TIME = "crete_time";
	public static final String MSG_NUM = "msg_num";
	public static final String ALBUM_COVER_KEY = "album_cover_key";
	public static final String ALBUM_COVER = "album_cover";
	public static final String LAST_ONLINE_TIME = "last_online_time";
	public static final String STATUS = "status";
	public static final String DELETOR = "deletor";
	public static final String REMARK = "remark";
	public static final String RELATION_TYPE = "relation_type";
	public static final String INVITOR = "invitor";
	
	/**
	 * String.format pairs placeholders with arguments by position, so adding a column means adding
	 * both a "%s TYPE" fragment and its name in the matching slot of the argument list. Unlike the
	 * ALTER statements below, this declares no DEFAULT values.
	 */
	public static final String CREATE_SQL = String.format("CREATE TABLE IF NOT EXISTS %s(" +
			"%s INTEGER PRIMARY KEY AUTOINCREMENT, " +	
			"%s INTEGER, " +
			"%s INTEGER, " +
			"%s TEXT, " +
			"%s INTEGER, " +
			"%s INTEGER, " +
			"%s INTEGER, " +
			"%s INTEGER, " +
			"%s INTEGER, " +
			"%s TEXT, " +
			"%s TEXT, " +
			"%s INTEGER, " +
			"%s INTEGER, " +
			"%s INTEGER, " +
			"%s TEXT, " +
			"%s INTEGER, " +
			"%s INTEGER)",
			TABLE_NAME, 
			_ID, BABY_ID, BABY_NO, BABY_NAME, BIRTHDAY, GENDER, CREATOR, CREATE_TIME, MSG_NUM, ALBUM_COVER_KEY,ALBUM_COVER, LAST_ONLINE_TIME,
			STATUS,DELETOR,REMARK,RELATION_TYPE,INVITOR);
	
	/**
	 * Each ALTER adds one column that CREATE_SQL already contains, and SQLite rejects adding a
	 * column name that already exists. These statements are therefore only for tables built before
	 * those columns were part of the schema.
	 */
	public static final String Sql_Add_Status = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+STATUS+" INTEGER DEFAULT(0)";
	public static final String Sql_Add_Deletor = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+DELETOR+" INTEGER DEFAULT(0)";
	public static final String Sql_Add_Remark = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+REMARK+" TEXT";
	public static final String Sql_Add_RelationType = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+RELATION_TYPE+" INTEGER DEFAULT(-1)";
	public static final String Sql_Add_Invitor = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+INVITOR+" INTEGER DEFAULT(0)";
	
	/**
	 * Adds the five later columns one after another. Each execSQL throws SQLException on failure,
	 * so this must only run against a table that lacks all five.
	 */
	public static void updateFrom10To12(SQLiteDatabase db){
		db.execSQL(Sql_Add_Status);
		db.execSQL(Sql_Add_Deletor);
		db.execSQL(Sql_Add_Invitor);
		db.execSQL(Sql_Add_Remark);
		db.execSQL(Sql_Add_RelationType);
	}
	
	/**
	 * Returns only rows whose status is 1, mapped field by field into Baby objects. An empty table
	 * gives an empty list, never null. Sorting with BabyComparator happens after the lock is
	 * released, because it only touches the in-memory list.
	 */
	public static ArrayList<Baby> getInvateBabies(){
		ArrayList<Baby> babyList = new ArrayList<Baby>();
		// The shared lock keeps two table methods from opening, using and closing the database at
		// the same time.
		synchronized(DataBase.lockObj){
			SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = database.rawQuery(String.format("select * from %s where %s=1",TABLE_NAME,STATUS), null);
			if(cursor!=null){
				if(cursor.moveToFirst()){
					do{
						Baby baby = new Baby();
						// Column indexes are looked up by name on every row, so the column order
						// of SELECT * does not matter here.
						baby.id = cursor.getInt(cursor.getColumnIndex(BABY_ID));
						baby.babyno = cursor.getInt(cursor.getColumnIndex(BABY_NO));
						baby.name = cursor.getString(cursor.getColumnIndex(BABY_NAME));
						baby.birthday = cursor.getLong(cursor.getColumnIndex(BIRTHDAY));
						baby.gender = cursor.getInt(cursor.getColumnIndex(GENDER));
						baby.creator = cursor.getInt(cursor.getColumnIndex(CREATOR));
						baby.createTime = cursor.getLong(cursor.getColumnIndex(CREATE_TIME));
						baby.msgNum = cursor.getInt(cursor.getColumnIndex(MSG_NUM));
						baby.albumCoverKey = cursor.getString(cursor.getColumnIndex(ALBUM_COVER_KEY));
						baby.albumCover = cursor.getString(cursor.getColumnIndex(ALBUM_COVER));
						baby.status = cursor.getInt(cursor.getColumnIndex(STATUS));
						baby.relationType = cursor.getInt(cursor.getColumnIndex(RELATION_TYPE));
						baby.deletor =  cursor.getInt(cursor.getColumnIndex(DELETOR));
						baby.invitor = cursor.getInt(cursor.getColumnIndex(INVITOR));
						baby.remark = cursor.getString(cursor.getColumnIndex(REMARK));
						babyList.add(baby);
					}while(cursor.moveToNext());
				}
				cursor.close();
			}
			database.close();
		}
		Collections.sort(babyList, new BabyComparator());
		return babyList;
	}
	/**
	 * Same mapping and sorting as getInvateBabies, but keeps every row whose status is not 3. A
	 * row with a NULL status is excluded as well, because NULL<>3 evaluates to NULL in SQL rather
	 * than true.
	 */
	public static ArrayList<Baby> getAllBabies(){
		ArrayList<Baby> babyList = new ArrayList<Baby>();
		synchronized(DataBase.lockObj){
			SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = database.rawQuery(String.format("select * from %s where %s<>3",TABLE_NAME,STATUS), null);
			if(cursor!=null){
				if(cursor.moveToFirst()){
					do{
						Baby baby = new Baby();
						baby.id = cursor.getInt(cursor.getColumnIndex(BABY_ID));
						baby.babyno = cursor.getInt(cursor.getColumnIndex(BABY_NO));
						baby.name = cursor.getString(cursor.getColumnIndex(BABY_NAME));
						baby.birthday = cursor.getLong(cursor.getColumnIndex(BIRTHDAY));
						baby.gender = cursor.getInt(cursor.getColumnIndex(GENDER));
						baby.creator = cursor.getInt(cursor.getColumnIndex(CREATOR));
						baby.createTime = cursor.getLong(cursor.getColumnIndex(CREATE_TIME));
						baby.msgNum = cursor.getInt(cursor.getColumnIndex(MSG_NUM));
						baby.albumCoverKey = cursor.getString(cursor.getColumnIndex(ALBUM_COVER_KEY));
						baby.albumCover = cursor.getString(cursor.getColumnIndex(ALBUM_COVER));
						baby.status = cursor.getInt(cursor.getColumnIndex(STATUS));
						baby.relationType = cursor.getInt(cursor.getColumnIndex(RELATION_TYPE));
						baby.deletor =  cursor.getInt(cursor.getColumnIndex(DELETOR));
						baby.invitor = cursor.getInt(cursor.getColumnIndex(INVITOR));
						baby.remark = cursor.getString(cursor.getColumnIndex(REMARK));
						babyList.add(baby);
					}while(cursor.moveToNext());
				}
				cursor.close();
			}
			database.close();
		}
		Collections.sort(babyList, new BabyComparator());
		return babyList;
	}
	
	/**
	 * Returns every row with no status filter and no sorting, in whatever order SQLite yields
	 * them.
	 */
	public static ArrayList<Baby> getUnSortBabies(){
		ArrayList<Baby> babyList = new ArrayList<Baby>();
		synchronized(DataBase.lockObj){
			SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = database.rawQuery(String.format("select * from %s",TABLE_NAME), null);
			if(cursor!=null){
				if(cursor.moveToFirst()){
					do{
						Baby baby = new Baby();
						baby.id = cursor.getInt(cursor.getColumnIndex(BABY_ID));
						baby.babyno = cursor.getInt(cursor.getColumnIndex(BABY_NO));
						baby.name = cursor.getString(cursor.getColumnIndex(BABY_NAME));
						baby.birthday = cursor.getLong(cursor.getColumnIndex(BIRTHDAY));
						baby.gender = cursor.getInt(cursor.getColumnIndex(GENDER));
						baby.creator = cursor.getInt(cursor.getColumnIndex(CREATOR));
						baby.createTime = cursor.getLong(cursor.getColumnIndex(CREATE_TIME));
						baby.msgNum = cursor.getInt(cursor.getColumnIndex(MSG_NUM));
						baby.albumCoverKey = cursor.getString(cursor.getColumnIndex(ALBUM_COVER_KEY));
						baby.albumCover = cursor.getString(cursor.getColumnIndex(ALBUM_COVER));
						baby.status = cursor.getInt(cursor.getColumnIndex(STATUS));
						baby.relationType = cursor.getInt(cursor.getColumnIndex(RELATION_TYPE));
						baby.deletor =  cursor.getInt(cursor.getColumnIndex(DELETOR));
						baby.invitor = cursor.getInt(cursor.getColumnIndex(INVITOR));
						baby.remark = cursor.getString(cursor.getColumnIndex(REMARK));
						babyList.add(baby);
					}while(cursor.moveToNext());
				}
				cursor.close();
			}
			database.close();
		}
		return babyList;
	}
	/**
	 * Returns null when no row has the given baby_id. If several rows share that id, only the
	 * first one the cursor yields is read.
	 */
	public static Baby getBaby(int babyId){
		Baby baby = null;
		synchronized(DataBase.lockObj){
			SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = database.rawQuery("select * from "+TABLE_NAME+" where "+BABY_ID+"="+babyId, null);
			if(cursor!=null){
				if(cursor.moveToFirst()){
					baby = new Baby();
					baby.id = cursor.getInt(cursor.getColumnIndex(BABY_ID));
					baby.babyno = cursor.getInt(cursor.getColumnIndex(BABY_NO));
					baby.name = cursor.getString(cursor.getColumnIndex(BABY_NAME));
					baby.birthday = cursor.getLong(cursor.getColumnIndex(BIRTHDAY));
					baby.gender = cursor.getInt(cursor.getColumnIndex(GENDER));
					baby.creator = cursor.getInt(cursor.getColumnIndex(CREATOR));
					baby.createTime = cursor.getLong(cursor.getColumnIndex(CREATE_TIME));
					baby.msgNum = cursor.getInt(cursor.getColumnIndex(MSG_NUM));
					baby.albumCoverKey = cursor.getString(cursor.getColumnIndex(ALBUM_COVER_KEY));
					baby.albumCover = cursor.getString(cursor.getColumnIndex(ALBUM_COVER));
					baby.status = cursor.getInt(cursor.getColumnIndex(STATUS));
					baby.relationType = cursor.getInt(cursor.getColumnIndex(RELATION_TYPE));
					baby.deletor =  cursor.getInt(cursor.getColumnIndex(DELETOR));
					baby.invitor = cursor.getInt(cursor.getColumnIndex(INVITOR));
					baby.remark = cursor.getString(cursor.getColumnIndex(REMARK));
				}
				cursor.close();
			}
			database.close();
		}
		return baby;
	}
	/**
	 * Upserts each Baby by baby_id: it tries an update first and inserts only when no row matched.
	 * Only the nine baby columns are written. On update, msg_num, last_online_time and the
	 * relation columns keep their stored values; on insert, they are left unset. Null or empty
	 * input returns before the lock is taken. There is no transaction, so each row is written on
	 * its own.
	 */
	public static void updateBabies(ArrayList<Baby> babyList){
		if(babyList==null || babyList.size()==0){
			return ;
		}
		synchronized(DataBase.lockObj){
			SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
			for(int i=0;i<babyList.size();i++){
				Baby baby = babyList.get(i);
				ContentValues values = new ContentValues();
				values.put(BABY_ID, baby.id);
				values.put(BABY_NO, baby.babyno);
				values.put(BABY_NAME, baby.name);
				values.put(BIRTHDAY, baby.birthday);
				values.put(GENDER, baby.gender);
				values.put(CREATOR, baby.creator);
				values.put(CREATE_TIME, baby.createTime);
				values.put(ALBUM_COVER_KEY, baby.albumCoverKey);
				values.put(ALBUM_COVER, baby.albumCover);
				// For baby.id 42 the where argument is {"42"}. update returns the number of rows
				// changed, so 0 means no row with baby_id 42 exists yet.
				int c = database.update(TABLE_NAME, values, BABY_ID+"=?", new String[]{baby.id+""});
				if(c <= 0){
					database.insert(TABLE_NAME, null, values);
				}
			}
			database.close();
		}
	}
	/**
	 * Deletes every row, then inserts one row per item, all inside a single transaction that
	 * setTransactionSuccessful and endTransaction commit. A null or empty list still clears the
	 * table. Items missing either a Baby or a UserRelation are skipped. msg_num and
	 * last_online_time are not written, so values stored for them before the call are gone
	 * afterwards.
	 */
	public static void updateBabyItems(ArrayList<BabyItem> babyItemList){
		synchronized(DataBase.lockObj){
			SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
			database.beginTransaction();
			database.execSQL("delete from "+TABLE_NAME);
			if(babyItemList!=null && babyItemList.size()>0){
				for(int i=0;i<babyItemList.size();i++){
					BabyItem item = babyItemList.get(i);
					Baby baby = item.baby;
					UserRelation relation = item.userRelation;
					if(baby==null || relation==null)
						continue;
					ContentValues values = new ContentValues();
					values.put(BABY_ID, baby.id);
					values.put(BABY_NO, baby.babyno);
					values.put(BABY_NAME, baby.name);
					values.put(BIRTHDAY, baby.birthday);
					values.put(GENDER, baby.gender);
					values.put(CREATOR, baby.creator);
					values.put(CREATE_TIME, baby.createTime);
					values.put(ALBUM_COVER_KEY, baby.albumCoverKey);
					values.put(ALBUM_COVER, baby.albumCover);
					
					// These relation fields fill the columns that updateBabies never writes.
					// getInvateBabies, getAllBabies and hasMsg all filter on the status value
					// stored here.
					values.put(STATUS, relation.status);
					values.put(DELETOR, relation.deletor);
					values.put(RELATION_TYPE, relation.relationType);
					values.put(INVITOR, relation.invitor);
					values.put(REMARK, relation.remark);
					database.insert(TABLE_NAME, null, values);
				}
			}
			database.setTransactionSuccessful();
			database.endTransaction();
			database.close();
		}
	}
	/**
	 * Single-row form of the updateBabies upsert, writing the same nine columns. A null Baby does
	 * nothing and never takes the lock.
	 */
	public static void updateBaby(Baby baby){
		if(baby != null){
			synchronized(DataBase.lockObj){
				SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
				ContentValues values = new ContentValues();
				values.put(BABY_ID, baby.id);
				values.put(BABY_NO, baby.babyno);
				values.put(BABY_NAME, baby.name);
				values.put(BIRTHDAY, baby.birthday);
				values.put(GENDER, baby.gender);
				values.put(CREATOR, baby.creator);
				values.put(CREATE_TIME, baby.createTime);
				values.put(ALBUM_COVER_KEY, baby.albumCoverKey);
				values.put(ALBUM_COVER, baby.albumCover);
				int c = database.update(TABLE_NAME, values, BABY_ID+"=?", new String[]{baby.id+""});
				if(c <= 0){
					database.insert(TABLE_NAME, null, values);
				}
				database.close();
			}
		}
	}
	/**
	 * Sets msg_num to an absolute count rather than adding to it. A babyId with no row changes
	 * nothing.
	 */
	public static void updateMsgNum(int babyId,int count){
		synchronized(DataBase.lockObj){
			SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
			database.execSQL("update "+TABLE_NAME+" set "+MSG_NUM+"="+count+" where "+BABY_ID+"="+babyId);
			database.close();
		}
	}
	/**
	 * Clears both msg_num and status to 0. After this the row no longer matches the status=1
	 * filter of getInvateBabies or either branch of the hasMsg condition.
	 */
	public static void resetMsgNum(int babyId){
		synchronized(DataBase.lockObj){
			SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
			ContentValues values = new ContentValues();
			values.put(MSG_NUM, 0);
			values.put(STATUS, 0);
			database.update(TABLE_NAME, values, BABY_ID+"=?", new String[]{babyId+""});
			database.close();
		}
	}
	/**
	 * Changes only album_cover; album_cover_key keeps its stored value.
	 */
	public static void updateAlbumCover(int babyId,String albumCover){
		synchronized(DataBase.lockObj){
			SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
			ContentValues values = new ContentValues();
			values.put(ALBUM_COVER, albumCover);
			database.update(TABLE_NAME, values, BABY_ID+"=?", new String[]{babyId+""});
			database.close();
		}
	}
	/**
	 * Reports whether any row has a positive msg_num with a status other than 3, or has status 1.
	 * For example, msg_num 2 with status 0 counts, msg_num 2 with status 3 does not, and msg_num 0
	 * with status 1 counts. count stays 0 when the cursor is null or empty, which gives false.
	 */
	public static boolean hasMsg(){
		int count = 0;
		synchronized(DataBase.lockObj){
			SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = database.rawQuery(String.format("select count(*) from %s where (%s>0 and + %s<>3) or %s=1",
					TABLE_NAME,MSG_NUM,STATUS,STATUS), null);
			if(cursor!=null && cursor.moveToFirst()){
				count=cursor.getInt(0);
			}
			if(cursor != null)
				cursor.close();
			database.close();
		}
		return count>0;
	}
	/**
	 * Returns 0 when no row has that baby_id.
	 */
	public static long getLastOnlineTime(int babyId){
		long lastOnlineTime=0;
		synchronized(DataBase.lockObj){
			SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = database.rawQuery("select "+LAST_ONLINE_TIME+" from "+TABLE_NAME+" where "+BABY_ID+"="+babyId, null);
			if(cursor != null){
				if(cursor.moveToFirst()){
					lastOnlineTime = cursor.getLong(0);
				}
				cursor.close();
			}
			database.close();
		}
		return lastOnlineTime;
	}
	
	/**
	 * Stores the milliseconds value as given. No row is created when babyId is absent.
	 */
	public static void updateLastOnlineTime(int babyId,long timeinMills){
		synchronized(DataBase.lockObj){
			SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
			database.execSQL("update "+TABLE_NAME+" set "+LAST_ONLINE_TIME+"="+timeinMills+" where "+BABY_ID+"="+babyId);
			database.close();
		}
	}
	/**
	 * Removes every row with that baby_id; the choice_photo_table rows for that baby are not
	 * touched here.
	 */
	public static void deleteBaby(int babyId){
		synchronized(DataBase.lockObj){
			SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
			database.execSQL("delete from "+TABLE_NAME+" where "+BABY_ID+"="+babyId);
			database.close();
		}
	}
	
	/**
	 * Removes every row but keeps the table and its schema, so later inserts work without
	 * recreating it.
	 */
	public static void clearAll(){
		synchronized(DataBase.lockObj){
			SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
			database.execSQL(String.format("delete from %s",TABLE_NAME));
			database.close();
		}
	}
}
