/*
 * Bitmap cache bounded by total bytes through LruCache and created lazily on first access. A new
 * entry never replaces a bitmap already stored under the same name.
 */
package com.brirenix.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.brirenix.util.StringUtil;

/**
 * LruCache版bitmap缓存
 * 
 */
public class LruBitmapCache implements IBitmapCache {
	private LruCache<String, Bitmap> bitmapCache;
	private Object lock = new Object();

	public LruBitmapCache() {

	}

	public LruCache<String, Bitmap> getLruCache() {
		if (bitmapCache == null) {
			synchronized (lock) {
				if (bitmapCache == null) {
					// The limit is an eighth of the heap, capped at 20 MB. A 256 MB heap gives 32
					// MB, which is capped to 20 MB, while a 64 MB heap gives 8 MB. The units are
					// bytes, to match sizeOf.
					int maxCache = Math.min((int) (Runtime.getRuntime().maxMemory() / 8), 20 * 1024 * 1024);
					bitmapCache = new LruCache<String, Bitmap>(maxCache) {
						@Override
						protected int sizeOf(String key, Bitmap bitmap) {
							return bitmap.getByteCount();
						}
					};
				}
			}
		}

		return bitmapCache;
	}
	
	@Override
	public synchronized void saveBitmap(String bitmapName, Bitmap bitmap) {
		if(!StringUtil.isEmpty(bitmapName) && bitmap != null){
			// The existing entry wins, and this lookup also marks it as recently used.
			if(getBitmap(bitmapName) == null){
				getLruCache().put(bitmapName, bitmap);
			}
		}
	}

	@Override
	public synchronized Bitmap getBitmap(String bitmapName) {
		return StringUtil.isEmpty(bitmapName) ? null : getLruCache()
				.get(bitmapName);
	}
}
