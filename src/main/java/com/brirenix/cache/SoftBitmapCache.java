/*
 * Maps names to bitmaps through soft references, so bitmaps may be reclaimed under memory
 * pressure. Saving replaces any entry with the same name. A lookup removes, and returns null for,
 * entries whose bitmap fails CommonBitmapUtil.isUsable. Both methods lock the instance.
 */
package com.brirenix.cache;

import android.graphics.Bitmap;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.util.StringUtil;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;

public class SoftBitmapCache implements IBitmapCache {
	private LinkedHashMap<String, SoftReference<Bitmap>> bwMap = new LinkedHashMap<String, SoftReference<Bitmap>>();
	@Override
	public synchronized void saveBitmap(String bitmapName, Bitmap bitmap) {
		if (!StringUtil.isEmpty(bitmapName) && CommonBitmapUtil.isUsable(bitmap)) {
			bwMap.put(bitmapName, new SoftReference<Bitmap>(bitmap));
		}
	}

	@Override
	public synchronized Bitmap getBitmap(String bitmapName) {
		if (StringUtil.isEmpty(bitmapName)) {
			return null;
		}
		SoftReference<Bitmap> wr = bwMap.get(bitmapName);
		if (wr == null) {
			return null;
		}
		Bitmap bitmap = wr.get();
		// Dead entries are purged only here, on lookup, so names never looked up again stay in the
		// map.
		if (!CommonBitmapUtil.isUsable(bitmap)) {
			// 无效
			bwMap.remove(bitmapName);
			return null;
		}
		return bitmap;
	}

}
