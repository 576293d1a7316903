package com.brirenix.common.photoview.gestures;

import android.view.MotionEvent;

/**
 * Turns touches into OnGestureListener calls.
 */
public interface GestureDetector {

	boolean onTouchEvent(MotionEvent ev);

	/** True while a pinch is in progress. */
	boolean isScaling();
}
