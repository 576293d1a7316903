/*
 * Reserves a one-pixel strip under every row in getItemOffsets, then in onDraw paints that strip
 * for each attached child except the adapter's last item. The gap under the last row is still
 * reserved but left unpainted.
 */
package com.brirenix.musicstory.adapter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * One-pixel divider of one colour under each row of a vertical list but the last, starting
 * leftPadding pixels from the left edge.
 */
public class RecyclerColorDivider extends RecyclerView.ItemDecoration {

	private Paint paint = new Paint();
	private int leftPadding;

	public RecyclerColorDivider(int color, int leftPadding) {
		paint.setColor(color);
		this.leftPadding = leftPadding;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// The bottom offset is given to every row, the last included; only onDraw tells the rows
		// apart.
		outRect.set(0, 0, 0, 1);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int left = parent.getPaddingLeft() + leftPadding;
		int right = parent.getWidth() - parent.getPaddingRight();
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = parent.getChildAt(i);
			// Compares against the adapter's item count, not the number of attached children; e.g.
			// with 10 items only position 9 gets no line.
			if (parent.getChildAdapterPosition(child) == state.getItemCount() - 1) continue;
			int top = child.getBottom();
			c.drawRect(left, top, right, top + 1, paint);
		}
	}
}
