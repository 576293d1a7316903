package com.brirenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Album thumbnail. A video thumbnail gets a white play triangle in a dark circle at its centre.
 */
public class AlbumImageView extends ImageView {

	private boolean isVideo = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path = new Path();

	public AlbumImageView(Context context) {
		super(context);
	}

	public AlbumImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlbumImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setVideo(boolean isVideo) {
		if (this.isVideo != isVideo) {
			this.isVideo = isVideo;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isVideo) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The circle is a quarter of the shorter side across, e.g. 40px for a 160px thumbnail.
		float r = Math.min(getWidth(), getHeight()) / 8f;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x66000000);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setColor(Color.WHITE);
		path.reset();
		path.moveTo(cx - r * 0.35f, cy - r * 0.5f);
		path.lineTo(cx + r * 0.55f, cy);
		path.lineTo(cx - r * 0.35f, cy + r * 0.5f);
		path.close();
		canvas.drawPath(path, paint);
	}
}
