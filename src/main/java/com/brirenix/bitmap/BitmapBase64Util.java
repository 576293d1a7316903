/*
 * Computes a decode sample size that keeps a bitmap near 480000 pixels, and uses it to decode a
 * file in two passes: a bounds-only read for the size, then a subsampled RGB_565 decode that is
 * handed on with its EXIF orientation.
 */
package com.brirenix.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.media.ExifInterface;

import com.brirenix.MyApplication;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.IOException;

public class BitmapBase64Util {

	@SuppressWarnings("unused")
	private static String getTempFileName(String imgPath) {
		String fileName = imgPath.replace("/", "_");
		fileName = fileName.replace("\\", "_");
		fileName = fileName.replace(".", "_");
		return fileName + ".jpg";
	}
	
	@SuppressWarnings("unused")
	private static Bitmap getBitmap(String filePath) {
		Bitmap bmp = null;
		if(StringUtil.isEmpty(filePath)) {
			return bmp;
		}
		File file = new File(filePath);
		if(!file.exists()) {
			return bmp;
		}
		
		Options opt=new Options();
		opt.inJustDecodeBounds=true;//not read pixels
		opt.inDensity = MyApplication.getDensity();
		opt.inPreferredConfig=Bitmap.Config.RGB_565;
		// With inJustDecodeBounds set, this call fills only outWidth and outHeight; a file that
		// can't be decoded leaves them non-positive, and the method then returns null.
		BitmapFactory.decodeFile(filePath,opt);//解码一个文件路径来创建一张位图
		
		int bmpHeight=opt.outHeight;
		int bmpWidth=opt.outWidth;
		if(bmpWidth <= 0 || bmpHeight <=0) {
			return bmp;
		}
		int scale = BitmapBase64Util.getTargetScale(bmpWidth, bmpHeight);
		opt.inJustDecodeBounds = false;//read pixels
		opt.inSampleSize = scale;
		bmp = BitmapFactory.decodeFile(filePath,opt);
		if(!CommonBitmapUtil.isUsable(bmp)) {
			return null;
		}
		//get JPEG jpg图片信息
		ExifInterface exif;
		// Stays 0 when the EXIF data can't be read, and getOrientationBitmap receives that value.
		int orientation = 0;
		try {
			exif = new ExifInterface(filePath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return CommonBitmapUtil.getOrientationBitmap(bmp, orientation);
	}
	
	public static int getTargetScale(int bmpWidth, int bmpHeight) {
		if(bmpWidth <= 0 || bmpWidth <= 0) {
			throw new RuntimeException("the target width and height must larger than zero!");
		}
		int targetSize = 480000;
		int value = bmpWidth * bmpHeight;
		int sampleSize = 1;
		int scaleRate = 0;
		scaleRate = sampleSize;
		// Finds the smallest integer s with width*height <= 480000*s*s. For example, 1600x1200 =
		// 1920000 exceeds 480000 at s=1 but equals 480000*4 at s=2, so the loop stops at 2; an
		// image already at or under 480000 pixels yields 1.
		while(true) {
			if((value) > (targetSize * scaleRate * scaleRate)) {
				scaleRate++;
			} else {
				break;
			}
		}
		// Only factors above 1 go through transferScale, so small images keep a sample size of 1.
		if(scaleRate > sampleSize) {
			//大于1的情况
			scaleRate = CommonBitmapUtil.transferScale(scaleRate);
		}
		return scaleRate;
	}

}
