/*
 * Extends FrameLayout to record, in the public lastTouchTime, the wall-clock milliseconds of every
 * touch event that reaches it or any child, before normal dispatch. The value stays 0 until the
 * first touch.
 */
package com.brirenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class BannerRelativeLayout extends FrameLayout{
	public long lastTouchTime = 0;
	
	public BannerRelativeLayout(Context context) {
		super(context);
	}
	
	public BannerRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BannerRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		lastTouchTime = System.currentTimeMillis();
		return super.dispatchTouchEvent(ev);
	}
}
