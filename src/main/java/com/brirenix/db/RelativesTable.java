/*
 * Keeps a local SQLite table of the relatives linked to each baby and maps its rows to
 * RelativeInfo and BabyRelation objects. Every method except updateFrom10To11 holds the
 * DataBase.lockObj monitor while it opens a database from BrireNixOpenHelper.getInstance(), runs
 * one statement or transaction, and closes the database again. As a result, these methods never
 * overlap one another. Readers copy row columns into a RelativeInfo with a nested UserInfo that
 * holds mobile, nick and platform. refreshRelatives replaces one baby's rows as a whole, and
 * getBabyRelation joins with baby_table. CREATE_SQL builds the full schema for new installs, while
 * updateFrom10To11 adds four later columns to an existing table.
 */
package com.brirenix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brirenix.MyApplication;
import com.brirenix.bean.BabyRelation;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.bean.UserInfo;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class RelativesTable {
	
	public static final String _ID = "_ID";
	public static final String TABLE_NAME = "relatives_table";
	public static final String BABY_ID = "babyId";
	public static final String USER_ID = "userId";
	public static final String RELATION_TYPE = "relationType";
	public static final String REMARK = "remark";
	public static final String STATUS = "status";
	public static final String CREATE_TIME = "createTime";
	public static final String NICK = "nick";
	public static final String AVATAR = "avatar";
	public static final String PLATFORM = "platform";
	public static final String INVITOR = "invitor";
	public static final String DELETOR = "deletor";
	public static final String MOBILE = "mobile";
	
	/**
	 * A fresh table already has platform, invitor, deletor and mobile, so updateFrom10To11 must
	 * not run on a table made by this statement: SQLite rejects ADD COLUMN for a column that
	 * already exists.
	 */
	public static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
			+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ BABY_ID + " INTEGER, "
			+ USER_ID + " INTEGER, "
			+ RELATION_TYPE + " INTEGER, " 
			+ REMARK +" TEXT, "
			+ STATUS + " INTEGER, "
			+ CREATE_TIME + " INTEGER, "
			+ NICK + " TEXT, "
			+ AVATAR + " TEXT, "
			+ PLATFORM + " TEXT, "
			+ INVITOR + " INTEGER, "
			+ DELETOR + " INTEGER, "
			+ MOBILE + " TEXT)";
	
	/**
	 * Adds the four columns in order and opens no transaction of its own; each ALTER needs its
	 * column to be absent beforehand.
	 */
	public static void updateFrom10To11(SQLiteDatabase db) {
		db.execSQL(Sql_Add_Platform);
		db.execSQL(Sql_Add_Invitor);
		db.execSQL(Sql_Add_Deletor);
		db.execSQL(Sql_Add_Mobile);
	}
	
	/**
	 * Returns every row for the baby whatever its status, in no guaranteed order since there is no
	 * ORDER BY; an unmatched id gives an empty list, never null.
	 */
	public static ArrayList<RelativeInfo> getRelatives(int id) {
		
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			String sql = "select * from " + TABLE_NAME + " where " + BABY_ID + "=" + id;	
			Cursor c = db.rawQuery(sql, null);
			ArrayList<RelativeInfo> informations = new ArrayList<RelativeInfo>();
			// After moveToFirst the loop reads getCount rows, advancing only while the cursor is
			// not on the last row, so with three rows it reads positions 0, 1 and 2 once each.
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getCount(); i++) {
					RelativeInfo information = new RelativeInfo();
					information.babyId = c.getInt(c.getColumnIndex(BABY_ID));
					information.userId = c.getInt(c.getColumnIndex(USER_ID));
					information.relationType = c.getInt(c.getColumnIndex(RELATION_TYPE));
					information.remark = c.getString(c.getColumnIndex(REMARK));
					information.status = c.getInt(c.getColumnIndex(STATUS));
					information.createTime = c.getLong(c.getColumnIndex(CREATE_TIME));
					information.deletor = c.getInt(c.getColumnIndex(DELETOR));
					information.invitor = c.getInt(c.getColumnIndex(INVITOR));
					
					UserInfo userInfo = new UserInfo();
					userInfo.mobile = c.getString(c.getColumnIndex(MOBILE));
					userInfo.nick = c.getString(c.getColumnIndex(NICK));
					userInfo.platform = c.getString(c.getColumnIndex(PLATFORM));
					
					information.userInfo = userInfo;
					informations.add(information);
					if (!c.isLast()) {
						c.moveToNext();
					}
				}
				
			}
			c.close();
			db.close();
			return informations;
		}
		 	
	}
	
	/**
	 * Same mapping as getRelatives but drops rows whose status is 3; a baby with rows of status 1,
	 * 2 and 3 yields two entries.
	 */
	public static List<RelativeInfo> getExistRelatives(int id) {
		
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			String sql = "select * from " + TABLE_NAME + " where " + BABY_ID + "=" + id + " and " + STATUS + "<>3";	
			Cursor c = db.rawQuery(sql, null);
			List<RelativeInfo> informations = new ArrayList<RelativeInfo>();
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getCount(); i++) {
					RelativeInfo information = new RelativeInfo();
					information.babyId = c.getInt(c.getColumnIndex(BABY_ID));
					information.userId = c.getInt(c.getColumnIndex(USER_ID));
					information.relationType = c.getInt(c.getColumnIndex(RELATION_TYPE));
					information.remark = c.getString(c.getColumnIndex(REMARK));
					information.status = c.getInt(c.getColumnIndex(STATUS));
					information.createTime = c.getLong(c.getColumnIndex(CREATE_TIME));
					information.deletor = c.getInt(c.getColumnIndex(DELETOR));
					information.invitor = c.getInt(c.getColumnIndex(INVITOR));
					
					UserInfo userInfo = new UserInfo();
					userInfo.mobile = c.getString(c.getColumnIndex(MOBILE));
					userInfo.nick = c.getString(c.getColumnIndex(NICK));
					userInfo.platform = c.getString(c.getColumnIndex(PLATFORM));
					
					information.userInfo = userInfo;
					informations.add(information);
					if (!c.isLast()) {
						c.moveToNext();
					}
				}
				
			}
			c.close();
			db.close();
			return informations;
		}
		 	
	}
	
	/**
	 * Returns null when no row matches this user and baby; if several match, only the first the
	 * cursor yields is mapped. The argument order is user first, then baby.
	 */
	public static RelativeInfo getRelativeInfo(int userId, int babyId) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			String sql = "select * from " + TABLE_NAME + " where " + BABY_ID + "=" + babyId + " and " + USER_ID + "=" + userId;	
			Cursor c = db.rawQuery(sql, null);
			RelativeInfo information = null;
			if(c != null && c.moveToFirst()) {
				information = new RelativeInfo();
				information.babyId = c.getInt(c.getColumnIndex(BABY_ID));
				information.userId = c.getInt(c.getColumnIndex(USER_ID));
				information.relationType = c.getInt(c.getColumnIndex(RELATION_TYPE));
				information.remark = c.getString(c.getColumnIndex(REMARK));
				information.status = c.getInt(c.getColumnIndex(STATUS));
				information.createTime = c.getLong(c.getColumnIndex(CREATE_TIME));
				information.deletor = c.getInt(c.getColumnIndex(DELETOR));
				information.invitor = c.getInt(c.getColumnIndex(INVITOR));
				
				UserInfo userInfo = new UserInfo();
				userInfo.mobile = c.getString(c.getColumnIndex(MOBILE));
				userInfo.nick = c.getString(c.getColumnIndex(NICK));
				userInfo.platform = c.getString(c.getColumnIndex(PLATFORM));
				
				information.userInfo = userInfo;
				
			}
			c.close();
			db.close();
			return information;
		}
	}
	
	/**
	 * Deletes every row for every baby in one statement; the table itself stays.
	 */
	public static void clearAll() {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			String sql = "delete from " + TABLE_NAME;
			db.execSQL(sql);
			db.close();		
		}
	}

	/**
	 * Takes baby first, then user, the reverse of getRelativeInfo. Returns -1 when no row matches
	 * the pair; otherwise it returns the relationType of the first matching row.
	 */
	public static int getRelationType(int babyId, int userId) {
		synchronized (DataBase.lockObj) {
			int relationType = -1;
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			String sql = "select * from " + TABLE_NAME + " where " + USER_ID + "=" + userId + " and " + BABY_ID + "=" + babyId;
			Cursor c = db.rawQuery(sql, null);
			if(c.getCount() <= 0) {
				relationType = -1;
			} else if(c.moveToFirst()) {
				relationType = c.getInt(c.getColumnIndex(RELATION_TYPE));
			}
			c.close();
			db.close();
			
			return relationType;
		}
	}
	
	/**
	 * Replaces the stored relatives of babyId with the list in one transaction. A null or empty
	 * list returns before the database is opened, so this call never just clears a baby's rows.
	 */
	public static void refreshRelatives(List<RelativeInfo> informations, int babyId) {
		synchronized (DataBase.lockObj) {
			if(informations == null || informations.size() == 0) {
				return;
			}
			
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			
			db.beginTransaction();
			// The delete uses the babyId parameter, but each insert uses information.babyId. For
			// example, an entry carrying baby 9 refreshed under baby 4 removes baby 4's rows and
			// stores the entry under 9.
			String deletesql = "delete from " + RelativesTable.TABLE_NAME + " where " + BABY_ID + "=" + babyId;
			db.execSQL(deletesql);
			for (int j = 0; j < informations.size(); j++) {
				RelativeInfo information = informations.get(j);
			
				
				ContentValues cvs = new ContentValues();
				cvs.put(BABY_ID, information.babyId);
				cvs.put(USER_ID, information.userId);
				cvs.put(RELATION_TYPE, information.relationType);
				cvs.put(REMARK, information.remark);
				cvs.put(STATUS, information.status);
				cvs.put(CREATE_TIME, information.createTime);
				cvs.put(INVITOR, information.invitor);
				cvs.put(DELETOR, information.deletor);
				// Without a UserInfo, the nick, platform and mobile columns are left NULL for that
				// row.
				if(information.userInfo != null) {
					cvs.put(NICK, information.userInfo.nick);
					cvs.put(PLATFORM, information.userInfo.platform);
					cvs.put(MOBILE, information.userInfo.mobile);
				}
				db.insert(TABLE_NAME, null, cvs);
			}
			
			// Marking success before endTransaction is what commits; endTransaction without it
			// rolls back the delete and all inserts together.
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			

		}
	}

	// 获取用户所添加的宝宝的关系人
	public static ArrayList<BabyRelation> getBabyRelation(int filterBabyId) {
		// Lists relatives of every baby except filterBabyId. It leaves out rows with status 3 in
		// either table and the logged-in user's own rows, and returns an empty list rather than
		// null when nothing matches.
		ArrayList<BabyRelation> babyRelationList = new ArrayList<BabyRelation>();
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			// The select order fixes the indexes read below: 0 babyId, 1 relationType, 2 remark, 3
			// baby_name, 4 userId, 5 mobile, 6 platform, 7 nick, 8 status. Adding or moving a
			// column here shifts them. Sorting by baby_name keeps rows with the same baby name
			// together.
			String sql = "select " +
					RelativesTable.TABLE_NAME + "." + RelativesTable.BABY_ID + ", " +
					RelativesTable.TABLE_NAME + "." + RelativesTable.RELATION_TYPE + ", " +
					RelativesTable.TABLE_NAME + "." + RelativesTable.REMARK + ", " +
					"baby_table.baby_name, " +
					RelativesTable.TABLE_NAME + "." + RelativesTable.USER_ID + ", " +
					RelativesTable.TABLE_NAME + "." + RelativesTable.MOBILE + ", " +
					RelativesTable.TABLE_NAME + "." + RelativesTable.PLATFORM + ", " +
					RelativesTable.TABLE_NAME + "." + RelativesTable.NICK + ", " +
					RelativesTable.TABLE_NAME + "." + RelativesTable.STATUS + 
					" from " + RelativesTable.TABLE_NAME + ", baby_table" + 
					" where " + RelativesTable.TABLE_NAME + "." + RelativesTable.BABY_ID + "=baby_table.baby_id" +
					" and baby_table.baby_id<>" + filterBabyId + 
					" and " + RelativesTable.TABLE_NAME + "." + RelativesTable.STATUS + "<>3" +
					" and baby_table.status<>3" +
					" and " + RelativesTable.TABLE_NAME + "." + RelativesTable.USER_ID + "<>" + MyApplication.getLoginUserId() +
					" order by baby_table.baby_name";
			Cursor c = db.rawQuery(sql, null);
			if(c != null) {
				if(c.getCount() > 0) {
					c.moveToFirst();
					for (int i = 0; i < c.getCount(); i++) {
						BabyRelation babyRelation = new BabyRelation();
						
						babyRelation.babyId = c.getInt(0);
						babyRelation.relationType = c.getInt(1);
						babyRelation.remark = c.getString(2);
						babyRelation.babyName = c.getString(3);
						babyRelation.userId = c.getInt(4);
						babyRelation.mobile = c.getString(5);
						babyRelation.platform = c.getString(6);
						babyRelation.nick = c.getString(7);
						babyRelation.status = c.getInt(8);
						
						babyRelationList.add(babyRelation);
						if (!c.isLast()) {
							c.moveToNext();
						}
					}
				}
				c.close();
			}
			
			db.close();
		
		}
		
		return babyRelationList;
	}
	
	/**
	 * count(*) always returns one row, so the result is the number of this baby's rows with
	 * exactly that status; two status-1 rows give 2 for status 1 and 0 for status 5.
	 */
	public static int getRelativeCount(int babyId, int status) {
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			String sql = "select count(*) from " + TABLE_NAME + " where " + STATUS + "=" + status + " and " + BABY_ID + "=" + babyId;
			Cursor c = db.rawQuery(sql, null);
			int count = 0;
			if(c != null && c.moveToFirst()) {
				count = c.getInt(0);
				c.close();
			}
			db.close();
			return count;
		}
	}
	
	/**
	 * Writes the mobile into every row of userId across all babies. When StringUtil.isEmpty
	 * returns true, the method returns before taking the lock and leaves stored numbers unchanged.
	 */
	public static void setMobileByUserId(int userId, String mobile) {
		if(StringUtil.isEmpty(mobile)) {
			return;
		}
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getWritableDatabase();
			// The mobile is bound through the ? placeholder, while userId, an int, is concatenated
			// as plain digits.
			String sql = "UPDATE " + RelativesTable.TABLE_NAME + " set " + MOBILE + "=? where " + USER_ID + "=" + userId;
			db.beginTransaction();
			db.execSQL(sql, new Object[] { mobile });
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
	}
	
	
	/**
	 * Run by updateFrom10To11. Existing rows get NULL for platform and mobile and 0 for invitor
	 * and deletor through DEFAULT(0); CREATE_SQL gives those two columns no default.
	 */
	public static final String Sql_Add_Platform = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PLATFORM + 
			" TEXT";
	public static final String Sql_Add_Invitor = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + INVITOR +
			" INTEGER DEFAULT(0)";
	public static final String Sql_Add_Deletor = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + DELETOR +
			" INTEGER DEFAULT(0)";
	public static final String Sql_Add_Mobile = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + MOBILE +
			" TEXT";
}
