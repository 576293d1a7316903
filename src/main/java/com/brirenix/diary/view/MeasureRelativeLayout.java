/*
 * Records its own size each time it is measured or resized, so other code can read width and
 * height from fields instead of waiting for a layout callback.
 */
package com.brirenix.diary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that keeps its current size in public fields, read by the diary editor.
 */
public class MeasureRelativeLayout extends RelativeLayout {

	public int width;
	public int height;

	public MeasureRelativeLayout(Context context) {
		super(context);
	}

	public MeasureRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MeasureRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Set after every measure pass, which may come before layout; these fields can therefore
		// change several times per frame.
		width = getMeasuredWidth();
		height = getMeasuredHeight();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Called after layout when the size really changed, so the fields end up holding the final
		// laid-out size.
		width = w;
		height = h;
	}
}
