/*
 * Static key-value store over one private SharedPreferences file for settings, separate from
 * SharedPrefer's file so clearing one leaves the other intact. initialize must run first, since
 * prefer is null until then.
 */
package com.brirenix.db;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingShareedPrefer {
	private static SharedPreferences prefer;
	private static final String PREFER_NAME = "babby_cloud_setting_prefer";
	
	public static void initialize(Context context) {
		prefer = context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
	}
	
	public static void setInt(String key, int value) {
		// commit writes synchronously, so each setter blocks its calling thread until the value is
		// stored.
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
	 * A null Boolean value or default throws NullPointerException when unboxed.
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
	
	public static Long getLong(String key, long defVlaue) {
		return prefer.getLong(key, defVlaue);
	}
	
	public static void clear() {
		prefer.edit().clear().commit();
	}
}
