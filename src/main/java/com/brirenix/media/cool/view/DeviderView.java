/*
 * Custom view that paints one filled rectangle in the paint's color, spanning the full height from
 * left pixels in to right pixels short of the right edge.
 */
package com.brirenix.media.cool.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Separator line filling the view's height, inset by a left and a right padding in pixels.
 */
public class DeviderView extends View {

	private int left;
	private int right;
	private Paint paint = new Paint();

	public DeviderView(Context context) {
		super(context);
	}

	public DeviderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Two-argument overload, separate from View's four-value padding; invalidate() redraws with
	 * the new insets.
	 */
	public void setPadding(int left, int right) {
		this.left = left;
		this.right = right;
		invalidate();
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(left, 0, getWidth() - right, getHeight(), paint);
	}
}
