/*
 * Static entry point that forwards saves and lookups to one shared IBitmapCache, set to the
 * weak-reference version when the class loads.
 */
package com.brirenix.cache;

import android.graphics.Bitmap;

public class BitmapCache {
	private static IBitmapCache cache;
	static{
		//使用WeakReference版本
		cache = new WeakBitmapCache();
	}
	
	
	public static void saveBitmap(String bitmapName, Bitmap bitmap) {
		cache.saveBitmap(bitmapName, bitmap);
	}

	public static Bitmap getBitmap(String bitmapName) {
		return cache.getBitmap(bitmapName);
	}
}
