/*
 * Turns a touch into a click callback when the finger lifts within one second and within about 22
 * px of where it went down. setOnStickyClickListener installs the view as its own touch listener
 * only while a callback is set.
 */
package com.brirenix.diary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 可点击的标签
 *
 */
public class StickyTextView extends TextView implements View.OnTouchListener {

	private int startX;
	private int startY;
	/**
	 * 开始点击的时间
	 */
	private long startTime;
	
	private OnStickyClickListener onStickyClickListener;
	
	public StickyTextView(Context context) {
		super(context);
	}
	
	public StickyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public StickyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTime = System.currentTimeMillis();
			startX = x;
			startY = y;
			break;
		case MotionEvent.ACTION_UP:
			if(onStickyClickListener != null){
				long endTime = System.currentTimeMillis();
				// A squared distance under 500 means less than about 22.4 px. A move of 15 px
				// across and 15 px down gives 450 and still counts as a click.
				boolean time = (endTime - startTime) < 1000;
				int distX = (startX - x)*(startX - x);
				int distY = (startY - y)*(startY - y);
				boolean dis = (distX + distY) < 500;
				if(time && dis){
					onStickyClickListener.onStickyClick();
				}
			}
			break;

		default:
			break;
		}
		// Always returns true, so the TextView's own touch handling does not run while this
		// listener is set.
		return true;
	}
	
	public void setOnStickyClickListener(OnStickyClickListener onStickyClickListener) {
		this.onStickyClickListener = onStickyClickListener;
		if(onStickyClickListener != null){
			setOnTouchListener(this);
		}else{
			setOnTouchListener(null);
		}
	}
	
	public interface OnStickyClickListener{
		void onStickyClick();
	}
	
}
