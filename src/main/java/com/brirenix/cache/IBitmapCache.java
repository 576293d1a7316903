package com.brirenix.cache;

import android.graphics.Bitmap;

/**
 * Bitmap store keyed by name. Getting an unknown name returns null.
 */
public interface IBitmapCache {
	/**
	 * 保存bitmap
	 * @param bitmapName
	 * @param bitmap
	 */
	public void saveBitmap(String bitmapName, Bitmap bitmap);
	/**
	 * 
	 * 从cache中获取bitmap
	 * @param bitmapName
	 * @return
	 */
	public Bitmap getBitmap(String bitmapName);
}
