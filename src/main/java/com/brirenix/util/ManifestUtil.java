/*
 * Reads the string meta-data entry for the UMENG_CHANNEL key from this app's manifest.
 */
package com.brirenix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ManifestUtil{

	 private static String getValue(Context context, String key) {
		 String msg = null;
	        try {
	            PackageManager packageManager = context.getPackageManager();
	            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	            Bundle bundle = applicationInfo.metaData;
	            // Bundle.getString returns null both for a missing key and for a value stored as a
	            // non-string type, such as a plain number.
	            msg = bundle.getString(key);
	        } catch (PackageManager.NameNotFoundException e) {
	        }
	        return msg;
	    }

	    public static String getUmengChannel(Context context){
	        return getValue(context, "UMENG_CHANNEL");
	    }
}
