/*
 * Writes bitmaps to files and builds rounded-corner copies of bitmaps. Both save methods go
 * through one private helper. The helper creates missing parent directories, swallows every
 * exception, and deletes the target when compression did not succeed, so callers judge success by
 * whether the file exists.
 */
package com.brirenix.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtil {

	/**
	 * 保存为JPEG(质量90)，父目录不存在时创建；失败时不抛出，调用者按文件是否存在判断
	 */
	public static void saveBitmapToFile(Bitmap bitmap, String path) {
		save(bitmap, path, Bitmap.CompressFormat.JPEG, 90);
	}

	/**
	 * 保存为PNG(保留透明)，规则同 saveBitmapToFile
	 */
	public static void saveBitmapToPngFile(Bitmap bitmap, String path) {
		save(bitmap, path, Bitmap.CompressFormat.PNG, 100);
	}

	/**
	 * The quality is passed straight to Bitmap.compress; PNG is lossless, so the 100 given for PNG
	 * does not change its output.
	 */
	private static void save(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
		FileOutputStream fos = null;
		boolean ok = false;
		try {
			File file = new File(path);
			File parent = file.getParentFile();
			// mkdirs failing is not checked here: opening the stream then throws, and the catch
			// below absorbs it.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			fos = new FileOutputStream(file);
			// ok stays false if compress reports failure or anything before it throws, which
			// drives the cleanup in finally.
			ok = bitmap.compress(format, quality, fos);
			fos.flush();
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
				// Cleanup runs only when the stream was opened, that is, when a file may exist; a
				// partial or empty file is removed so it is not taken for a valid image.
				if (!ok) {
					new File(path).delete();
				}
			}
		}
	}

	/**
	 * 圆角缩略图(拍照后的预览小图)，圆角半径为短边的1/8；null 返回 null
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// ARGB_8888 gives the output an alpha channel, so the corners cut away below stay
		// transparent.
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, w, h);
		// Radius is an eighth of the shorter side, e.g. 800x600 gives 600 / 8 = 75 pixels.
		float roundPx = Math.min(w, h) / 8f;
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// SRC_IN keeps the bitmap's pixels only where the opaque rounded rectangle was drawn, so
		// the source shows through that mask alone.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
