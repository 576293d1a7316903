/*
 * Draws a dark translucent cover with a centered white caption and a lock icon in the top right
 * corner. The caption and the icon can both be changed; a new caption redraws at once, while a new
 * icon id is picked up at the next draw.
 */
package com.brirenix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brirenix.MyApplication;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

public class LockView extends View {
	private String text = "解锁全部";
	private Paint paint = new Paint();
	private int lockImgId = R.mipmap.praise_to_market_lock;

	public LockView(Context context) {
		super(context);
	}

	public LockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public void setLockImgId(int lockImgId) {
		this.lockImgId = lockImgId;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(0x66000000);// 深色透明背景

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		if (!StringUtil.isEmpty(text)) {
			// The font size gives each character about width/(length+1) and is capped at 24/640 of
			// the screen width. Example: a 300 px view, four characters and a 1080 px screen give
			// 60, capped to 40.
			int textSize = width / (text.length() + 1);
			textSize = Math.min(textSize, MyApplication.getScreenWidth() * 24 / 640);
			// 设置画笔样式
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);
			paint.setColor(Color.WHITE);
			int textWidth = (int) paint.measureText(text);

			// A baseline at (height + textSize)/2 puts the text roughly in the vertical middle.
			canvas.drawText(text, (width - textWidth) / 2, (height + textSize) / 2, paint);
		}

		Bitmap bitmap = BitmapGetter.getResourceBitmap(getContext(), lockImgId);
		if (CommonBitmapUtil.isUsable(bitmap)) {
			// The icon is drawn square at the smaller of 1/16 of the screen width and a quarter of
			// the view width, flush with the top right corner; a bitmap that fails the usability
			// check is skipped.
			int imgSize = Math.min(MyApplication.getScreenWidth() / 16, width / 4);
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(width - imgSize, 0, width, imgSize), null);
		}
	}
}
