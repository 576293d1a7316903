/*
 * Stores one extra-info record, made of a memo, a creator and a creation time, per baby and photo
 * in a SQLite table. updatePhotoExt replaces the record for a pair, getPhotoExt reads it back,
 * deletePhotoExt removes it, and clearAll empties the table. Each operation runs under
 * DataBase.lockObj with a database from the BrireNixOpenHelper singleton, which it closes before
 * returning.
 */
package com.brirenix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brirenix.bean.PhotoExt;

/**
 * 用来记录图片的额外信息，目前有说明
 */
public class PhotoExtTable {

    public static final String TABLE_NAME = "photo_ext_table";
    public static final String _ID = "_ID";
    public static final String BABY_ID = "baby_id";
    public static final String PHOTO_ID = "photo_id";
    public static final String MEMO = "memo";
    public static final String CREATOR = "creator";
    public static final String CREATE_TIME = "create_time";
    
    /**
     * String.format fills the placeholders in order, making _ID the autoincrement key, followed by
     * baby_id, photo_id, memo, creator and create_time.
     */
    public static final String CREATE_SQL = String.format("CREATE TABLE IF NOT EXISTS %s(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER, %s INTEGER)",
            TABLE_NAME,
            _ID,
            BABY_ID,
            PHOTO_ID,
            MEMO,
            CREATOR,
            CREATE_TIME
            );
    
    /*清空图片额外信息表中的所有数据*/
    public static void clearAll() {
        synchronized (DataBase.lockObj) {
            SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
            db.execSQL("delete from " + TABLE_NAME);
            db.close();
        }
    }
    
    /**
     * 获取某张图片的额外信息
     * @param babyId
     * @param photoId
     * @return
     */
    public static PhotoExt getPhotoExt(int babyId, long photoId){
        // Reads only the first matching row; babyId and photoId come from the arguments and the
        // other fields from the row. Returns null when no row matches or the cursor is null.
        synchronized (DataBase.lockObj) {
            SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from " + TABLE_NAME
                    + " where " + BABY_ID + "=" + babyId
                    + " and " + PHOTO_ID + "=" + photoId,
                    null);
            PhotoExt photoExt = null;
            if(cursor != null){
                if(cursor.moveToFirst()){
                    String memo = cursor.getString(cursor.getColumnIndex(MEMO));
                    int creator = cursor.getInt(cursor.getColumnIndex(CREATOR));
                    long createTime = cursor.getLong(cursor.getColumnIndex(CREATE_TIME));
                    photoExt = new PhotoExt(babyId, photoId, memo, creator, createTime);
                }
                cursor.close();
            }
            db.close();
            return photoExt;
        }
    }
    
    /**
     * 更新一条图片的额外信息
     */
    public static void updatePhotoExt(PhotoExt photoExt){
        // A null argument does nothing.
        if(photoExt == null){
            return;
        }
        synchronized(DataBase.lockObj){
            SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
            // Deleting and then inserting in one transaction works both for a new pair and for an
            // existing one, and leaves at most one record per babyId and photoId.
            db.beginTransaction();
            
            db.execSQL("delete from " + TABLE_NAME
                    + " where " + BABY_ID + "=" + photoExt.babyId + " and " + PHOTO_ID + "=" + photoExt.photoId);
            ContentValues cvs = new ContentValues();
            cvs.put(BABY_ID, photoExt.babyId);
            cvs.put(PHOTO_ID, photoExt.photoId);
            cvs.put(MEMO, photoExt.memo);
            cvs.put(CREATOR, photoExt.creator);
            cvs.put(CREATE_TIME, photoExt.createTime);
            
            db.insert(TABLE_NAME, null, cvs);
            
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }
    
    /**
     * 删除一条图片的额外信息
     */
    public static void deletePhotoExt(PhotoExt photoExt){
        // A null argument does nothing.
        if(photoExt == null){
            return;
        }
        synchronized(DataBase.lockObj){
            SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
            db.beginTransaction();
            
            // Deleting a pair that has no record changes nothing and raises no error.
            db.execSQL("delete from " + TABLE_NAME
                    + " where " + BABY_ID + "=" + photoExt.babyId + " and " + PHOTO_ID + "=" + photoExt.photoId);
            
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }
}
