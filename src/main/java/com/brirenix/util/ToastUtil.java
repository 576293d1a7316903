/*
 * Shows a short toast with the application context, using "" for null or blank text.
 */
package com.brirenix.util;

import android.widget.Toast;

import com.brirenix.MyApplication;

public class ToastUtil {

	public static void shortToast(String string){
		Toast.makeText(MyApplication.getInstance(), StringUtil.isEmpty(string)?"":string, Toast.LENGTH_SHORT).show();
	}
	
}
