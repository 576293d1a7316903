/*
 * Holds the database name, schema version, and the lock every table method synchronises on.
 */
package com.brirenix.db;


public class DataBase {
	
	public static final Object lockObj = new Object();
	
	public static final String DB_BABY_CLOUD = "baby_cloud_db";
	public static final int DB_VERSION = 15;
	
}
