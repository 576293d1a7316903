/*
 * Callbacks that take over a drag once the image passes its bounds, gated by isTransmit.
 */
package com.brirenix.common.photoview;

import android.view.MotionEvent;

public interface IPhotoImageViewOutRangeTransmitListener{
    //等待超出图像边界后放行事件
	void onTransmitStart();

    //是否转发该事件
	boolean isTransmit();
    //转发事件
	void onTransmitMove(MotionEvent e);
    //转发抬起事件
	void onTransmitUp();
    //转发按下事件
	void onTransmitDown();
}
