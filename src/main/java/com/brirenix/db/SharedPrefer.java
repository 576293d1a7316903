/*
 * Static key-value store over one private SharedPreferences file holding login identity, current
 * baby details and paging progress, with public constants naming each key. initialize must run
 * before any getter, setter, remove or clear, because prefer stays null until then. Every write
 * commits synchronously. clear wipes every key in this file, tokens and baby data included, but
 * leaves SettingShareedPrefer's separate file untouched.
 */
package com.brirenix.db;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefer {
	private static SharedPreferences prefer;
	private static final String PREFER_NAME = "babby_cloud_prefer";
	private static final String RELATIVES = "relatives";
	
	public static void initialize(Context context) {
		prefer = context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
	}
	
	public static void setInt(String key, int value) {
		prefer.edit().putInt(key, value).commit();
	}
	
	public static int getInt(String key, int defVlaue) {
		return prefer.getInt(key, defVlaue);
	}
	
	public static void setString(String key, String value) {
		prefer.edit().putString(key, value).commit();
	}
	
	public static String getString(String key, String defVlaue) {
		return prefer.getString(key, defVlaue);
	}
	
	/**
	 * putBoolean and getBoolean take primitives, so passing null as the value or the default
	 * throws NullPointerException on unboxing.
	 */
	public static void setBoolean(String key, Boolean  value) {
		prefer.edit().putBoolean(key, value).commit();
	}
	
	public static Boolean getBoolean(String key, Boolean defVlaue) {
		return prefer.getBoolean(key, defVlaue);
	}
	
	public static void setFloat(String key, float value) {
		prefer.edit().putFloat(key, value).commit();
	}
	
	public static float getFloat(String key, float defVlaue) {
		return prefer.getFloat(key, defVlaue);
	}
	
	public static void setLong(String key, long value) {
		prefer.edit().putLong(key, value).commit();
	}
	
	/**
	 * The primitive from getLong is boxed into a Long, so the result is never null.
	 */
	public static Long getLong(String key, long defVlaue) {
		return prefer.getLong(key, defVlaue);
	}
	
	public static void clear() {
		prefer.edit().clear().commit();
	}
	
	/**
	 * Removes a single key and commits at once; a later getter on that key returns the caller's
	 * default.
	 */
	public static void remove(String key) {
		prefer.edit().remove(key).commit();
	}
	
	//第三方登录的唯一值
	public static final String OPEN_ID = "openId";
	//登录的平台
    public static final String PLATFORM = "platform";
    //用户自己的ID
    public static final String UID = "uid";
    //记录token
    public static final String TOKEN = "token";
    //宝宝ID
    public static final String BABY_ID = "babyId";
    //宝宝姓名
    public static final String BABY_NAME = "babyName";
    //宝宝生日
    public static final String BABY_BIRTH = "babyBirth";
    //宝宝性别
    public static final String BABY_GENDER = "babyGender";
    //宝宝编号
    public static final String BABY_NO = "babyNo";
    //宝宝关系
    public static final String BABY_RELATIVES = "baby_relatives";
    
    /**
     * These strings are the stored key names; renaming one leaves data saved under the old name
     * unreachable through the new constant.
     */
    public static final String SOFT_HEIGHT = "soft_height";
    
    //记录上次获取日志的ID
  	public static final String DIARY_LAST_REQUEST_ID = "diary_last_request_ID";
  	//记录上次获取日志的时间
  	public static final String DIARY_LAST_REQUEST_TIME = "diary_last_request_time";
  	//日志数据是否已经加载完成   true表示已经加载完成
  	public static final String DIARY_LOAD_FINISH = "diary_load_finish";
    
    //获取精选列表数据是否已经加载完
    public static final String CHOICE_LOAD_FINISH = "choice_load_finish";
    
    //记录上次获取相册的id
  	public static final String ALBUM_LAST_REQUEST_ID = "album_last_request_ID";
  	//记录上次获取相册的时间
  	public static final String ALBUM_LAST_REQUEST_TIME = "album_last_request_time";
    
  	//记录老的数据库版本号
  	public static final String OLD_DB_VERSION = "old_db_version";
  	
  	//记录相册是否已经加载完全
  	public static final String ALBUM_LAOD_FINISH = "album_load_finish";
  	//记录相册最新的时间
  	public static final String ALBUM_LATESR_RECORD_TIME = "album_latest_record_time";
  	
  	//记录是否是第一次使用一起长大
  	public static final String IS_FIRST_USE = "is_first_use";
  	//记录是否第一次使用捕捉宝宝模式
  	public static final String IS_FIRST_USE_CAMERA = "first_use_camera";
  	
  	//记录当前用户的token
  	public static final String ACCESS_TOKEN = "accessToken";
  	
  	//数据统计  记录上次更新数据为服务器的时间点
  	public static final String Last_Update_Analytics_Timemillis = "last_update_analytics_timemillis";
  	
  	/**
  	 * Keys carry no type, so the getter used must match the setter that stored the value; for
  	 * example, reading a string with getInt throws ClassCastException.
  	 */
  	public static final String Add_Relation_Short_Link = "add_relation_short_link";
  	public static final String Add_Relation_Update_Link = "add_relation_update_link";
  	
  	public static final String Album_Cover = "albumCover";
    public static final String Album_Cover_Key = "albumCoverKey";
    
    public static final String Birth_Millis = "birthMillis";
    
    //是否已经发送了编码器信息到服务器
  	public static final String SEND_ENCODER_INFO_ALREADY = "send_encoder_info_already";
}
