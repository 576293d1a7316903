/*
 * Draws a circular progress indicator: an arc whose sweep follows current over total progress,
 * with an icon bitmap scaled inside it. onSizeChanged derives the radii, stroke width and text
 * size from the view's size and loads the icon, so onDraw relies on a layout pass having run
 * first. setProgress, setError and setSuccess each set one state and reset the others, then call
 * postInvalidate so they can be called off the UI thread.
 */
package com.brirenix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.ralmeza.brirenix.R;

@SuppressLint("DrawAllocation")
public class CoolProgressView extends View {
    private int redColor = Color.argb(0xff, 0xff, 146, 148);
    
    private int width;
    private int height;
    private int centerX, centerY;
    private int largeRadius;
    private int smallRadius;
    private int textSize;
    private long currentProgress;
    private long totalProgress;
    
    private Paint paint = new Paint();
    private Paint textPaint = new Paint();
    private Paint errorPaint = new Paint();

    private boolean isError;
    
    /**
     * While true, onDraw skips all drawing and the view stays blank.
     */
    private boolean success;
    
    private Bitmap progressIconBmp;

    
    public CoolProgressView(Context context) {
        super(context);
    }
    
    public CoolProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CoolProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Sizes come from the shorter side so the circle fits; for a 200x100 view, integer math gives
     * largeRadius 100/2-3 = 47, smallRadius 47*4/5 = 37, textSize 18 and stroke 47/6 = 7.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        centerX = width /2;
        centerY = height / 2;
        largeRadius = Math.min(width, height) / 2 -3;
        smallRadius = largeRadius * 4 / 5;
        textSize = smallRadius / 2;
        textPaint.setTextSize(textSize);
        errorPaint.setColor(redColor);
        errorPaint.setStrokeWidth(textSize/2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(largeRadius / 6);
        paint.setAntiAlias(true);
        progressIconBmp = CommonBitmapUtil.getRGB_565Bitmap(getContext(), R.drawable.cool_progress_icon);
    }
    
    /**
     * The setters keep the states exclusive: this one clears success and both counters, setSuccess
     * clears isError, and setProgress clears both flags.
     */
    public void setError(boolean isError){
    	this.isError = isError;
    	success = false;
    	currentProgress = 0;
    	totalProgress = 0;
    	postInvalidate();
    }
    
    public void setSuccess(boolean success){
    	this.success = success;
    	isError = false;
    	currentProgress = 0;
    	totalProgress = 0;
    	postInvalidate();    	
    }
    
    public boolean isSuccess(){
    	return success;
    }
    
    public void setProgress(long currentProgress, long totalProgress){
    	this.currentProgress = currentProgress;
    	this.totalProgress = totalProgress;
    	isError = false;
    	success = false;
    	postInvalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!success){
	        // Both squares shrink to 9/10 of their radius, e.g. 47*9/10 = 42 for the arc.
	        int tempWidth = largeRadius  * 9 / 10;
	        int tempWidth2 = smallRadius  *9 / 10;
	        RectF rectf = new RectF(centerX - tempWidth, centerY - tempWidth, centerX + tempWidth, centerY + tempWidth);
	        RectF iconRectf = new RectF(centerX - tempWidth2, centerY - tempWidth2, centerX + tempWidth2, centerY + tempWidth2);
	        paint.setColor(redColor);
	        // A start of -90 degrees begins the arc at the top and the sweep runs clockwise; 25 of
	        // 100 gives 360*0.25 = 90 degrees.
	        canvas.drawArc(rectf, -90, 360.0f*((float)currentProgress/(float)totalProgress), false, paint);
	        canvas.drawBitmap(progressIconBmp, null, iconRectf, paint);
        }
    }
    
    
}
