/*
 * Callback contract for long clicks, a finish signal and forwarded MotionEvents.
 */
package com.brirenix.diary.listener;

import android.view.MotionEvent;

public interface DiaryPhotoViewOnInterapterListener {
	public boolean onLongClick();
	
	public void onFinish();
	
	public void onInterapter(MotionEvent event);
}
