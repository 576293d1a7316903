/*
 * Caches message entries per login user and baby in a SQLite table and returns them in pages of
 * 15. saveMessages writes a list with the current login user as owner, isMsgDuplicate checks
 * whether that owner already holds a msgId, getMessages pages through one owner's messages for a
 * baby newest row first, and clearAll empties the table. All database work runs under
 * DataBase.lockObj, using a database from the BrireNixOpenHelper singleton that is closed before
 * the lock is released.
 */
package com.brirenix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirenix.MyApplication;
import com.brirenix.bean.MessageInfo;

import java.util.ArrayList;
import java.util.List;

public class MessagesTable {

    public static final String TABLE_NAME = "messages_table";
    /**
     * getMessages orders by this autoincrement key, so the order in which rows were inserted, not
     * createTime, decides the order of the list.
     */
    public static final String ROW_ID = "rowId";
    public static final String OWNER = "owner";
    public static final String MSG_ID = "msgId";
    public static final String BABY_ID = "babyId";
    public static final String USER_ID = "userId";
    public static final String TYPE = "type";
    public static final String IMAGE_URL = "imgUrl";
    public static final String ERROR_IMAGE_URL = "resUrl"; //图片地址的备用字段名，imgUrl不可用时使用
    public static final String CREATE_TIME = "createTime";
    public static final String TEXT = "text";
    public static final String PHOTO_ID = "photoId";
    public static final String TIMELINE_ID = "timelineId";
    public static final String COMMENT_ID = "commentId";
    public static final String REPLY_USER_ID = "replyUserId";
    public static final String PHOTO_TYPE = "photoType";

    /**
     * The schema declares imgUrl but no resUrl column; the resUrl paths in getMessages and
     * saveMessages are taken only when imgUrl is absent from a result or an insert fails.
     */
    public static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
            + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + OWNER + " INTEGER, " 
            + MSG_ID +" TEXT, "
            + BABY_ID + " INTEGER, "
            + USER_ID + " INTEGER, " 
            + TYPE +" INTEGER, " 
            + TEXT +" TEXT, "
            + PHOTO_ID +" INTEGER, "  
            + IMAGE_URL + " TEXT, " 
            + TIMELINE_ID + " INTEGER, " 
            + CREATE_TIME + " INTEGER, " 
            + COMMENT_ID + " INTEGER, "
            + REPLY_USER_ID + " INTEGER, "
            + PHOTO_TYPE + " INTEGER"
            + ")";

