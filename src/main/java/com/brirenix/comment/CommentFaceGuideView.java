/*
 * Draws a row of dots, one per page, after setCount and setCurrent, which each redraw the view.
 */
package com.brirenix.comment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page dots under the face picker, centred; the current page's dot is dark.
 */
public class CommentFaceGuideView extends View {

	private int count;
	private int current;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CommentFaceGuideView(Context context) {
		super(context);
	}

	public CommentFaceGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setCount(int count) {
		this.count = count;
		invalidate();
	}

	void setCurrent(int current) {
		this.current = current;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Before setCount nothing is drawn.
		if (count <= 0) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		float radius = 3 * density;
		float gap = 10 * density;
		float cy = getHeight() / 2f;
		// The dot centres span (count - 1) gaps and are centred. With density 2, gap 20 px, 5 dots
		// and width 300 px, startX is 110 and the centres are 110 to 190.
		float startX = (getWidth() - (count - 1) * gap) / 2f;
		for (int i = 0; i < count; i++) {
			// A current outside 0 to count - 1 leaves every dot light.
			paint.setColor(i == current ? 0xFF888888 : 0xFFD8D8D8);
			canvas.drawCircle(startX + i * gap, cy, radius, paint);
		}
	}
}
