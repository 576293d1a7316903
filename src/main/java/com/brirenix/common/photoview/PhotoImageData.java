package com.brirenix.common.photoview;

import android.graphics.Rect;

/**
 * Both rects share one coordinate space, which the binder scales to its size.
 */
public class PhotoImageData {
	public Rect imageViewRect; //图像在父布局中完全可视时的可视范围Rect{0, 0, gridW, gridH}
	public Rect drawRect;  //图像在父布局中 可见范围的Rect{left, top, left+picWidth, top+picHeight}
}
