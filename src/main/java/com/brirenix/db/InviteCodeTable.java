/*
 * Keeps one cached invite code per baby and relation type in a SQLite table. saveInviteCodeInfo
 * replaces whatever row a pair already has, getInvateCode reads that row back, isRecentlyInvited
 * counts a baby's rows created after a given time, and clearAll empties the table. Every database
 * access happens inside DataBase.lockObj, using a database taken from the BrireNixOpenHelper
 * singleton and closed again before the lock is released, so calls from different threads run one
 * at a time.
 */
package com.brirenix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brirenix.bean.InvateCode;

public class InviteCodeTable {
    
    public static final String TABLE_NAME = "invite_code_table";
    public static final String _ID = "_ID";
    public static final String BABY_ID = "babyId";
    public static final String RELATION_TYPE = "relationType";
    public static final String INVITE_CODE = "inviteCode";
    public static final String CREATE_TIME = "createTime";
    public static final String EXPIRE_TIME = "expireTime";
    
    /**
     * Rows are found by babyId and relationType, not by _ID, and expireTime holds
     * InvateCode.validDuration as a duration rather than an absolute moment.
     */
    public static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME
            + "("
            + _ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + BABY_ID
            + " INTEGER, " 
            + RELATION_TYPE 
            + " INTEGER, " 
            + INVITE_CODE
            + " TEXT, "
            + CREATE_TIME
            + " INTEGER, "
            + EXPIRE_TIME
            + " INTEGER)";
    
    /**
     * 获取邀请码信息
     * @param babyId
     * @param relationType
     * @return 
     *         InvateCode  邀请码信息，为null说明数据库中没有该条记录
     */
    public static InvateCode getInvateCode(int babyId, int relationType) {
        // Only the first matching row is read, and null is returned when none matches;
        // saveInviteCodeInfo deletes before inserting, so a pair normally has at most one row.
        synchronized (DataBase.lockObj) {
            SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where "
                    + BABY_ID + "=" + babyId + " and " 
                    + RELATION_TYPE + "=" + relationType, null);
            InvateCode inviteCode = null;
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                inviteCode = new InvateCode();
                inviteCode.code = cursor.getString(cursor.getColumnIndex(INVITE_CODE));
                inviteCode.createTime = cursor.getLong(cursor.getColumnIndex(CREATE_TIME));
                // The expireTime column is read back into validDuration, mirroring how
                // saveInviteCodeInfo stores it.
                inviteCode.validDuration = cursor.getInt(cursor.getColumnIndex(EXPIRE_TIME));
            }
            cursor.close();
            db.close();
            return inviteCode;
        }
    }
    
    /**
     * 判断是否在指定时间之后有过邀请
     * @param babyId
     * @param time
     * @return 
     *         boolean   指定时间之后有过邀请记录
     */
    public static boolean isRecentlyInvited(int babyId, long time) {
        // Counts rows strictly newer than time for this baby, across every relation type; for
        // example, with time 1000 and rows created at 1000 and 1500, count is 1 and the result is
        // true.
        synchronized (DataBase.lockObj) {
            SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
            Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME
                    + " where " + CREATE_TIME + ">" + time
                    + " and " + BABY_ID + "=" + babyId, null);
            int count = 0;
            if (cursor != null && cursor.moveToFirst()) {
                count =  cursor.getInt(0);
            }
            cursor.close();
            db.close();
            return count > 0 ? true :false;
        }
    }
    
    /**
     * 清空邀请码表
     */
    public static void clearAll() {
        // Removes the cached codes of every baby and relation at once.
        synchronized (DataBase.lockObj) {
            SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
            db.execSQL("delete from " + TABLE_NAME);
            db.close();
        }
    }
    
    /**  将查询到的邀请码信息存到数据库中
     * @param babyId
     * @param relationType
     * @param inviteCode
     */
    public static void saveInviteCodeInfo(int babyId, int relationType, InvateCode inviteCode) {
        // A null code returns before any database work, so an existing row for the pair is kept
        // rather than cleared.
        if (inviteCode == null) {
            return;
        }
        synchronized (DataBase.lockObj) {
            SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
            // The delete and the insert share one transaction and are committed together at
            // endTransaction, which keeps at most one row per babyId and relationType pair.
            db.beginTransaction();
            
            //清除数据库中指定宝宝、指定关系的信息，然后插入新纪录
            db.execSQL("delete from " + TABLE_NAME + " where "
                    + BABY_ID + "=" + babyId + " and "
                    + RELATION_TYPE + "=" + relationType);
            
            ContentValues cvs = new ContentValues();
            cvs.put(BABY_ID, babyId);
            cvs.put(RELATION_TYPE, relationType);
            cvs.put(INVITE_CODE, inviteCode.code);
            // createTime is stored as given, and isRecentlyInvited compares its time argument
            // against this value, so both must use the same unit.
            cvs.put(CREATE_TIME, inviteCode.createTime);
            cvs.put(EXPIRE_TIME, inviteCode.validDuration);
            
            db.insert(TABLE_NAME, null, cvs);
            
            //提交
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }

}
