/*
 * Decodes images from file paths, resources, content URIs and views into bitmaps sized for display
 * without going over a pixel budget. Most loaders decode twice. A bounds-only pass fills outWidth
 * and outHeight, a scale helper turns those into inSampleSize, and a second pass decodes the
 * pixels. getMaxSize sets the budget that getMaxScale, getSmallShowMaxScale and both
 * getTargetScale overloads enforce, and transferScale rounds a scale up to a power of two. File
 * loaders then pass the result through getOrientationBitmap using ExifUtil's orientation tag, and
 * some also crop. The loaders catch Exception and return null instead of throwing.
 */
package com.brirenix.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.view.View;

import com.brirenix.MyApplication;
import com.brirenix.bitmap.leakcheck.LeakProfileImpl;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.InputStream;

public class CommonBitmapUtil {

	/**
	 * 获取指定大小的图片(先判断宽和高，谁先到指定大小就以谁为基数)
	 *
	 * @param c
	 * @param resourceId
	 *            图片资源ID
	 * @param size
	 * @return
	 */
	public static Bitmap getScaleBitmap(Context c, int resourceId, int size) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode only fills opts.outWidth and opts.outHeight and returns no pixels;
			// the same opts object is reused for the real decode below.
			opts.inJustDecodeBounds = true;
			opts.inDensity = MyApplication.getDensity();
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeResource(c.getResources(), resourceId, opts);
			int height = opts.outHeight;
			int width = opts.outWidth;
			// The bounds decode leaves these non-positive when the resource cannot be read, and
			// getTargetScale would throw on them.
			if (height <= 0 || width <= 0) {
				return null;
			}
			// Example: a 4000x3000 resource with size 200 gives min(ceil(20), ceil(15)) = 15,
			// which BitmapFactory rounds down to 8, yielding 500x375.
			int scale = getTargetScale(width, height, size);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = scale;
			Bitmap bitmap = BitmapFactory.decodeResource(c.getResources(), resourceId, opts);
			if (isUsable(bitmap)) {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				// extractThumbnail scales and center-crops. The square side is the shorter edge
				// capped at size, so 500x375 with size 200 becomes 200x200.
				if (w != h) {// 将图片处理成正方形
					int _size = Math.min(Math.min(w, h), size);
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, _size, _size);
				}
			}
			return bitmap;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 获取指定大小的图片(如果图片的宽和高与指定的宽高比例不一致的话，裁剪居中，如果一致的话，按比例缩放)
	 *
	 * @param absPathName
	 *            图片名字
	 * @param width
	 *            宽
	 * @param height
	 *            高
	 * @return
	 */
	public static Bitmap getScaleBitmap(String absPathName, int width, int height) {
		// Square targets go to the private getBitmap, which center-crops to a square instead of
		// cropping to a ratio.
		if (width == height) {
			return getBitmap(absPathName, width);
		}
		try {
			if (StringUtil.isEmpty(absPathName)) {
				return null;
			} else if (!new File(absPathName).exists()) {
				return null;
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				opts.inDensity = MyApplication.getDensity();
				BitmapFactory.decodeFile(absPathName, opts);
				int h = opts.outHeight;
				int w = opts.outWidth;
				if (w <= 0 || h <= 0) {
					return null;
				}
				int scale = getTargetScale(w, h, width, height);
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = scale;

				Bitmap bitmap = BitmapFactory.decodeFile(absPathName, opts);
				// 旋转图片
				if (isUsable(bitmap)) {
					// Orientation is applied before cropping, so the ratio test below sees the
					// upright dimensions.
					int orientation = ExifUtil.getOrientation(absPathName);
					bitmap = getOrientationBitmap(bitmap, orientation);
				}
				if (isUsable(bitmap)) {
					int bw = bitmap.getWidth();
					int bh = bitmap.getHeight();
					// Compares bw/bh with width/height by cross-multiplying, which keeps the math
					// in integers. Example: target 300x200, bitmap 1000x500: 200000 > 150000, so
					// the bitmap is too wide. The x offset is (200000-150000)/400 = 125 and the
					// kept width is 500*300/200 = 750, giving a centered 750x500 with ratio 1.5.
					if (bw * height > bh * width) {
						bitmap = Bitmap.createBitmap(bitmap, (bw * height - bh * width) / (2 * height), 0, bh * width / height, bh);
					} else if (bw * height < bh * width) {
						// A too-tall bitmap keeps its full width and loses equal top and bottom
						// bands, leaving height bw*height/width. Equal ratios skip both branches
						// and return the decode as is.
						bitmap = Bitmap.createBitmap(bitmap, 0, (bh * width - bw * height) / (2 * width), bw, bw * height / width);
					}
				}
				return bitmap;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 获取指定大小的图片(如果图片的宽和高与指定的宽高比例不一致的话，裁剪居中，如果一致的话，按比例缩放)
	 *
	 * @param resourceId
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap getScaleBitmap(Context c, int resourceId, int width, int height) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inDensity = MyApplication.getDensity();
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeResource(c.getResources(), resourceId, opts);
			int h = opts.outHeight;
			int w = opts.outWidth;
			int scale = getTargetScale(w, h, width, height);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = scale;
			Bitmap bitmap = BitmapFactory.decodeResource(c.getResources(), resourceId, opts);
			// The same ratio crop as the file variant, but no EXIF rotation step comes before it.
			if (isUsable(bitmap)) {
				int bw = bitmap.getWidth();
				int bh = bitmap.getHeight();
				if (bw * height > bh * width) {// 比率大
					bitmap = Bitmap.createBitmap(bitmap, (bw * height - bh * width) / (2 * height), 0, bh * width / height, bh);
				} else if (bw * height < bh * width) {// 比率小
					bitmap = Bitmap.createBitmap(bitmap, 0, (bh * width - bw * height) / (2 * width), bw, bw * height / width);
				}
			}
			return bitmap;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 判断图片是否有效
	 *
	 * @param bitmap
	 * @return
	 */
	public static boolean isUsable(Bitmap bitmap) {
		// Recycled or zero-sized bitmaps count as unusable, so callers can check the result of any
		// loader with one call.
		return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
	}

	/**
	 * 获取指定大小的默认图片的Bitmap
	 *
	 * @param absPathName
	 *            图片的绝对路径
	 * @param dis
	 *            图片的宽(正方形)
	 * @return
	 */
	public static Bitmap getBitmap(String absPathName, int dis) {
		// A null config makes the private overload fall back to RGB_565.
		return getBitmap(absPathName, dis, null);
	}

	/**
	 * 获取RGB_565格式的bitmap
	 *
	 * @param absPathName
	 * @param dis
	 * @return
	 */
	public static Bitmap getRGB_565Bitmap(String absPathName, int dis) {
		return getBitmap(absPathName, dis, Bitmap.Config.RGB_565);
	}

	/**
	 * 获取RGB_565格式的bitmap
	 *
	 * @param c
	 * @param resourceId
	 * @return
	 */
	public static Bitmap getRGB_565Bitmap(Context c, int resourceId) {
		return getResBitmap(c, resourceId, Bitmap.Config.RGB_565);
	}

	/**
	 * 获取资源的Bitmap
	 *
	 * @param c
	 * @param resourceId
	 * @param config
	 * @return
	 */
	public static Bitmap getResBitmap(Context c, int resourceId, Bitmap.Config config) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inDensity = MyApplication.getDensity();
			opts.inPreferredConfig = config;
			BitmapFactory.decodeResource(c.getResources(), resourceId, opts);
			int h = opts.outHeight;
			int w = opts.outWidth;
			if (w <= 0 || h <= 0) {
				return null;
			}

			// getShowMaxScale takes (width, height) but receives (h, w). getMaxScale only uses
			// their product, so the order does not change the result.
			int scale = getShowMaxScale(h, w);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = scale;
			// The resource is decoded whole apart from the budget-driven sample size; no crop or
			// rotation follows.
			Bitmap bitmap = BitmapFactory.decodeResource(c.getResources(), resourceId, opts);
			if (isUsable(bitmap)) {
				return bitmap;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 以RGB_565格式加载文件图片
	 *
	 * @param absPathName
	 * @return
	 */
	public static Bitmap getRGB_565Bitmap(String absPathName) {
		return CommonBitmapUtil.getRGBBitmap(absPathName, Bitmap.Config.RGB_565);
	}

	/**
	 * 按指定格式加载文件图片
	 *
	 * @param absPathName
	 * @param config
	 * @return
	 */
	public static Bitmap getRGBBitmap(String absPathName, Bitmap.Config config) {
		try {
			if (StringUtil.isEmpty(absPathName)) {
				return null;
			} else if (!new File(absPathName).exists()) {
				return null;
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				opts.inDensity = MyApplication.getDensity();
				opts.inPreferredConfig = config;
				BitmapFactory.decodeFile(absPathName, opts);
				int h = opts.outHeight;
				int w = opts.outWidth;
				if (w <= 0 || h <= 0) {
					return null;
				}

				int scale = getShowMaxScale(h, w);
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = scale;
				Bitmap bitmap = BitmapFactory.decodeFile(absPathName, opts);
				if (isUsable(bitmap)) {
					// Rotation comes from the file's EXIF tag. Values other than 3, 4, 6 and 8
					// leave the bitmap untouched.
					int orientation = ExifUtil.getOrientation(absPathName);
					return getOrientationBitmap(bitmap, orientation);
				}
			}
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is an Error, not an Exception, so only this loader intercepts it
			// before returning null. The other loaders let it propagate.
			LeakProfileImpl.getInstance().dump();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 获取比showImage附属小的图片（用于封面选择的特效）
	 *
	 * @param absPathName
	 * @return
	 */
	public static Bitmap getSmallRGB_565Bitmap(String absPathName) {
		try {
			if (StringUtil.isEmpty(absPathName)) {
				return null;
			} else if (!new File(absPathName).exists()) {
				return null;
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				opts.inDensity = MyApplication.getDensity();
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				BitmapFactory.decodeFile(absPathName, opts);
				int h = opts.outHeight;
				int w = opts.outWidth;
				if (w <= 0 || h <= 0) {
					return null;
				}

				// The budget is a quarter of getMaxSize, so results have roughly half the linear
				// size of getRGBBitmap's.
				int scale = getSmallShowMaxScale(h, w);
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = scale;
				Bitmap bitmap = BitmapFactory.decodeFile(absPathName, opts);

				if (isUsable(bitmap)) {
					int orientation = ExifUtil.getOrientation(absPathName);
					return getOrientationBitmap(bitmap, orientation);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 根据与屏幕的比例设置getSmallShowMaxScale（用于封面选择的特效）
	 *
	 * @param outHeight
	 * @param outWidth
	 * @return
	 */
	private static int getSmallShowMaxScale(int outHeight, int outWidth) {
		if (outWidth <= 0 || outHeight <= 0) {
			throw new RuntimeException("the target width and height must larger than zero!");
		}

		int scale = 1;
		// Example with getMaxSize() = 1,125,000: maxSize = 281,250. A 4000x3000 image gives
		// ceil(sqrt(42.67)) = 7, and 12,000,000 <= 281,250*49, so the loop leaves it at 7;
		// transferScale(7) = 8.
		int maxSize = getMaxSize() / 4;
		// 像素数不超过maxSize
		scale = (int) Math.ceil(Math.sqrt((float) (outWidth * outHeight) / (float) (maxSize)));
		// The loop covers float rounding in the sqrt estimate that could leave the area still over
		// the budget.
		while (outWidth * outHeight > (maxSize * scale * scale)) {
			scale++;
		}
		if (scale < 1) {
			scale = 1;
		}
		scale = transferScale(scale);
		return scale;
	}

	/**
	 * 图片选择器的使用，根据图片的宽和高确定大小
	 *
	 * @param contxt
	 * @param _uri
	 * @return
	 */
	public static Bitmap getBitmap(Context contxt, Uri _uri) {
		try {
			// The stream is read twice. The bounds pass consumes it, so it is closed and a fresh
			// one is opened for the pixel decode.
			InputStream _is = contxt.getContentResolver().openInputStream(_uri);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inDensity = MyApplication.getDensity();
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeStream(_is, null, opts);
			_is.close();
			int width = opts.outWidth;
			int height = opts.outHeight;
			if (width <= 0 || height <= 0) {
				return null;
			}
			opts.inJustDecodeBounds = false;
			// Only the pixel budget drives the sample size here; no orientation or crop step
			// follows.
			opts.inSampleSize = getMaxScale(width, height);
			_is = contxt.getContentResolver().openInputStream(_uri);
			Bitmap _bitmap;
			try {
				_bitmap = BitmapFactory.decodeStream(_is, null, opts);
			} finally {
				_is.close();
			}
			return _bitmap;
		} catch (Exception _exception) {
			return null;
		}
	}

	/**
	 * 图片选择器的使用，根据图片的宽和高确定大小
	 *
	 * @param contxt
	 * @param _uri
	 * @return
	 */
	public static Bitmap getThumbBitmap(Context contxt, Uri _uri) {
		try {
			InputStream _is = contxt.getContentResolver().openInputStream(_uri);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inDensity = MyApplication.getDensity();
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeStream(_is, null, opts);
			_is.close();
			int width = opts.outWidth;
			int height = opts.outHeight;
			if (width <= 0 || height <= 0) {
				return null;
			}
			opts.inJustDecodeBounds = false;
			// This also pushes the shorter side down toward 200. A 4000x3000 image gives max(4,
			// 15) = 15, which the decoder rounds down to 8.
			opts.inSampleSize = Math.max(getMaxScale(width, height), (Math.min(width, height)) / 200);
			_is = contxt.getContentResolver().openInputStream(_uri);
			Bitmap _bitmap;
			try {
				_bitmap = BitmapFactory.decodeStream(_is, null, opts);
			} finally {
				_is.close();
			}
			return _bitmap;
		} catch (Exception _exception) {
			return null;
		}
	}

	/**
	 * Shared by getBitmap(path, dis) and getRGB_565Bitmap(path, dis). It returns a square whose
	 * side follows from dis via getTargetScale, or null for a missing path, unreadable bounds or a
	 * failed decode.
	 */
	private static Bitmap getBitmap(String absPathName, int dis, Bitmap.Config config) {
		try {
			if (StringUtil.isEmpty(absPathName)) {
				return null;
			} else if (!new File(absPathName).exists()) {
				return null;
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				opts.inDensity = MyApplication.getDensity();
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				if (config != null) {
					opts.inPreferredConfig = config;
				}
				BitmapFactory.decodeFile(absPathName, opts);
				int h = opts.outHeight;
				int w = opts.outWidth;
				if (w <= 0 || h <= 0) {
					return null;
				}

				int scale = getTargetScale(w, h, dis);
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = scale;
				Bitmap bitmap = BitmapFactory.decodeFile(absPathName, opts);
				if (!isUsable(bitmap)) {
					return null;
				}
				// Center-crops to a square on the shorter side, then recycles the full decode
				// since only the crop is kept. Example: 500x375 becomes 375x375 taken from x = 62.
				if (bitmap.getWidth() != bitmap.getHeight()) {
					int w1 = bitmap.getWidth();
					int h1 = bitmap.getHeight();
					int min = Math.min(w1, h1);
					Bitmap tbitmap = Bitmap.createBitmap(bitmap, (w1 - min) / 2, (h1 - min) / 2, min, min);
					bitmap.recycle();
					bitmap = tbitmap;
				}
				// Rotation comes after the square crop, and a square keeps its size under every
				// handled orientation.
				int orientation = ExifUtil.getOrientation(absPathName);
				return getOrientationBitmap(bitmap, orientation);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 获取日记的图片
	 *
	 * @param absPathName
	 * @return
	 */
	public static Bitmap getDiaryBitmap(String absPathName) {
		try {
			if (StringUtil.isEmpty(absPathName)) {
				return null;
			} else if (!new File(absPathName).exists()) {
				return null;
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				opts.inDensity = MyApplication.getDensity();
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				BitmapFactory.decodeFile(absPathName, opts);
				int h = opts.outHeight;
				int w = opts.outWidth;
				if (w <= 0 || h <= 0) {
					return null;
				}
				// getDiaryMaxScale delegates to getMaxScale, so diary images follow the full
				// screen budget.
				int scale = getDiaryMaxScale(w, h);
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = scale;
				Bitmap bitmap = BitmapFactory.decodeFile(absPathName, opts);
				if (isUsable(bitmap)) {
					int orientation = ExifUtil.getOrientation(absPathName);
					return getOrientationBitmap(bitmap, orientation);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 适用于发布日记页的缩略图
	 *
	 * @param absPathName
	 * @return
	 */
	public static Bitmap getDiaryThumbBitmap(String absPathName) {
		try {
			if (StringUtil.isEmpty(absPathName)) {
				return null;
			} else if (!new File(absPathName).exists()) {
				return null;
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				opts.inDensity = MyApplication.getDensity();
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				BitmapFactory.decodeFile(absPathName, opts);
				int h = opts.outHeight;
				int w = opts.outWidth;
				if (w <= 0 || h <= 0) {
					return null;
				}
				// Adds a 300-pixel target. A 4000x3000 image gives max(4, max(10, 13)) = 13, which
				// the decoder rounds down to 8, giving 500x375.
				int scale = Math.max(getDiaryMaxScale(w, h), Math.max(h / 300, w / 300));
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = scale;
				Bitmap bitmap = BitmapFactory.decodeFile(absPathName, opts);
				if (isUsable(bitmap)) {
					int orientation = ExifUtil.getOrientation(absPathName);
					return getOrientationBitmap(bitmap, orientation);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 获取最大的缩放比例
	 *
	 * @param width
	 * @param height
	 * @return
	 */
	public static int getMaxScale(int width, int height) {
		if (width <= 0 || height <= 0) {
			throw new RuntimeException(
					"the target width and height must larger than zero!");
		}
		int scale = 1;
		// Example with a budget of 1,125,000: 3000x2000 gives ceil(sqrt(5.33)) = 3, and 6,000,000
		// <= 10,125,000 keeps it at 3. transferScale(3) then returns 4, about 750x500 pixels.
		int maxSize = getMaxSize();
		// 不超过max
		scale = (int) Math.ceil(Math.sqrt((float) (width * height)
				/ (float) (maxSize)));
		while (width * height > (maxSize * scale * scale)) {
			scale++;
		}
		if (scale < 1) {
			scale = 1;
		}
		scale = transferScale(scale);
		return scale;
	}

	/**
	 * 选择器预览图大小
	 *
	 * @param width
	 * @param height
	 * @return
	 */
	public static int getDiaryMaxScale(int width, int height) {
		return getMaxScale(width, height);
	}

	/**
	 * 获取2的n次幂
	 *
	 * @param scale
	 * @return
	 */
	public static int transferScale(int scale) {
		// Returns the smallest power of two not below scale: 3 gives 4, 5 gives 8, and anything up
		// to 1 gives 1.
		int tscale = 1;
		while (scale > tscale) {
			tscale *= 2;
		}
		return tscale;
	}

	/**
	 * 获取关于屏幕最大的图片大小
	 *
	 * @return
	 */
	public static int getMaxSize() {
		// Screen pixels times 1.2, clamped into the range 921,600 to 1,125,000. A 1080x1920 screen
		// gives 2,488,320, clamped to 1,125,000; a 480x800 screen gives 460,800, raised to
		// 921,600.
		return Math.max(Math.min(MyApplication.getScreenHeight()
						* MyApplication.getScreenWidth() * 6 / 5, 1125000),
				921600);
	}

	/**
	 * 根据与屏幕的比例设置Scale
	 *
	 * @param width
	 * @param height
	 * @return
	 */
	public static int getShowMaxScale(int width, int height) {
		return getMaxScale(width, height);
	}

	/**
	 * 根据分辨率获取scale
	 *
	 * @param width
	 * @param height
	 * @return
	 */
	public static int getScale(int width, int height, int disSize) {
		// Integer-divides the area by disSize squared, then takes sqrt and ceil, and returns the
		// larger of that and the budget scale. Example: 2000x2000 with disSize 500 gives sqrt(16)
		// = 4 against a budget scale of 2, so it returns 4.
		int scale = (int) Math.ceil(Math.sqrt(width * height
				/ (disSize * disSize)));
		return Math.max(scale, getShowMaxScale(width, height));
	}

	/**
	 * 将View转换成Bitmap并且保证图片的大小不超过预定值。
	 *
	 * @param v
	 * @param originalWidth
	 * @param originalHeight
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
	public static Bitmap convertViewToBitmap(View v, float originalWidth,
											 float originalHeight, int maxWidth, int maxHeight) {
		Bitmap bitmap = null;
		Canvas canvas = null;
		Matrix matrix = null;
		float maxSize = 720 * 1280;
		// Views over 720x1280 pixels are drawn scaled into a maxWidth x maxHeight bitmap; smaller
		// views keep their own size.
		if (originalWidth * originalHeight > maxSize) {
			bitmap = Bitmap.createBitmap(maxWidth, maxHeight,
					Bitmap.Config.RGB_565);
			canvas = new Canvas(bitmap);
			matrix = new Matrix();
			// Each axis is scaled on its own, so the aspect ratio changes unless
			// maxWidth:maxHeight matches the original ratio.
			matrix.setScale(maxWidth / originalWidth,
					maxHeight / originalHeight);
			canvas.setMatrix(matrix);
			// The white fill goes under the view, so transparent areas come out white in the
			// alpha-less RGB_565 bitmap.
			canvas.drawColor(Color.WHITE);
			v.draw(canvas);
		} else {
			bitmap = Bitmap.createBitmap((int) originalWidth,
					(int) originalHeight, Bitmap.Config.RGB_565);
			canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			v.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * 获取缩放比例
	 *
	 * @param outWidth
	 *            原始图片宽度
	 * @param outHeight
	 *            原始图片高度
	 * @param targetSize
	 *            目标宽度和高度
	 * @return
	 */
	public static int getTargetScale(int outWidth, int outHeight, double targetSize) {
		if (outWidth <= 0 || outWidth <= 0 || targetSize <= 0) {
			throw new RuntimeException(
					"the target width and height must larger than zero!");
		}
		int scale = 1;
		// Applies only when both sides exceed the target, and uses the smaller of the two ceil
		// ratios. Example: 4000x3000 with 200 gives min(20, 15) = 15.
		if (outWidth > targetSize && outHeight > targetSize) {
			scale = (int) Math.min(Math.ceil(outWidth / targetSize),
					Math.ceil(outHeight / targetSize));
		}
		int maxSize = getMaxSize();
		int tscale = scale;
		// Raises the sample size until the decoded area fits getMaxSize. Only a raised value is
		// rounded to a power of two, so an unchanged 15 is returned as is and left to
		// BitmapFactory, which rounds it down to 8.
		while ((outWidth * outHeight) > (maxSize * tscale * tscale)) {
			tscale++;
		}
		if (tscale > scale) {
			scale = transferScale(tscale);
		}
		return scale;
	}

	/**
	 * 获取缩放比例
	 *
	 * @param outWidth
	 *            原始图片宽度
	 * @param outHeight
	 *            原始图片高度
	 * @param targetWidth
	 *            目标宽度
	 * @param targetHeight
	 *            目标高度
	 * @return 建议使用getShowMaxScale
	 */
	public static int getTargetScale(int outWidth, int outHeight,
									 int targetWidth, int targetHeight) {
		if (outWidth <= 0 || outWidth <= 0 || targetWidth <= 0 || targetHeight <= 0) {
			throw new RuntimeException(
					"the target width and height must larger than zero!");
		}
		int scale = 1;
		if (outWidth > targetWidth && outHeight > targetHeight) {
			// Integer division floors here, unlike the ceil in the square overload: 1000x500 to
			// 300x200 gives min(3, 2) = 2.
			scale = Math.min(outWidth / targetWidth,
					outHeight / targetHeight);
		}
		int maxSize = getMaxSize();
		int tscale = scale;
		while ((outWidth * outHeight) > maxSize * tscale * tscale) {
			tscale++;
		}
		if (tscale > scale) {
			scale = transferScale(tscale);
		}
		return scale;
	}

	/**
	 * 根据EXIF方向值旋转图片到正确方向
	 *
	 * @param bitmap
	 * @param orientation
	 * @return
	 */
	public static Bitmap getOrientationBitmap(Bitmap bitmap, int orientation) {
		// Values 0, 1 and anything above 8 return the input unchanged, even a null one. Values 2,
		// 5 and 7 pass this test but match no case below, so they also return the input. The
		// source bitmap is not recycled here.
		if (orientation < 2 || orientation > 8) {
			return bitmap;
		}
		if (!isUsable(bitmap)) {
			return null;
		}
		Canvas canvas;
		Matrix matrix;
		Bitmap tempBm;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		switch (orientation) {
			case 3://旋转180
				// Translating by (-width, -height) and then rotating 180 maps each point to (width
				// - x, height - y), which keeps the image inside the same-sized target.
				tempBm = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				canvas = new Canvas(tempBm);
				canvas.rotate(180);
				canvas.translate(0 - width, 0 - height);
				matrix = new Matrix();
				canvas.drawBitmap(bitmap, matrix, null);
				bitmap = tempBm;
				break;
			case 4:// vertical flip
				tempBm = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				canvas = new Canvas(tempBm);
				// A point maps to (x, height - y), which mirrors the image top to bottom inside
				// the same-sized target.
				canvas.scale(1, -1);
				canvas.translate(0, 0 - height);
				matrix = new Matrix();
				canvas.drawBitmap(bitmap, matrix, null);
				bitmap = tempBm;
				break;
			case 6:// 旋转90
				// Quarter turns swap the sides, so the target is height x width. Each point maps
				// to (height - y, x).
				tempBm = Bitmap.createBitmap(height, width, Bitmap.Config.RGB_565);
				canvas = new Canvas(tempBm);
				canvas.rotate(90);
				canvas.translate(0, 0 - height);
				matrix = new Matrix();
				canvas.drawBitmap(bitmap, matrix, null);
				bitmap = tempBm;
				break;
			case 8:// 旋转-90
				tempBm = Bitmap.createBitmap(height, width, Bitmap.Config.RGB_565);
				canvas = new Canvas(tempBm);
				// Each point maps to (y, width - x), which fills the height x width target.
				canvas.rotate(-90);
				canvas.translate(0 - width, 0);
				matrix = new Matrix();
				canvas.drawBitmap(bitmap, matrix, null);
				bitmap = tempBm;
				break;
		}
		return bitmap;
	}

	/**
	 * 本工具方法用来使得生成的Bitmap图片能被正确的显示
	 */
	public static Bitmap getRotationBitmap(String absPathName, int rotation) {
		// getRGB_565Bitmap already applies EXIF orientation, so this rotation is added on top of
		// the upright image.
		Bitmap _tmpBitmap = getRGB_565Bitmap(absPathName);
		return getRotateBitmap(_tmpBitmap, rotation);
	}

	/**
	 * 获取旋转后的图片
	 *
	 * @param bitmap
	 * @param rotation
	 * @return
	 */

	public static Bitmap getRotateBitmap(Bitmap bitmap, int rotation) {
		// Multiples of 360 and unusable inputs return the argument unchanged, which may be null.
		if (isUsable(bitmap) && (rotation % 360) != 0) {
			double radian = (rotation / 180.0) * Math.PI;
			int cropWidth = bitmap.getWidth();
			int cropHeight = bitmap.getHeight();
			// This is the size of the rotated bounding box: 400x200 at 90 degrees gives 200x400,
			// and at 45 degrees about 424x424.
			int retrunWidth = (int) (Math.abs(cropWidth * Math.cos(radian)) + Math.abs(cropHeight * Math.sin(radian)));
			int retrunHeight = (int) (Math.abs(cropWidth * Math.sin(radian)) + Math.abs(cropHeight * Math.cos(radian)));
			Bitmap _resultBitmap = Bitmap.createBitmap(retrunWidth,
					retrunHeight, Bitmap.Config.ARGB_4444);
			Canvas _canvas = new Canvas(_resultBitmap);
			// Moves the origin to the output center and rotates about it. It then offsets by half
			// the source size, so the source center lands on the output center.
			_canvas.translate(retrunWidth / 2, retrunHeight / 2);
			_canvas.rotate(rotation);
			_canvas.translate(-cropWidth / 2, -cropHeight / 2);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			_canvas.drawBitmap(bitmap, new Matrix(), paint);
			// The input is recycled, so callers must use only the returned bitmap. The result is
			// ARGB_4444, so corners outside the rotated image stay transparent.
			bitmap.recycle();
			return _resultBitmap;
		} else {
			return bitmap;
		}
	}
}
