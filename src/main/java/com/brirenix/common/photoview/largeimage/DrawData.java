package com.brirenix.common.photoview.largeimage;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * One decoded tile: imgRect is its place in image pixels, bitmap its pixels (possibly at a lower
 * resolution, to be stretched over imgRect).
 */
public class DrawData {
	public Rect imgRect;
	public Bitmap bitmap;

	public DrawData(Rect imgRect, Bitmap bitmap) {
		this.imgRect = imgRect;
		this.bitmap = bitmap;
	}
}