    /** 获取消息列表数据 
     * @param babyId
     * @param ownerId
     * @param readItemCount
     * @return 
     *         List<MessageInfo>
     */
    public static List<MessageInfo> getMessages(int babyId, int ownerId, int readItemCount) {
        // readItemCount is the number of rows the caller already holds: 0 returns the newest 15
        // rows, 15 returns rows 16 to 30, and a list shorter than 15, or an empty one, means the
        // end has been reached.
        synchronized (DataBase.lockObj) {
            SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from " + TABLE_NAME
                    + " where " + BABY_ID + "=" + babyId
                    + " and " + OWNER + "=" + ownerId
                    + " order by " + ROW_ID + " desc"
                    + " limit " + 15
                    + " offset " + readItemCount, null);
            List<MessageInfo> msgList = new ArrayList<MessageInfo>();
            // moveToFirst fails on an empty result, so the list is returned empty.
            if (cursor.moveToFirst()) {
                try{
                    // The loop runs getCount times and advances only while the cursor is not on
                    // the last row, so each row is read once.
                    for (int i=0; i<cursor.getCount(); i++) {
                        MessageInfo info = new MessageInfo();
                        info.babyId = cursor.getInt(cursor.getColumnIndex(BABY_ID));
                        info.userId = cursor.getInt(cursor.getColumnIndex(USER_ID));
                        info.type = cursor.getInt(cursor.getColumnIndex(TYPE));
                        // getColumnIndex returns -1 when the result has no imgUrl column; resUrl
                        // is read instead in that case.
                        int imageUrlColumnIndex = cursor.getColumnIndex(IMAGE_URL);
                        if(imageUrlColumnIndex < 0){
                            //没有imgUrl列时改读resUrl列
                            imageUrlColumnIndex = cursor.getColumnIndex(ERROR_IMAGE_URL);
                        }
                        info.imgUrl = cursor.getString(imageUrlColumnIndex);
                        info.createTime = cursor.getLong(cursor.getColumnIndex(CREATE_TIME));
                        info.text = cursor.getString(cursor.getColumnIndex(TEXT));
                        info.photoId = cursor.getLong(cursor.getColumnIndex(PHOTO_ID));
                        info.photoType = cursor.getInt(cursor.getColumnIndex(PHOTO_TYPE));
                        info.timelineId = cursor.getLong(cursor.getColumnIndex(TIMELINE_ID));
                        info.commentId = cursor.getLong(cursor.getColumnIndex(COMMENT_ID));
                        info.replyUser = cursor.getInt(cursor.getColumnIndex(REPLY_USER_ID));
                        msgList.add(info);
                        if (!cursor.isLast()) {
                            cursor.moveToNext();
                        }
                    }
                }catch(Exception e){
                }
            }
            cursor.close();
            db.close();
            return msgList;
        }
    }
    
    /**
     * 清空消息数据表
     */
    public static void clearAll() {
        synchronized (DataBase.lockObj) {
            SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
            db.execSQL("delete from " + TABLE_NAME);
            db.close();
        }
    }
    
    // 查询数据库中是否存在某条记录
    public static boolean isMsgDuplicate(MessageInfo msg) {
        // Matches on msgId and the current login user as owner, regardless of baby. msgId is bound
        // as a text argument, which fits the TEXT column. Returns false when the cursor is null or
        // has no row.
        synchronized (DataBase.lockObj) {
            SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
            Cursor cursor = db.rawQuery("select count(*) from "
                    + TABLE_NAME
                    + " where "
                    + MSG_ID
                    + "=?"
                    + " and "
                    + OWNER
                    + "="
                    + MyApplication.getLoginUserId(),
                    new String[]{String.valueOf(msg.msgId)});
            int result = 0;
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            if(cursor != null){
                cursor.close();
            }
            db.close();
            return result > 0;
        }
    }
    
    /** 将数据存入数据库
     * @param msgList
     * @param ownerId
     * @param babyId
     */
    public static void saveMessages(List<MessageInfo> msgList, int ownerId, int babyId) {
        synchronized (DataBase.lockObj) {
            // A null or empty list returns before the database is opened.
            if (msgList == null || msgList.size() == 0) {
                return;
            }
            SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
            db.beginTransaction();
            MessageInfo msg;
            // The list comes newest first and is written oldest first, so that getMessages'
            // newest-rowId-first pages run from new to old.
            for (int i = msgList.size() - 1; i >= 0; i--) {
                msg = msgList.get(i);
                ContentValues cvs = new ContentValues();
                // Owner comes from the current login user and babyId from each message, which is
                // the same owner value that isMsgDuplicate and getMessages filter on.
                cvs.put(OWNER, MyApplication.getLoginUserId());
                cvs.put(MSG_ID, msg.msgId);
                cvs.put(BABY_ID, msg.babyId);
                cvs.put(USER_ID, msg.userId);
                cvs.put(TYPE, msg.type);
                cvs.put(TEXT, msg.text);
                cvs.put(PHOTO_ID, msg.photoId);
                cvs.put(IMAGE_URL, msg.imgUrl);
                cvs.put(TIMELINE_ID, msg.timelineId);
                cvs.put(CREATE_TIME, msg.createTime);
                cvs.put(COMMENT_ID, msg.commentId);
                cvs.put(REPLY_USER_ID, msg.replyUser);
                cvs.put(PHOTO_TYPE, msg.photoType);

                Log.d("zxf","MessageTable before insert");
                // insert returns -1 on failure instead of throwing, which is what the check below
                // relies on.
                long insertRow = db.insert(TABLE_NAME, null, cvs);
                Log.d("zxf", "MessagesTable row:"+insertRow);
                //如果插入失败，则把图片地址改写到resUrl字段后重新插入
                if(insertRow < 0){
                    // The retry moves the URL from imgUrl to resUrl; if that insert also fails,
                    // the message is skipped and the loop goes on.
                    cvs.remove(IMAGE_URL);
                    cvs.put(ERROR_IMAGE_URL, msg.imgUrl);
                    insertRow = db.insert(TABLE_NAME, null, cvs);
                    Log.d("zxf", "MessagesTable row2:"+insertRow);
                }
            }
            //提交
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }
}
