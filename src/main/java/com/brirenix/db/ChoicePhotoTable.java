/*
 * Keeps a set of chosen photo ids per baby in choice_photo_table, a two-column table with no key
 * or uniqueness constraint. Writers add or remove (baby_id, photo_id) pairs under
 * DataBase.lockObj, and isPhotoChosen counts matching pairs to answer the membership question.
 */
package com.brirenix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ChoicePhotoTable {

	public static final String TABLE_NAME = "choice_photo_table";
	
	public static final String BABY_ID = "baby_id";
	public static final String PHOTO_ID = "photo_id";

	public static final String CREATE_SQL = String.format("CREATE TABLE IF NOT EXISTS %s(" +
			"%s  INTEGER, " +	
			"%s INTEGER)",
			TABLE_NAME, 
			BABY_ID, PHOTO_ID);
	
	/**
	 * Deletes each pair before inserting it, so repeated ids leave one row even though the table
	 * allows duplicates. For example, inserting [5, 5] for baby 1 leaves a single row (1, 5). All
	 * pairs go in one transaction, and a null or empty list does nothing.
	 */
	public static void insertChoiceList(int babyId, ArrayList<Long> choicePhotoList)
	{
		if(choicePhotoList != null && choicePhotoList.size() > 0){
			synchronized(DataBase.lockObj){
				SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
				database.beginTransaction();
				ContentValues values = null;
				for(Long choicePhotoId:choicePhotoList){
					database.execSQL("delete from "+TABLE_NAME+" where "+BABY_ID+"="+babyId+" and "+PHOTO_ID+"="+choicePhotoId);
					values = new ContentValues();
					values.put(BABY_ID, babyId);
					values.put(PHOTO_ID, choicePhotoId);
					database.insert(TABLE_NAME, null, values);
				}
				database.setTransactionSuccessful();
				database.endTransaction();
				database.close();
			}
		}
	}
	/**
	 * Removes every chosen photo for one baby; rows for other babies stay.
	 */
	public static void clearAll(int babyId){
		synchronized(DataBase.lockObj){
			SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
			database.execSQL("delete from "+TABLE_NAME+" where "+BABY_ID+"="+babyId);
			database.close();
		}
	}
	/**
	 * Deletes each listed pair in one transaction; ids that are not present are ignored. A null or
	 * empty list returns without taking the lock.
	 */
	public static void deleteChoiceList(int babyId, ArrayList<Long> choicePhotoList){
		if(choicePhotoList != null && choicePhotoList.size() > 0){
			synchronized(DataBase.lockObj){
				SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
				database.beginTransaction();
				for(Long choicePhotoId: choicePhotoList)
				{
					database.execSQL("delete from "+TABLE_NAME+" where "+BABY_ID+"="+babyId+" and "+PHOTO_ID+"="+choicePhotoId);
				}
				database.setTransactionSuccessful();
				database.endTransaction();
				database.close();
			}
		}
	}
	
	/**
	 * The parameter order is photoId then babyId, the reverse of the other methods. count(*)
	 * always yields one row, so any count above 0 means the pair is chosen.
	 */
	public static boolean isPhotoChosen(long photoId,int babyId){
		int count = 0;
		synchronized(DataBase.lockObj){
			SQLiteDatabase database = BrireNixOpenHelper.getInstance().getReadableDatabase();
			Cursor cursor = database.rawQuery("select count(*) from "+TABLE_NAME+" where "+PHOTO_ID+"="+photoId+" and "+BABY_ID+"="+babyId, null);
			if(cursor.getCount() > 0 && cursor.moveToFirst()){
				count = cursor.getInt(0);
			}
			cursor.close();
			database.close();
		}
		return count>0;
	}
}
