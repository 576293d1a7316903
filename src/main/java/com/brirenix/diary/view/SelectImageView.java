/*
 * Draws a bitmap that fills the view with centre cropping, a red border when selected, and an
 * optional caption on a translucent strip across the bottom quarter. Each setter stores its value
 * and invalidates the view. onSizeChanged caches the size used by onDraw and sizes the text from
 * the height.
 */
package com.brirenix.diary.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.util.StringUtil;

/**
 * 显示选择状态图片
 *
 */
public class SelectImageView extends View {
	
	private Bitmap bitmap;
	private Paint borderPaint;
	private Paint bottomCurvePaint;
	private Paint textPaint;
	private boolean select = false;
	private int width;
	private int height;
	
	private String text;

	public SelectImageView(Context context) {
		super(context);
		initPaint();
	}
	
	public SelectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
	
	public SelectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}
	
	private void initPaint(){
		borderPaint = new Paint();
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setColor(Color.RED);
		borderPaint.setStrokeWidth(6);
		
		bottomCurvePaint = new Paint();
		bottomCurvePaint.setStyle(Style.FILL);
		bottomCurvePaint.setColor(0x66000000);
		
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		
		// A text size of 3/16 of the height stays smaller than the bottom strip, which is 1/4 of
		// the height.
		textPaint.setTextSize(height * 3 / 16);
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}
	
	
	public void setSelect(boolean select) {
		this.select = select;
		invalidate();
	}
	
	public void setText(String text){
		this.text = text;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(CommonBitmapUtil.isUsable(bitmap)){
			
			int bmpWidth = bitmap.getWidth();
			int bmpHeight = bitmap.getHeight();
			
			// Compares aspect ratios by cross-multiplying: a bitmap wider than the view has its
			// sides cropped, otherwise its top and bottom are cropped. For a 200x100 view and a
			// 400x400 bitmap, 40000 > 80000 is false, so drawHeight = 100*400/200 = 200 and bitmap
			// rows 100 to 300 are drawn.
			if(height * bmpWidth > width * bmpHeight){
				int drawWidth = width * bmpHeight / height;
				canvas.drawBitmap(bitmap, new Rect((bmpWidth - drawWidth)/2, 0, (bmpWidth + drawWidth)/2, bmpHeight), new Rect(0, 0, width, height), null);
			}else{
				int drawHeight = height * bmpWidth / width;
				canvas.drawBitmap(bitmap, new Rect(0, (bmpHeight - drawHeight)/2, bmpWidth, (bmpHeight + drawHeight)/2), new Rect(0, 0, width, height), null);
			}
		}
		
		if(select){
			// The border is inset by 1 px on each side.
			canvas.drawRect(1, 1, width - 1, height - 1, borderPaint);
		}
		
		if(!StringUtil.isEmpty(text)){
			canvas.drawRect(0, height * 3 / 4, width, height, bottomCurvePaint);
			int textWidth = (int)(textPaint.measureText(text));
			// The text is centred horizontally, with its baseline half a text size below the
			// strip's midline at 7/8 of the height.
			canvas.drawText(text, (width - textWidth)/2, height * 7 / 8 + textPaint.getTextSize() / 2, textPaint);
		}
		
	}

}
