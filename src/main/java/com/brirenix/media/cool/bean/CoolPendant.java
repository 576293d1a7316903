/*
 * Draws one sticker frame onto a canvas, taken either from drawable resources or from image paths,
 * and can cycle through several frames over loopTime. Sizes and offsets are stored in units where
 * borderSize equals a reference width. That width is the canvas width when type is 1, otherwise
 * the width of the face rectangle passed to drawPendant. drawPendant is called with a timestamp
 * and fetches the bitmap through BitmapGetter on every call.
 */
package com.brirenix.media.cool.bean;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brirenix.MyApplication;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;

import java.io.Serializable;
import java.util.List;

public class CoolPendant implements Serializable{
	private boolean isLocal = true;
	private boolean isMulti = false;
	private List<String> imgUrls;
	private int resId;
	private int[] resIds;
    private Paint paint,testPaint;
    private int borderSize = 400;
    private int left;
    private int top;
    private int width;
    private int height;
    private long loopTime;
    private int bottom;
    private int right;
    public int type = 0;
    public boolean alwaysShow;

	public CoolPendant(int resId){
		this.resId = resId;
		initPaint();
	}

	public CoolPendant(List<String> imgUrls, int tsize, int left, int top, int bwidth, int bheight, long loopTime, int bottom,int right,int type,boolean alwayShowPendant){
		this.isLocal = false;
		this.imgUrls = imgUrls;
		this.borderSize = tsize;
		this.left = left;
		this.top = top;
		this.width = bwidth;
		this.height = bheight;
		this.loopTime = loopTime;
		this.bottom = bottom;
		this.right = right;
		this.type = type;
		this.alwaysShow = alwayShowPendant;
		initPaint();
	}


	public CoolPendant(boolean isMulti, int resId, int[] resIds,long loopTime){
		this.isMulti = isMulti;
		this.resId = resId;
		this.resIds = resIds;
		this.loopTime = loopTime;
		initPaint();
	}
	
	/**
	 * Replaces the layout only; right, bottom, type and the image source stay as they were.
	 */
	public void setPosition(int size, int left, int top, int width, int height) {
		this.borderSize = size;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
	
	public int getResId() {
		return resId;
	}

	public void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		testPaint = new Paint();
		testPaint.setColor(Color.RED);
		testPaint.setStyle(Paint.Style.STROKE);
		testPaint.setStrokeWidth(3);
	}
	
	/**
	 * 画挂件
	 * @param canvas
	 * @param faceRect
	 * @param timeStamp
	 */
	public void drawPendant(Canvas canvas, Rect faceRect, long timeStamp){
		Bitmap bitmap = null;
		if (isLocal){
			if(isMulti&&resIds!=null&&resIds.length>=2){
				if(loopTime==0){
					return;
				}
				// The frame index is the position in the loop divided by the frame length. For
				// example, loopTime 1000 with 3 frames gives 333 per frame, so timestamp 999 gives
				// 3, which is clamped to the last index, 2.
				int temp = (int)(timeStamp%loopTime/(loopTime/resIds.length));
				if(temp>resIds.length-1){
					temp = resIds.length-1;
				}
				bitmap = BitmapGetter.getSoftRGB8888Bitmap(MyApplication.getInstance(), resIds[temp]);
			}else{
				bitmap = BitmapGetter.getSoftRGB8888Bitmap(MyApplication.getInstance(), resId);
			}
		}else{
			if(imgUrls!=null) {
				int imgCount = imgUrls.size();
				if (imgCount == 1) {
					bitmap = BitmapGetter.getSoftRGB8888Bitmap(imgUrls.get(0));
				} else if (imgCount > 1) {
					if (loopTime == 0) {
						return;
					}
					// Same frame choice as the resource branch, applied to the image paths.
					int temp = (int) (timeStamp % loopTime / (loopTime / imgCount));
					if (temp > imgCount - 1) {
						temp = imgCount - 1;
					}
					bitmap = BitmapGetter.getSoftRGB8888Bitmap(imgUrls.get(temp));
				}
			}
		}
		if (CommonBitmapUtil.isUsable(bitmap)) {
			if (type == 1) {//按画布尺寸定位
				Rect dstRect = new Rect();
				int ww = canvas.getWidth();
				int hh = canvas.getHeight();
				// Until the offsets are added below, right and bottom hold width and height.
				// Vertical values also scale by canvas width, e.g. borderSize 400, canvas width
				// 800 and height 100 give 200 pixels.
				dstRect.right = width * ww / borderSize;
				dstRect.bottom = height * ww / borderSize;
				// When both offsets are zero, the sticker is centred horizontally. Otherwise a
				// right value other than -1 anchors it to the right edge, and -1 uses left.
				if (left == 0 && right == 0) {
					dstRect.left = (ww - dstRect.right) / 2;
				} else {
					if (right != -1) dstRect.left = ww - right * ww / borderSize - dstRect.right;
					else dstRect.left = left * ww / borderSize;
				}
				if (top == 0 && bottom == 0) {
					dstRect.top = (hh - dstRect.bottom) / 2;
				} else {
					if (bottom != -1) dstRect.top = hh - bottom * ww / borderSize - dstRect.bottom;
					else dstRect.top = top * ww / borderSize;
				}
				dstRect.right += dstRect.left;
				dstRect.bottom += dstRect.top;
				canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dstRect, paint);
			} else {
				Rect dstRect = new Rect();
				// Offsets are relative to the face box and scaled by its width. For example, face
				// width 200, borderSize 400 and left 100 place the sticker 50 pixels right of the
				// face's left edge.
				dstRect.left = faceRect.left + faceRect.width() * left / borderSize;
				dstRect.top = faceRect.top + faceRect.width() * top / borderSize;
				dstRect.right = dstRect.left + faceRect.width() * width / borderSize;
				dstRect.bottom = dstRect.top + faceRect.width() * height / borderSize;
				canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dstRect, paint);
			}
		}
	}
}
