/*
 * Scales a photo so its shorter side is 640 or 720 pixels, caps its pixel count at
 * CommonBitmapUtil.getMaxSize(), and turns it to match an EXIF orientation code, returning a new
 * ARGB_8888 bitmap. Both compressImage overloads open a BitmapRegionDecoder, read the source in
 * 100-pixel tiles and draw each tile, scaled, onto a canvas whose transform does the rotation, so
 * the full image is never decoded in one piece. The path overload reads the orientation from the
 * file through getOrientation, while the byte-array overload takes it from the caller. An
 * exception is logged and yields null, and the decoder is recycled on every exit.
 */
package com.solderio.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.log.LogUtil;
import com.brirenix.util.StringUtil;

import java.io.IOException;

public class ImageCompressUtil {
	/**
	 * Edge length, in source pixels, of each tile read by decodeRegion; the last row and column
	 * may be narrower.
	 */
	private static final int	block	= 100;

	/**
	 * Returns null for an empty path, a file the decoder cannot open, or non-positive dimensions.
	 */
	public static Bitmap compressImage(String imgPath) {
		Bitmap _bitmap = null;

		BitmapRegionDecoder mDecoder = null;
		try {
			if (StringUtil.isEmpty(imgPath)) {
				return null;
			}
			mDecoder = BitmapRegionDecoder.newInstance(imgPath, false);
			if (mDecoder == null) {
				return null;
			}
			int imgWidth = mDecoder.getWidth();
			int imgHeight = mDecoder.getHeight();
			if (imgWidth <= 0 || imgHeight <= 0) {
				return null;
			}
			// Target length of the shorter side: 640 for images longer than 3:2, otherwise 720.
			int minSize = getMinSize(imgWidth, imgHeight);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			int bitmapWidth = 0;
			int bitmapHeight = 0;
			// The shorter side becomes minSize and the longer keeps the aspect ratio; 4000x3000
			// gives minSize 720, height 720 and width 4000*720/3000 = 960. A source smaller than
			// this is enlarged.
			if (imgWidth > imgHeight) {
				bitmapHeight = minSize;
				bitmapWidth = imgWidth * bitmapHeight / imgHeight;
			} else {
				bitmapWidth = minSize;
				bitmapHeight = imgHeight * bitmapWidth / imgWidth;
			}
			// When the area exceeds the limit, the width is multiplied by sqrt(limit/area) and the
			// height is recomputed from it, bringing the area down to about the limit with the
			// aspect ratio kept.
			if (bitmapWidth * bitmapHeight > CommonBitmapUtil.getMaxSize()) {
				int scaledWidth = (int) (bitmapWidth * Math.sqrt(CommonBitmapUtil.getMaxSize() / (float) (bitmapWidth * bitmapHeight)));
				bitmapHeight = bitmapHeight * scaledWidth / bitmapWidth;
				bitmapWidth = scaledWidth;
			}
			int orientation = getOrientation(imgPath);
			Canvas canvas = null;
			// EXIF codes 3, 6 and 8 are turns of 180, 90 clockwise and 270 clockwise; for 6 and 8
			// the result swaps width and height. With w and h the scaled size, the transform maps
			// an upright point (x, y) to (w-x, h-y) for 3 and 4, (h-y, x) for 6 and (y, w-x) for
			// 8, so tiles can be drawn in unrotated coordinates. Other codes draw unrotated.
			if (orientation == 3 || orientation == 4) {
				_bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(_bitmap);
				canvas.rotate(180);
				canvas.translate(-bitmapWidth, -bitmapHeight);
			} else if (orientation == 6) {
				_bitmap = Bitmap.createBitmap(bitmapHeight, bitmapWidth, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(_bitmap);
				canvas.rotate(90);
				canvas.translate(0, -bitmapHeight);
			} else if (orientation == 8) {
				_bitmap = Bitmap.createBitmap(bitmapHeight, bitmapWidth, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(_bitmap);
				canvas.rotate(-90);
				canvas.translate(-bitmapWidth, 0);
			} else {
				_bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(_bitmap);
			}

			// Tile counts are ceilings: a 4050-pixel width gives 41 columns, the last one 50
			// pixels wide.
			int _w = imgWidth / block + (imgWidth % block > 0 ? 1 : 0);
			int _h = imgHeight / block + (imgHeight % block > 0 ? 1 : 0);
			Rect _des = null;
			Rect _rect = null;
			Bitmap _b = null;
			for (int i = 0; i < _w; i++) {
				for (int j = 0; j < _h; j++) {
					// The source rectangle is clamped to the image so edge tiles do not read past
					// it.
					_b = mDecoder.decodeRegion(
							new Rect(i * block, j * block, Math.min(imgWidth, (i + 1) * block), Math.min(imgHeight, (j + 1) * block)),
							options);
					// A tile that fails to decode is skipped, leaving that area of the new bitmap
					// blank.
					if (CommonBitmapUtil.isUsable(_b)) {
						// Corners are scaled by bitmapWidth/imgWidth and bitmapHeight/imgHeight in
						// integer math; a full tile's right edge equals the next tile's left edge
						// before scaling, so neighbours meet without gaps. For 4000 scaled to 960,
						// column 1 maps to 24..48.
						_des = new Rect(i * block * bitmapWidth / imgWidth, j * block * bitmapHeight / imgHeight,
								(i * block + _b.getWidth()) * bitmapWidth / imgWidth,
								(j * block + _b.getHeight()) * bitmapHeight / imgHeight);
						_rect = new Rect(0, 0, _b.getWidth(), _b.getHeight());
						canvas.drawBitmap(_b, _rect, _des, null);
					}
				}
			}
			return _bitmap;
		} catch (Exception e) {
			LogUtil.log("图片压缩失败", e.toString() + "");
			e.printStackTrace();
		} finally {
			// Runs on every exit, including the early returns inside the try.
			if (mDecoder != null) {
				mDecoder.recycle();
			}
		}
		return null;
	}

	/**
	 * orientation takes the same EXIF codes that getOrientation returns; null data returns null
	 * before any decoder is made.
	 */
	public static Bitmap compressImage(byte[] data, int orientation) {
	    Bitmap _bitmap = null;
        if (data == null) {
            return null;
        }
        
        BitmapRegionDecoder mDecoder = null;
        try {
            mDecoder = BitmapRegionDecoder.newInstance(data, 0, data.length, false);
            if (mDecoder == null) {
                return null;
            }
            int imgWidth = mDecoder.getWidth();
            int imgHeight = mDecoder.getHeight();
            int minSize = getMinSize(imgWidth, imgHeight);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            int bitmapWidth = 0;
            int bitmapHeight = 0;
            if (imgWidth > imgHeight) {
                bitmapHeight = minSize;
                bitmapWidth = imgWidth * bitmapHeight / imgHeight;
            } else {
                bitmapWidth = minSize;
                bitmapHeight = imgHeight * bitmapWidth / imgWidth;
            }
            if (bitmapWidth * bitmapHeight > CommonBitmapUtil.getMaxSize()) {
                int scaledWidth = (int) (bitmapWidth * Math.sqrt(CommonBitmapUtil.getMaxSize()
                        / (float) (bitmapWidth * bitmapHeight)));
                bitmapHeight = bitmapHeight * scaledWidth / bitmapWidth;
                bitmapWidth = scaledWidth;
            }
            // Same rotation set-up as the path overload, driven by the caller's orientation.
            Canvas canvas = null;
            if (orientation == 3 || orientation == 4) {
                _bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(_bitmap);
                canvas.rotate(180);
                canvas.translate(-bitmapWidth, -bitmapHeight);
            } else if (orientation == 6) {
                _bitmap = Bitmap.createBitmap(bitmapHeight, bitmapWidth, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(_bitmap);
                canvas.rotate(90);
                canvas.translate(0, -bitmapHeight);
            } else if (orientation == 8) {
                _bitmap = Bitmap.createBitmap(bitmapHeight, bitmapWidth, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(_bitmap);
                canvas.rotate(-90);
                canvas.translate(-bitmapWidth, 0);
            } else {
                _bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(_bitmap);
            }

            int _w = imgWidth / block + (imgWidth % block > 0 ? 1 : 0);
            int _h = imgHeight / block + (imgHeight % block > 0 ? 1 : 0);
            Rect _des = null;
            Rect _rect = null;
            Bitmap _b = null;
            for (int i = 0; i < _w; i++) {
                for (int j = 0; j < _h; j++) {
                    _b = mDecoder.decodeRegion(
                            new Rect(i * block, j * block, Math.min(imgWidth, (i + 1) * block), Math.min(imgHeight,
                                    (j + 1) * block)), options);
                    if (CommonBitmapUtil.isUsable(_b)) {
                        _des = new Rect(i * block * bitmapWidth / imgWidth, j * block * bitmapHeight / imgHeight,
                                (i * block + _b.getWidth()) * bitmapWidth / imgWidth,
                                (j * block + _b.getHeight()) * bitmapHeight / imgHeight);
                        _rect = new Rect(0, 0, _b.getWidth(), _b.getHeight());
                        canvas.drawBitmap(_b, _rect, _des, null);
                    }
                }
            }
            return _bitmap;
        } catch (Exception e) {
        	LogUtil.log("图片压缩失败", e.toString() + "");
            e.printStackTrace();
        } finally {
            if (mDecoder != null) {
                mDecoder.recycle();
            }
        }
        return null;
    }
	
	/**
	 * Returns 640 when the longer side is more than 1.5 times the shorter (max*2 > min*3), else
	 * 720; 4000x2000 gives 8000 > 6000, so 640, and 4000x3000 gives 8000 <= 9000, so 720.
	 */
	private static int getMinSize(int width, int height) {
		int _max = Math.max(width, height);
		int _min = Math.min(width, height);
		if (_max * 2 > _min * 3) {
			return 640;
		} else {
			return 720;
		}
	}

	/**
	 * A missing tag gives ORIENTATION_UNDEFINED and a read failure leaves 0; compressImage draws
	 * both unrotated.
	 */
	private static int getOrientation(String filePath) {
		int orientation = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(filePath);
			orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return orientation;
	}
}
