/*
 * Stores dated height and weight records for each baby in one SQLite table, with static methods to
 * clear the table, read one record, read the latest record up to a date, read all records, replace
 * records and delete them. Every method takes DataBase.lockObj, opens the database through the
 * BrireNixOpenHelper singleton and closes it before returning, so BrireNixOpenHelper.initialize
 * must have run first. Writes put a delete and the inserts that replace it in one transaction.
 * Both BrireNixOpenHelper.onCreate and onUpgrade run CREATE_SQL.
 */
package com.brirenix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brirenix.bean.BabyGrowth;

import java.util.ArrayList;

public class BabyGrowthTable {

	public static final String TABLE_NAME = "baby_growth_table";

	public static final String _ID = "_ID";
	public static final String BABY_ID = "baby_id";
	public static final String DATE = "date";
	public static final String HEIGHT = "height";
	public static final String WEIGHT = "weight";
	public static final String CREATOR = "creator";
	public static final String CREATE_TIME = "create_time";

	/**
	 * IF NOT EXISTS lets both creation and upgrade run this statement without failing when the
	 * table is already there. DATE is TEXT, so "<=" and "order by" compare dates as text:
	 * "2015-09-01" sorts before "2015-10-01" only because both strings are zero-padded to the same
	 * width.
	 */
	public static final String CREATE_SQL = String
			.format("CREATE TABLE IF NOT EXISTS %s(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s  INTEGER, %s TEXT, %s REAL, %s REAL, %s INTEGER, %s INTEGER)",
					TABLE_NAME, _ID, BABY_ID, DATE, HEIGHT, WEIGHT,
					CREATOR, CREATE_TIME);

