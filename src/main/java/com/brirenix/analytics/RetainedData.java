/*
 * Caches the first-install time and user type in static fields. Each getter loads its value from
 * RetainedPrefer on first use, and each setter writes through to the preference before updating
 * the cache.
 */
package com.brirenix.analytics;

/**
 * 存储留存率内容的地方
 */
public class RetainedData {
	
	private static long FirstInstallTimemillis = 0;
	private static int userType = 0;
	
	public static class BasicData{
		public static final String first_install_time = "retained_data_basic_data_first_install_time";
		public static final String user_type = "retained_data_basic_data_user_type";
	}
	
	public static long getFirstInstallTimemillis() {
		// Zero means not yet loaded. A missing key yields -1, which is cached, so later calls skip
		// the read; a non-positive result means no install time is known.
		if (FirstInstallTimemillis == 0) {
			FirstInstallTimemillis = RetainedPrefer.getLong(BasicData.first_install_time, -1l);
		}
		return FirstInstallTimemillis;
	}

	public static void setFirstInstallTimemillis(long firstInstall) {
		RetainedPrefer.setLong(BasicData.first_install_time, firstInstall);
		FirstInstallTimemillis = firstInstall;
	}
	
	public static int getUserType() {
		// Same lazy load; a missing key gives -1, which equals UserType.Un_Known.
		if (userType == 0) {
			userType = RetainedPrefer.getInt(BasicData.user_type, -1);
		}
		return userType;
	}

	public static void setUserType(int user_type) {
		RetainedPrefer.setInt(BasicData.user_type, user_type);
		userType = user_type;
	}
}
