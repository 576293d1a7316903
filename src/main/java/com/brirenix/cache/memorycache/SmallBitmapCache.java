/*
 * Holds small decoded thumbnails in one memory LRU cache keyed by string. For local photos and
 * videos it returns the cached bitmap, or decodes one from the file path with size argument 200,
 * caches it and returns it. Both loaders share the same cache, so keys must be unique across
 * photos and videos.
 */
package com.brirenix.cache.memorycache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.util.VideoUtil;

public class SmallBitmapCache {
    private static final int IMG_SIZE = 200;

    /**
     * Capacity is counted in bytes because sizeOf reports each bitmap's byte count. For example, a
     * 200x200 RGB_565 bitmap is 80,000 bytes, so 65 fit in 5,242,880 bytes before the least
     * recently used one is evicted.
     */
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(5 * 1024 * 1024){
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static String getPhotoKey(long photoId){
        return "photo_thumb_"+photoId;
    }

    public static void saveBitmap(String key, Bitmap bitmap){
        // Empty keys and unusable bitmaps are dropped without notice, so a later getBitmap for
        // that key still returns null.
        if(!StringUtil.isEmpty(key) && CommonBitmapUtil.isUsable(bitmap))
            bitmapCache.put(key, bitmap);
    }

    public static Bitmap getBitmap(String key){
        return StringUtil.isEmpty(key) ? null : bitmapCache.get(key);
    }

    public static Bitmap getLocalBitmap(String localPath, String key){
        Bitmap bitmap = getBitmap(key);
        if(!CommonBitmapUtil.isUsable(bitmap)){
            bitmap = CommonBitmapUtil.getRGB_565Bitmap(localPath, IMG_SIZE);
            if(CommonBitmapUtil.isUsable(bitmap)) {
                saveBitmap(key, bitmap);
            } else {
                // An unusable decode result becomes null, so callers see either null or a usable
                // bitmap.
                bitmap = null;
            }
        }
        return bitmap;
    }

    public static Bitmap getLocalVideo(String localPath, String key) {
        Bitmap bitmap = getBitmap(key);
        if (!CommonBitmapUtil.isUsable(bitmap)) {
            bitmap = VideoUtil.getScaleThumb(localPath, IMG_SIZE);
            if (CommonBitmapUtil.isUsable(bitmap)) {
                saveBitmap(key, bitmap);
            } else {
                bitmap = null;
            }
        }
        return bitmap;
    }
}
