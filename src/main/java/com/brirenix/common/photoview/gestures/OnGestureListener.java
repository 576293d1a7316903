package com.brirenix.common.photoview.gestures;

/**
 * Receives the drag, fling and pinch steps that a GestureDetector reads from touches.
 */
public interface OnGestureListener {

	/**
	 * One drag step in view pixels since the last step; positive dx is to the right, positive dy
	 * downwards. type is not read by the app's listener, and the detector passes 0.
	 */
	void onDrag(float dx, float dy, int type);

	/**
	 * The finger left while dragging fast. The velocities are in pixels per second and point
	 * against the finger, as a scroller over the image offset (-left, -top) expects.
	 */
	void onFling(float startX, float startY, float velocityX, float velocityY);

	/**
	 * One pinch step: scaleFactor is the change since the last step, about the focus point.
	 */
	void onScale(float scaleFactor, float focusX, float focusY);
}
