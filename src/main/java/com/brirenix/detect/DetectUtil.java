/*
 * Decides whether a photo or a video frame is accepted by the native PhotoDetect detector.
 * detectMedia loads a bitmap through getPhotobitmapBitmap for photos or getVideoCover for videos,
 * then detectBitmap turns each pixel into one luminance byte and runs the detector up to three
 * times, on the original layout and on two reoriented layouts, stopping as soon as it returns 1.
 * The static initializer sets maxSide and maxSize from the screen size, and both loaders and
 * detectBitmap use these limits. Failures and exceptions give 0.
 */
package com.brirenix.detect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solderio.jni.PhotoDetect;
import com.brirenix.MyApplication;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.log.HeHeDebug;
import com.altezo.bean.PhotoInfo;

public class DetectUtil {
	/**
	 * Largest pixel count accepted: the screen area, capped at 800,000.
	 */
	public static final int maxSize;
	/**
	 * Largest width or height accepted: 1000 px when the screen is wider than 700 px, otherwise
	 * 500.
	 */
	public static final int maxSide;
	
	/**
	 * Returns the detector's result, or 0 when info is null, the bitmap cannot be loaded, or any
	 * exception is thrown.
	 */
	public static int detectMedia(PhotoInfo info) {
		int ret = 0;
		if(info != null) {
			try {
				Bitmap bmp = info.isVideo ?  DetectUtil.getVideoCover(info.getPath_absolute()) : DetectUtil.getPhotobitmapBitmap(info.getPath_absolute());
				ret = detectBitmap(bmp);
			} catch(Exception e) {}
		}
		return ret;
	}
	
	static {
		if(MyApplication.getScreenWidth() > 700) {
			maxSide = 1000;
		} else {
			maxSide = 500;
		}
		maxSize = Math.min(800*1000, MyApplication.getScreenWidth() * MyApplication.getScreenHeight());
	}
	
	/**
	 * Returns 0 for unusable bitmaps and for bitmaps over either limit. The bitmap is recycled
	 * once its pixels are copied out, so the caller must not draw it afterwards.
	 */
	private static int detectBitmap(Bitmap bmp) {
		int ret = 0;
		try {
			if (CommonBitmapUtil.isUsable(bmp)) {
				int w = bmp.getWidth();
				int h = bmp.getHeight();
				if (w * h > maxSize || w > maxSide || h > maxSide) {
					return 0;
				}
				long start = System.currentTimeMillis();
				int[] pixels = new int[w * h];
				bmp.getPixels(pixels, 0, w, 0, 0, w, h);
				bmp.recycle();
				byte[] inputs = new byte[w*h];
				for (int i = 0; i < inputs.length; i++) {
					// One unsigned 0..255 luminance value per pixel, stored in a signed byte, so
					// values above 127 wrap to negative.
					inputs[i] = (byte)DetectUtil.GetColorbrightness(pixels[i]);
				}
				ret = PhotoDetect.getInstance().detect(inputs, w, h);
				if (ret != 1) {
					// transposed image
					byte[] inputR90 = new byte[w*h];
					for (int i = 0; i < h; i++) {
						for (int j = 0; j < w; j++) {
							// With w=3 and h=2, source pixel (row 0, column 2) at index 2 moves to
							// index 2*2+0=4, which is row 2 of a 2-wide layout. That is why the
							// detector is then called with the width and height swapped.
							int r090=j*h+i;
							int r=i*w+j;
							inputR90[r090] = inputs[r];
						}
					}
					ret = PhotoDetect.getInstance().detect(inputR90, h, w);
					if (ret != 1) {
						// transposed image with its rows in reverse order
						byte[] inputR180 = new byte[w*h];
						// Output row i takes row w-1-i of the transposed buffer. Each row is h
						// bytes long, so the offsets advance in steps of h.
						for(int i = 0; i < w; i++) {
							for(int j = 0; j < h; j ++) {
								int r180 = i*h + j;
								inputR180[r180] = inputR90[(w-i-1)*h+j];
							}
						}
						ret = PhotoDetect.getInstance().detect(inputR180, h, w);
					}
				}
				// The elapsed time covers pixel conversion and every detector call, and it is sent
				// to analytics as detect_cost_time.
				long end = System.currentTimeMillis();
				UmengEvent.sendTimeData("detect_cost_time", end - start);
				HeHeDebug.e("detect time : "+ (end-start));
			}
			
		} catch(Exception e) {
			ret = 0;
		}
		return ret;
	}
	
	/**
	 * Fixed-point BT.601 luma. The blue, green and red weights add up to 65536, so the shift by 16
	 * keeps the result in 0..255; for example, white 0xFFFFFF gives 255*65536>>16 = 255.
	 */
	public static int GetColorbrightness(int dwClr){
		int dwloop = ((dwClr & 0xFF)*7472 + (((dwClr >> 8)&0xFF)*38469) + (((dwClr >> 16) & 0xFF)*19595))>>16;
	return dwloop;
	}
	
	public static Bitmap getPhotobitmapBitmap(String imagePath) {

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode only reads the dimensions, so the scale can be chosen before any
			// pixels are allocated.
			options.inJustDecodeBounds = true;
			options.inDensity = MyApplication.getDensity();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeFile(imagePath, options);
			int h = options.outHeight;
			int w = options.outWidth;
			if (w <= 0 || h <= 0) {
				return null;
			}
			int scale = 1;

			// Finds the smallest integer scale that fits both limits. With maxSide 1000 and
			// maxSize 800,000, a 4000x3000 image needs scale 4: at scale 3, 12,000,000 >
			// 7,200,000, and at scale 4, 12,000,000 <= 12,800,000 and both sides are <= 4000.
			while (h * w > maxSize * scale * scale || h  > maxSide*scale || w > maxSide*scale) {
				scale++;
			}
			options.inJustDecodeBounds = false;
			// The integer scale is passed through CommonBitmapUtil.transferScale before it becomes
			// the decoder's sample size.
			options.inSampleSize = CommonBitmapUtil.transferScale(scale);
			Bitmap bm = BitmapFactory.decodeFile(imagePath, options);
			if (!CommonBitmapUtil.isUsable(bm)) {
				return null;
			}
			return bm;
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Returns the video's frame from BitmapGetter, or null if that frame is unusable. A frame that
	 * reaches any limit is redrawn at 1/scale size into a new RGB_565 bitmap, and the original
	 * frame is recycled.
	 */
	public static Bitmap getVideoCover(String videoPath) {
		Bitmap bmp = BitmapGetter.getLocalVideoBitmap(videoPath);
		if(!CommonBitmapUtil.isUsable(bmp)) {
			return null;
		}
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		if (w * h >= maxSize || w >= maxSide || h >= maxSide) {
	        int scale = 1;

			// This uses the same loop as getPhotobitmapBitmap. For example, a 1920x1080 frame with
			// maxSide 1000 and maxSize 800,000 gets scale 2 and is redrawn at 960x540.
			while (h * w > maxSize * scale * scale || h  > maxSide*scale || w > maxSide*scale) {
				scale++;
			}
			int newW = w/scale;
			int newH = h/scale;
			Bitmap bitmap = Bitmap.createBitmap(newW, newH, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(bmp, new Rect(0, 0, w, h), 
					new Rect(0, 0, newW, newH), new Paint());
			bmp.recycle();
			bmp = bitmap;
		}
		return bmp;
    }
}
