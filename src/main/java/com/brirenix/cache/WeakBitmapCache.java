/*
 * Maps names to bitmaps through weak references, so a bitmap can be reclaimed once nothing else
 * holds it strongly. Saving replaces any entry with the same name. A lookup removes, and returns
 * null for, entries whose bitmap fails CommonBitmapUtil.isUsable. Both methods lock the instance.
 */
package com.brirenix.cache;

import android.graphics.Bitmap;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

/**
 * 使用WeakReference的bitmap缓存
 * 
 */
public class WeakBitmapCache implements IBitmapCache {

	private LinkedHashMap<String, WeakReference<Bitmap>> bwMap = new LinkedHashMap<String, WeakReference<Bitmap>>();

	@Override
	public synchronized void saveBitmap(String bitmapName, Bitmap bitmap) {
		if (!StringUtil.isEmpty(bitmapName) && CommonBitmapUtil.isUsable(bitmap)) {
			// A save under an existing name overwrites the earlier reference, even if that bitmap
			// is still alive.
			bwMap.put(bitmapName, new WeakReference<Bitmap>(bitmap));
		}
	}

	@Override
	public synchronized Bitmap getBitmap(String bitmapName) {
		if (StringUtil.isEmpty(bitmapName)) {
			return null;
		}
		WeakReference<Bitmap> wr = bwMap.get(bitmapName);
		if (wr == null) {
			return null;
		}
		Bitmap bitmap = wr.get();
		// Stale entries are removed only when looked up, so the map can hold cleared references
		// until then.
		if (!CommonBitmapUtil.isUsable(bitmap)) {
			// 无效
			bwMap.remove(bitmapName);
			return null;
		}

		return bitmap;
	}

}
