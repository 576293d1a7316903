/*
 * Draws a horizontal progress bar: a translucent rectangle covering currentProgress/totalProgress
 * of the width, with the text "current/total" at the opposite end. setProgress and setTextSize
 * redraw through postInvalidate, while setOrientation only stores the side the fill grows from,
 * which shows on the next redraw.
 */
package com.brirenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class DetectProgressbar extends View {
    private int width, height;
    private int currentProgress;
    private int totalProgress;
    private Paint paint;
    private Paint textPaint;
    
    
    /**
     * onDraw checks only for ORIENTATIION_LEFT, so any other value fills from the right.
     */
    private int orientation = 0;

    public static final int ORIENTATIION_LEFT = 0;

    public static final int ORIENTATIION_RIGHT = 1;
    
    public DetectProgressbar(Context context) {
        super(context);
        init();
    }
    
    public DetectProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public DetectProgressbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init(){
        paint = new Paint();
        paint.setColor(Color.argb(128, 120, 153, 56));
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(20);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	this.width = w;
    	this.height = h;
    	super.onSizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The faint background wash appears only once a positive total is set.
        if(totalProgress > 0){
            canvas.drawColor(Color.argb(0x40, 0xff, 0xff, 0xff));
        }
        // Guarding totalProgress <= 0 avoids dividing by zero; otherwise integer math, e.g. 3 *
        // 300 / 10 = 90 pixels of a 300-pixel bar.
        int progressWidth = totalProgress <= 0 ? 0 : (currentProgress * width / totalProgress);
        String text = "" + currentProgress + "/" + totalProgress;
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        if(orientation == ORIENTATIION_LEFT){
        	canvas.drawRect(0, 0, progressWidth, height, paint);
            // bounds.top is negative, the text's height above its baseline, so (height -
            // bounds.top)/2 centres it vertically: height 40 and top -14 give baseline 27; x keeps
            // the text's right edge 5 pixels from the right side.
            canvas.drawText(text, width - bounds.right - 5, (height - bounds.top)/2, textPaint);
        }else{
            canvas.drawRect(width - progressWidth , 0, width, height, paint);
            canvas.drawText(text, 5, (height - bounds.top)/2, textPaint);
        }
        
    }
    
    public void setProgress(int currentProgress, int totalProgress){
        this.currentProgress = currentProgress;
        this.totalProgress = totalProgress;
        postInvalidate();
    }
    
    public void setOrientation(int orientation){
        this.orientation = orientation;
    }
    
    public void setTextSize(int textSize){
    	textPaint.setTextSize(textSize);	
    	postInvalidate();
    }
    
}