	/**
	 * 清空宝表贝成长记录
	 */
	public static void clearAll() {
		// Removes every row but keeps the table and its schema.
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			db.execSQL("delete from " + TABLE_NAME);
			db.close();
		}
	}
	
	/**
	 * 获取宝贝指定日期的成长记录
	 */
	public static BabyGrowth getBabyGrowth(int babyId, String date){
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// The int babyId is put into the SQL directly and the date is bound as a parameter.
			// String.valueOf on a null date gives the text "null", which is what gets matched.
			Cursor cursor = db.rawQuery("select * from "+TABLE_NAME+" where "+BABY_ID+"="+babyId+" and "+DATE+"=?", new String[]{String.valueOf(date)});
			BabyGrowth babyGrowth = null;
			if(cursor != null){
				// Only the first matching row is read, and the method returns null when nothing
				// matches.
				if(cursor.moveToFirst()){
					double height = cursor.getDouble(cursor.getColumnIndex(HEIGHT));
					double weight = cursor.getDouble(cursor.getColumnIndex(WEIGHT));
					int creator = cursor.getInt(cursor.getColumnIndex(CREATOR));
					long createTime = cursor.getLong(cursor.getColumnIndex(CREATE_TIME));
					babyGrowth = new BabyGrowth(babyId, date, height, weight, creator, createTime);
				}
				cursor.close();
			}
			db.close();
			return babyGrowth;
		}
	}
	
	/**
	 * Replaces rather than adds. The delete and the insert run in one transaction, so after this
	 * call the baby and date pair has only the inserted row, which gets a new _ID. A null argument
	 * changes nothing.
	 */
	public static void updateBabyGrowth(BabyGrowth growth){
		if(growth == null) return;
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			db.beginTransaction();
			db.execSQL("delete from "+TABLE_NAME+" where "+BABY_ID+"="+growth.babyId+" and "+DATE+"=?", new Object[]{String.valueOf(growth.date)});
			
			ContentValues values = new ContentValues();
			values.put(BABY_ID, growth.babyId);
			values.put(DATE, growth.date);
			values.put(HEIGHT, growth.height);
			values.put(WEIGHT, growth.weight);
			values.put(CREATOR, growth.creator);
			values.put(CREATE_TIME, growth.createTime);
			db.insert(TABLE_NAME, null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
	}
	
	public static void updateBabyGrowthList(ArrayList<BabyGrowth> growthList){
		// A null or empty list returns before the lock is taken, so no rows are deleted.
		if(growthList == null || growthList.size() <= 0) return;
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			db.beginTransaction();
			// Deletes every row for the first element's babyId before inserting. For example, a
			// list of 3 records for baby 7 leaves exactly those 3 rows for baby 7.
			db.execSQL("delete from "+TABLE_NAME+" where "+BABY_ID+"="+growthList.get(0).babyId);
			
			for (BabyGrowth growth : growthList) {
				ContentValues values = new ContentValues();
				values.put(BABY_ID, growth.babyId);
				values.put(DATE, growth.date);
				values.put(HEIGHT, growth.height);
				values.put(WEIGHT, growth.weight);
				values.put(CREATOR, growth.creator);
				values.put(CREATE_TIME, growth.createTime);
				db.insert(TABLE_NAME, null, values);
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Returns the newest record dated on or before the given date. With rows "2015-01-05" and
	 * "2015-02-10", asking for "2015-02-01" returns the January row. The date in the result comes
	 * from the table, not from the argument.
	 */
	public static BabyGrowth getLastTimeBabyGrowth(int babyId, String date){
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = db.rawQuery("select * from "+TABLE_NAME+" where "+BABY_ID+"="+babyId+" and "+DATE+"<=? order by "+DATE+" desc", new String[]{String.valueOf(date)});
			BabyGrowth growth = null;
			if(cursor != null){
				if(cursor.moveToFirst()){
					String dbdate = cursor.getString(cursor.getColumnIndex(DATE));
					double height = cursor.getDouble(cursor.getColumnIndex(HEIGHT));
					double weight = cursor.getDouble(cursor.getColumnIndex(WEIGHT));
					int creator = cursor.getInt(cursor.getColumnIndex(CREATOR));
					long createTime = cursor.getLong(cursor.getColumnIndex(CREATE_TIME));
					growth = new BabyGrowth(babyId, dbdate, height, weight, creator, createTime);
				}
				cursor.close();
			}
			db.close();
			return growth;
		}
	}
	
	/**
	 * Returns the newest record first and an empty list, never null, when the baby has no rows.
	 */
	public static ArrayList<BabyGrowth> getAllBabyGrowth(int babyId){
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = db.rawQuery("select * from "+TABLE_NAME+" where "+BABY_ID+"="+babyId+" order by "+DATE+" desc", null);
			ArrayList<BabyGrowth> growthList = new ArrayList<>();
			if(cursor != null){
				if(cursor.moveToFirst()){
					for(int i=0;i<cursor.getCount();i++){
						double height = cursor.getDouble(cursor.getColumnIndex(HEIGHT));
						double weight = cursor.getDouble(cursor.getColumnIndex(WEIGHT));
						int creator = cursor.getInt(cursor.getColumnIndex(CREATOR));
						long createTime = cursor.getLong(cursor.getColumnIndex(CREATE_TIME));
						String date = cursor.getString(cursor.getColumnIndex(DATE));
						BabyGrowth growth = new BabyGrowth(babyId, date, height, weight, creator, createTime);
						growthList.add(growth);
						// The loop runs getCount times and the cursor advances only while rows
						// remain, so every row is read exactly once.
						if(!cursor.isLast()){
							cursor.moveToNext();
						}
					}
				}
				cursor.close();
			}
			db.close();
			return growthList;
		}
	}
	
	/**
	 * 根据宝贝id和日期删除成长记录
	 */
	public static void deleteBabyGrowth(int babyId, String date){
		// Removes every row that matches the baby and date, and does nothing when no row matches.
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			db.beginTransaction();
			db.execSQL("delete from "+TABLE_NAME+" where "+BABY_ID+"="+babyId+" and "+DATE+"=?", new Object[]{String.valueOf(date)});
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
	}
	
}
