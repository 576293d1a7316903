/*
 * Draws a circular progress indicator: a ring of nine arc segments that turn red as progress
 * advances, with a white percentage in the middle, or a red X in place of the text in error mode.
 * setProgress, setError and setSuccess each store their state, clear the other two modes and
 * request a redraw. onDraw reads that state, and once success is set it draws nothing at all. The
 * sizes worked out in onSizeChanged feed the paints and geometry that onDraw uses, so drawing
 * relies on a size pass having run first.
 */
package com.brirenix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

@SuppressLint("DrawAllocation")
public class NumProgressView extends View {
    private static final int TotalPart = 9;
    /**
     * 360/9 gives 40 degrees per segment.
     */
    private static final int Angle = 360/TotalPart;
    private static final int GapAngle = 1;
    private int grayColor = Color.argb(255, 181, 182, 183);
    private int redColor = Color.argb(255, 255, 94, 103);
    private Paint paint = new Paint();
    private Paint textPaint = new Paint();
    private Paint errorPaint = new Paint();
    private int width, height;
    private int centerX, centerY;
    private int largeRadius, smallRadius;
    private int textSize;
    private long totalProgress;
    private long currentProgress;
    private boolean isError;
    private boolean success;
    public NumProgressView(Context context) {
        super(context);
    }
    
    public NumProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public NumProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        centerX = width/2;
        centerY = height/2;
        // The outer radius leaves a 3-pixel margin. For a 200x200 view it is 97, which gives
        // smallRadius 77, textSize 38, an error stroke of 19 and an arc stroke of 19.
        largeRadius = Math.min(width, height)/2 - GapAngle*3;
        smallRadius = 4*largeRadius / 5;
        textSize = smallRadius/2;
        textPaint.setTextSize(textSize);
        errorPaint.setColor(redColor);
        errorPaint.setStrokeWidth(textSize/2);
        
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(largeRadius/5);
        paint.setAntiAlias(true); 
    }
    
    public void setError(boolean isError){
        this.isError = isError;
        this.success = false;
        currentProgress = 0;
        totalProgress = 0;
        postInvalidate();
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
        this.isError = false;
        currentProgress = 0;
        totalProgress = 0;
        postInvalidate();
    }

    public boolean isSuccess() {
        return success;
    }
    
    public void setProgress(long currentProgress, long totalProgress) {
        this.currentProgress = currentProgress;
        this.totalProgress = totalProgress;
        this.isError = false;
        this.success = false;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (!success) {
            // Integer division rounds down, so 5 of 10 gives 9*5/10 = 4 red segments. Error mode
            // or a total of zero or less shows every segment gray.
            long currentPart = (totalProgress <= 0 || isError) ? 0 : TotalPart*currentProgress/totalProgress;
            // The arc path sits at 9/10 of the outer radius (87 for a radius of 97), so half of
            // the 19-pixel stroke still fits inside the view.
            int tempWidth = largeRadius*TotalPart/(TotalPart+1);
            RectF rectf = new RectF(centerX-tempWidth, centerY-tempWidth, centerX + tempWidth, centerY+tempWidth);
            for (int i = 0; i < TotalPart; i++) {
                paint.setColor((currentPart > i) ? redColor : grayColor);
                // A start angle of -89 puts segment 0 just past twelve o'clock, with angles
                // running clockwise. Each segment sweeps 38 of its 40 degrees, leaving a 2-degree
                // gap between neighbours.
                canvas.drawArc(rectf, (i * Angle - 90 + GapAngle), Angle - GapAngle * 2, false, paint);
            }
            
            if (!isError) {
                textPaint.setColor(Color.WHITE);
                // This uses the same floor division as the segments: 5 of 10 gives 50. Anything
                // past 100 is shown as 100%.
                long part = totalProgress <= 0 ? 0 : 100*currentProgress/totalProgress;
                String text = (part>100 ? 100 : part) +"%";
                Rect bounds = new Rect();
                textPaint.getTextBounds(text, 0, text.length(), bounds);
                // bounds.top is negative (the height above the baseline), so subtracting it lowers
                // the baseline by half the text height and centres the digits vertically.
                canvas.drawText(text, (width - bounds.right)/2, (height - bounds.top)/2, textPaint);
            } else {
                canvas.save();
                // Each stroke is drawn horizontally through the centre, 2*textSize long, then
                // rotated +45 or -45 degrees to form an X. save/restore stops each transform from
                // carrying over to the next.
                canvas.translate(centerX, centerY);
                canvas.rotate(45);
                canvas.drawLine(-textSize, 0, textSize, 0, errorPaint);
                canvas.restore();
                canvas.save();
                canvas.translate(centerX, centerY);
                canvas.rotate(-45);
                canvas.drawLine(-textSize, 0, textSize, 0, errorPaint);
                canvas.restore();
            }
            
        }
    }
}
