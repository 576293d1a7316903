/*
 * Holds one picture picked for a diary: either a TYPE_SYSTEM file given by localPath or localUri,
 * or a TYPE_PHOTO album Photo. getBitmap tries the sources for that type in order and returns the
 * first decoded bitmap, or null.
 */
package com.brirenix.diary.event;

import android.graphics.Bitmap;
import android.net.Uri;

import com.brirenix.MyApplication;
import com.brirenix.bean.Photo;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.db.DetectTable;

import java.io.Serializable;

/**
 * 眨眼日记图片数据
 */
public class BlinkingDiaryImageData implements Serializable {
	/** 照片类型 */
	public static final int TYPE_PHOTO = 1;
	/** 系统类型 */
	public static final int TYPE_SYSTEM = 2;
	public int type;
	
	/** 照片 */
	public Photo photo;

	/** 本地路径 */
	public String localPath;

	/** 本地图片 */
	public Uri localUri;
	

	
	public Bitmap getBitmap() {
		if (type == TYPE_SYSTEM) {
			Bitmap bm = BitmapGetter.getLocalBitmap(localPath);
			if (CommonBitmapUtil.isUsable(bm)) {
				return bm;
			}
			
			// Fallback for picks that only set localUri or whose path would not decode; this
			// bitmap is returned without the isUsable check.
			bm = CommonBitmapUtil.getBitmap(MyApplication.getInstance(), localUri);
			return bm;
		}
		
		if (type == TYPE_PHOTO) {
			if (photo == null) {
				return null;
			}
			
			String localPath = photo.getLocalPath();
			Bitmap localbitmap = BitmapGetter.getLocalBitmap(localPath);
			if (CommonBitmapUtil.isUsable(localbitmap)) {
				return localbitmap;
			}

			localbitmap = BitmapGetter.getLocalBitmap(photo.getLocalSavedPath());
			if (CommonBitmapUtil.isUsable(localbitmap)) {
				return localbitmap;
			}

			// Last resort looks the file up in DetectTable by the photo's sourceMd5.
			localbitmap = BitmapGetter.getLocalBitmap(DetectTable.getPathByMd5(photo.sourceMd5));
			if (CommonBitmapUtil.isUsable(localbitmap)) {
				return localbitmap;
			}
		}
		
		return null;
	}
	
}
