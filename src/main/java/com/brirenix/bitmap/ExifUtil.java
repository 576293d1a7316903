/*
 * Reads EXIF metadata from an image file with ExifInterface: the capture time as epoch
 * milliseconds and the orientation tag. Both return 0 on any failure.
 */
package com.brirenix.bitmap;

import android.media.ExifInterface;
import android.util.Log;

import com.brirenix.util.StringUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExifUtil {

	/**
	 * 获取图片的时间 如果没有返回为0
	 * 
	 * @param absFileName
	 * @return
	 */
	public static long getRecordTime(String absFileName) {
		long _time = 0;
		try {
			if (StringUtil.isEmpty(absFileName)) {
				return 0;
			} else if (!new File(absFileName).exists()) {
				return 0;
			} else {
				ExifInterface exif = new ExifInterface(absFileName);
				// The time is parsed in the "yyyy:MM:dd HH:mm:ss" layout in the default time zone.
				// A missing tag makes parsing fail, and the method then returns 0.
				String time = exif.getAttribute(ExifInterface.TAG_DATETIME);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
				Date date = sdf.parse(time);
				_time = date.getTime();
				Log.e("exif", "_time : " + _time);
			}
		} catch (Exception _exception) {
		}
		return _time;
	}

	/**
	 * 获取图片正确级别
	 * 
	 * @param absFileName
	 * @return
	 */
	public static int getOrientation(String absFileName) {
		int orientation = 0;
		try {
			ExifInterface exif = new ExifInterface(absFileName);
			// Returns 0 when the tag is absent or the file cannot be read, and
			// getOrientationBitmap treats 0 as no rotation.
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		} catch (Exception e) {
		}
		return orientation;
	}
}
