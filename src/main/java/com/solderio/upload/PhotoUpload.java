/*
 * Prepares local photo files. getTempFilePath decodes an image with the sample size from
 * CommonBitmapUtil.getMaxScale, shrinks it, writes it as a JPEG into Storages.photoPath and copies
 * the source's orientation tag to it. md5AndCopy copies a file to the photo folder under its MD5
 * name, using DetectTable as a per-path cache of MD5 values, and saveVideoCoverToFile stores a
 * bitmap as a thumbnail named after a video's MD5. Each returns the new path or the MD5, or null
 * on failure.
 */
package com.solderio.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.brirenix.MyApplication;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.BitmapUtil;
import com.brirenix.common.FileMD5;
import com.brirenix.db.DetectTable;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoUpload {
	/**
	 * Target length of the shorter side in getTempFilePath.
	 */
	private static final float	MIN_SIZE	= 640;

	/**
	 * 解码图片后，若宽高都大于640，按原比例缩小至短边为640，再保存为临时jpg并返回其路径
	 */
	public static String getTempFilePath(String filePath) {

		// Any exception, such as a failed file write, makes this return null.
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inDensity = MyApplication.getDensity();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// With inJustDecodeBounds set, this call only fills outWidth and outHeight; the bitmap
			// it returns is not used.
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
			int _height = options.outHeight;
			int _width = options.outWidth;
			if (_height <= 0 || _width <= 0) {
				return null;
			}

			int _da = CommonBitmapUtil.getMaxScale(_height, _width);
			options.inJustDecodeBounds = false;
			options.inSampleSize = _da;
			bitmap = BitmapFactory.decodeFile(filePath, options);

			if (!CommonBitmapUtil.isUsable(bitmap)) {
				return null;
			}

			// Scales only when both sides exceed 640, by the larger of the two ratios so the
			// shorter side lands on 640: 2000x1500 gives max(0.32, 0.427) = 0.427, about 853x640.
			// The ratio drops to sqrt(limit/area) if the result would exceed
			// CommonBitmapUtil.getMaxSize().
			if (bitmap.getHeight() > MIN_SIZE && bitmap.getWidth() > MIN_SIZE) {
				float ratio = Math.max(MIN_SIZE / bitmap.getWidth(), MIN_SIZE / bitmap.getHeight());
				if (ratio * ratio * bitmap.getWidth() * bitmap.getHeight() > CommonBitmapUtil.getMaxSize()) {
					ratio = (float) Math.sqrt((float) CommonBitmapUtil.getMaxSize() / (bitmap.getWidth() * bitmap.getHeight()));
				}
				Matrix matrix = new Matrix();
				matrix.setScale(ratio, ratio);
				Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				bitmap.recycle();
				bitmap = bm;
			}

			File photoDir = new File(Storages.photoPath);
			if (!photoDir.exists()) {
				photoDir.mkdirs();
			}
			// The temp file is named by the current time in milliseconds.
			String tempPath = Storages.photoPath + File.separator + System.currentTimeMillis() + ".jpg";
			File tempFile = new File(tempPath);
			if (!tempFile.exists()) {
				tempFile.createNewFile();
			}
			FileOutputStream fOut = new FileOutputStream(tempFile);

			// JPEG quality 85; the stream is closed after compress and recycle return.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			bitmap.recycle();
			fOut.close();
			// The pixels here are only scaled, not rotated, so the copy is given the source's
			// orientation tag.
			writeOrientionExif(filePath, tempPath);
			return tempPath;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 专门写入orientation
	 */
	private static void writeOrientionExif(String srcFilePath, String distFilePath) {
		// Copies the orientation tag only when the source has a non-empty one; an IOException is
		// swallowed.
		ExifInterface originExif;
		try {
			originExif = new ExifInterface(srcFilePath);
			ExifInterface tempExif = new ExifInterface(distFilePath);
			if (!StringUtil.isEmpty(originExif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
				tempExif.setAttribute(ExifInterface.TAG_ORIENTATION, originExif.getAttribute(ExifInterface.TAG_ORIENTATION));
			}
			tempExif.saveAttributes();
		} catch (IOException e) {
		}
	}

	/**
	 * 获得Md5后复制到photoPath对应文件夹,并返回该文件md5
	 */
	public static String md5AndCopy(String pictureFilePath) {
		// The MD5 is looked up by path first, and computed and stored only on a miss; an empty
		// result returns null.
		String MD5 = DetectTable.getMd5ByPath(pictureFilePath);
		if (StringUtil.isEmpty(MD5)) {
			MD5 = FileMD5.getFileMD5String(pictureFilePath);
			if (!StringUtil.isEmpty(MD5)) {
				DetectTable.insertMd5(pictureFilePath, MD5);
			}
		}
		if (StringUtil.isEmpty(MD5)) {
			return null;
		}

		// The folder comes from MyApplication.getPhotoPath(), not Storages.photoPath; the copy's
		// outcome is not checked and the MD5 is returned regardless.
		String copyMD5FilePath = MyApplication.getPhotoPath() + File.separator + MD5 + ".jpg";
		File sourceFile = new File(pictureFilePath);
		File targetFile = new File(copyMD5FilePath);
		FileUtil.copyFile(sourceFile, targetFile);

		return MD5;
	}

	/**
	 * 保存视频封面
	 */
	public static String saveVideoCoverToFile(Bitmap bitmap, String videoMd5) {
		if (!CommonBitmapUtil.isUsable(bitmap)) {
			return null;
		}
		// The path is returned without checking whether the save succeeded.
		String storePath = Storages.photoPath + File.separator + videoMd5 + "_thumb.jpg";
		BitmapUtil.saveBitmapToFile(bitmap, storePath);
		return storePath;
	}
}
