/*
 * Wraps one private SharedPreferences file behind static typed getters and setters used by the
 * retention analytics. initialize must run before any other call, because every method
 * dereferences the static prefer field. Each setter commits synchronously before returning.
 */
package com.brirenix.analytics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 存放留存率的SharedPreferences
 *
 */
public class RetainedPrefer {

	/**
	 * Null until initialize is called; any getter or setter called earlier fails here.
	 */
	private static SharedPreferences prefer ;
	private static final String PREFER_NAME = "ralmeza_new_user_retained_analytics_prefer";
	
	public static void initialize(Context context) {
		prefer = context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
	}
	
	public static void setInt(String key,int value) {
		prefer.edit().putInt(key, value).commit();
	}
	
	public static int getInt(String key,int defValue) {
		return prefer.getInt(key, defValue);
	}
	
	public static void setString(String key,String value) {
		prefer.edit().putString(key, value).commit();
	}
	
	public static String getString(String key,String defValue) {
		return prefer.getString(key, defValue);
	}
	
	public static void setBoolean(String key,Boolean value) {
		prefer.edit().putBoolean(key, value).commit();
	}
	
	public static Boolean getBoolean(String key,Boolean defValue) {
		return prefer.getBoolean(key, defValue);
	}
	
	public static void setFloat(String key,float value) {
		prefer.edit().putFloat(key, value).commit();
	}
	
	public static float getFloat(String key,float defValue) {
		return prefer.getFloat(key, defValue);
	}
	
	public static void setLong(String key,long value) {
		prefer.edit().putLong(key, value).commit();
	}
	
	/**
	 * Returns a boxed Long, which callers such as RetainedData and UserGroupTag unbox straight
	 * into a long.
	 */
	public static Long getLong(String key,long defValue) {
		return prefer.getLong(key, defValue);
	}
	
	/**
	 * Removes every key, including the once-only event flags and the install time. RetainedData's
	 * in-memory copies are not reset by this.
	 */
	public static void clear() {
		prefer.edit().clear().commit();
	}
}
