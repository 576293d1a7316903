/*
 * Single callback with no arguments for a photo view touch-down.
 */
package com.brirenix.diary.listener;

public interface OnPhotoViewTouchDownListener {
	public void onPhotoViewTouchDown();
}
