package com.brirenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Flat progress bar of the WX dialogs: a grey rounded track filled from the left in red.
 */
public class WXProgressBar extends View {

	private long current;
	private long total;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public WXProgressBar(Context context) {
		super(context);
	}

	public WXProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WXProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A total of 0 or less draws an empty bar; current above total draws a full one.
	 */
	public void setProgress(long current, long total) {
		this.current = current;
		this.total = total;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth();
		float h = getHeight();
		float radius = h / 2f;
		paint.setColor(0xFFE5E5E5);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, radius, radius, paint);
		if (total <= 0 || current <= 0) {
			return;
		}
		float ratio = current >= total ? 1f : (float) current / total;
		paint.setColor(0xFFFF5D6C);
		rect.set(0, 0, w * ratio, h);
		canvas.drawRoundRect(rect, radius, radius, paint);
	}
}
