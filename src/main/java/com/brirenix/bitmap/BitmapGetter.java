/*
 * Loads bitmaps from files, resources and video thumbnails through one get-or-load pattern: each
 * method builds a string key and returns the cached bitmap if it is still usable. Otherwise it
 * decodes the bitmap, stores only usable results and returns null on failure. Most methods use the
 * static BitmapCache; the two getSoftRGB8888Bitmap methods use this class's own SoftBitmapCache,
 * so equal keys in the two caches never collide. Key prefixes and size suffixes keep different
 * decodes of one source apart.
 */
package com.brirenix.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import com.brirenix.cache.BitmapCache;
import com.brirenix.cache.SoftBitmapCache;
import com.brirenix.util.StringUtil;
import com.brirenix.util.VideoUtil;

public class BitmapGetter {
	
/**
 * One static instance shared by all callers; only the soft ARGB_8888 methods read or write it.
 */
private static SoftBitmapCache softCache = new SoftBitmapCache();
	
/**
 * Returns the path unchanged, which is the same key getLocalBitmap(String) stores under.
 */
public static String getKey(String localPath) {
	return localPath;
}
	
/**
 * For example, "/sdcard/a.jpg" with size 200 gives "/sdcard/a.jpg_200".
 * getLocalVideoBitmap(String, int) builds its keys the same way, so a path passed to both methods
 * shares one entry.
 */
public static String getKey(String localPath, int size) {
	return localPath + "_" + size;
}
	
public static Bitmap getLocalBitmap(String imgPath) {
	if(StringUtil.isEmpty(imgPath)) {
		return null;
	}
	Bitmap bmp = BitmapCache.getBitmap(imgPath);
	if(!CommonBitmapUtil.isUsable(bmp)) {
		bmp = CommonBitmapUtil.getRGB_565Bitmap(imgPath);
		if(CommonBitmapUtil.isUsable(bmp)) {
			BitmapCache.saveBitmap(imgPath, bmp);				
		} else {
			return null;
		}
	}
	return bmp;
}
	
public static Bitmap getSmallLocalBitmap(String imgPath) {
	if(StringUtil.isEmpty(imgPath)) {
		return null;
	}
	// The "_small_" prefix keeps the reduced decode separate from the full-size entry that
	// getLocalBitmap stores under the bare path.
	String smallImgPath = "_small_" + imgPath;
	Bitmap bmp = BitmapCache.getBitmap(smallImgPath);
	if(!CommonBitmapUtil.isUsable(bmp)) {
		bmp = CommonBitmapUtil.getSmallRGB_565Bitmap(imgPath);
		if(CommonBitmapUtil.isUsable(bmp)) {
			BitmapCache.saveBitmap(smallImgPath, bmp);				
		} else {
			return null;
		}
	}
	return bmp;
}
	
public static Bitmap getLocalBitmap(String imgPath, int size) {
	if(StringUtil.isEmpty(imgPath)) {
		return null;
	}
	String bmpKey = getKey(imgPath, size);
	Bitmap bmp = BitmapCache.getBitmap(bmpKey);
	if(!CommonBitmapUtil.isUsable(bmp)) {
		bmp = CommonBitmapUtil.getRGB_565Bitmap(imgPath, size);
		if(CommonBitmapUtil.isUsable(bmp)) {
			BitmapCache.saveBitmap(bmpKey, bmp);				
		} else {
			return null;
		}
	}
	return bmp;
}
	
public static Bitmap getResourceBitmap(Context ctx, int id) {
	// The prefix keeps resource keys from matching a file path key. The RGB_565 and ARGB_8888
	// variants use different prefixes, so both configs of one resource can be cached at once.
	String imgPath = "img_resid_" + id;
	Bitmap bmp = BitmapCache.getBitmap(imgPath);
	if(!CommonBitmapUtil.isUsable(bmp)) {
		bmp = CommonBitmapUtil.getRGB_565Bitmap(ctx, id);
		if(CommonBitmapUtil.isUsable(bmp)) {
			BitmapCache.saveBitmap(imgPath, bmp);				
		} else {
			return null;
		}
	}
	return bmp;
}
	
public static Bitmap getResourceRGB8888Bitmap(Context ctx, int id) {
	String imgPath = "img_resid_rgb8888_" + id;
	Bitmap bmp = BitmapCache.getBitmap(imgPath);
	if(!CommonBitmapUtil.isUsable(bmp)) {
		bmp = CommonBitmapUtil.getResBitmap(ctx, id, Config.ARGB_8888);
		if(CommonBitmapUtil.isUsable(bmp)) {
			BitmapCache.saveBitmap(imgPath, bmp);				
		} else {
			return null;
		}
	}
	return bmp;
}

public static Bitmap getSoftRGB8888Bitmap(Context ctx, int id) {
	// Same key string as getResourceRGB8888Bitmap, but stored in softCache rather than
	// BitmapCache.
	String imgPath = "img_resid_rgb8888_" + id;
	Bitmap bmp = softCache.getBitmap(imgPath);
	if(!CommonBitmapUtil.isUsable(bmp)) {
		bmp = CommonBitmapUtil.getResBitmap(ctx, id, Config.ARGB_8888);
		if(CommonBitmapUtil.isUsable(bmp)) {
			softCache.saveBitmap(imgPath, bmp);				
		} else {
			return null;
		}
	}
	return bmp;
}

public static Bitmap getSoftRGB8888Bitmap(String imgPath) {
	if(StringUtil.isEmpty(imgPath)) {
		return null;
	}
	Bitmap bmp = softCache.getBitmap(imgPath);
	if(!CommonBitmapUtil.isUsable(bmp)) {
		bmp = CommonBitmapUtil.getRGBBitmap(imgPath, Config.ARGB_8888);
		if(CommonBitmapUtil.isUsable(bmp)) {
			softCache.saveBitmap(imgPath, bmp);				
		} else {
			return null;
		}
	}
	return bmp;
}
	
public static Bitmap getResourceBitmap(Context ctx, int id, int targetSize) {
	// The target size is part of the key, so each requested size of a resource is decoded and
	// cached separately.
	String imgPath = "img_resid_" + id + "_" + targetSize;
	Bitmap bmp = BitmapCache.getBitmap(imgPath);
	if(!CommonBitmapUtil.isUsable(bmp)) {
		bmp = CommonBitmapUtil.getScaleBitmap(ctx, id, targetSize);
		if(CommonBitmapUtil.isUsable(bmp)) {
			BitmapCache.saveBitmap(imgPath, bmp);				
		} else {
			return null;
		}
	}
	return bmp;
}
	
/**
 * ************************************
 * Begin video image area
 * ************************************
 */
	
public static Bitmap getLocalVideoBitmap(String filePath, int targetSize) {
	if(StringUtil.isEmpty(filePath)) {
		return null;
	}
	// Matches the key format of getKey(path, size), so a file path used here and in
	// getLocalBitmap(String, int) with the same size resolves to one cache entry.
	String bmpKey = filePath + "_" + targetSize;
	Bitmap bmp = BitmapCache.getBitmap(bmpKey);
	if(!CommonBitmapUtil.isUsable(bmp)) {
		bmp = VideoUtil.getScaleThumb(filePath, targetSize);
		if(CommonBitmapUtil.isUsable(bmp)) {
			BitmapCache.saveBitmap(bmpKey, bmp);				
		} else {
			return null;
		}
	}
	return bmp;
}
	
public static Bitmap getLocalVideoBitmap(String filePath) {
	if(StringUtil.isEmpty(filePath)) {
		return null;
	}
	// Keyed by the bare path, like getLocalBitmap(String), so for a given path the two methods
	// return whichever bitmap was stored first.
	Bitmap bmp = BitmapCache.getBitmap(filePath);
	if(!CommonBitmapUtil.isUsable(bmp)) {
		bmp = VideoUtil.getThumb(filePath);
		if(CommonBitmapUtil.isUsable(bmp)) {
			BitmapCache.saveBitmap(filePath, bmp);				
		} else {
			return null;
		}
	}
	return bmp;
}
	
}
