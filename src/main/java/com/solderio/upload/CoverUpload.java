/*
 * Stores a cropped cover as a timestamped JPEG and registers its hash, using one static method and
 * no state of its own.
 */
package com.solderio.upload;

import android.graphics.Bitmap;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.BitmapUtil;
import com.brirenix.common.FileMD5;
import com.brirenix.db.DetectTable;
import com.brirenix.util.StringUtil;

import java.io.File;

public class CoverUpload {

	/**
	 * 把裁剪好的封面存为 Storages.photoPath 下的 cover_时间.jpg，并把它的MD5记入 DetectTable
	 * (UploadCoverThread 从那里取 fileMd5/sourceMd5)。返回路径，保存失败返回 null
	 */
	public static String saveToFile(Bitmap bitmap) {
		String path = Storages.photoPath + File.separator + "cover_" + System.currentTimeMillis() + ".jpg";
		BitmapUtil.saveBitmapToFile(bitmap, path);
		String md5 = FileMD5.getFileMD5String(path);
		// Success is judged from the MD5. If it comes back empty, null is returned and nothing
		// goes into DetectTable.
		if (StringUtil.isEmpty(md5)) {
			return null;
		}
		DetectTable.insertMd5(path, md5);
		return path;
	}
}
