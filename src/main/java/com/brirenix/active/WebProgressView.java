/*
 * Draws a bar from the left edge whose width is the fraction progress/total of the view width. The
 * constructors share init for the paint, onSizeChanged records the size, and setProgress stores
 * both values and asks for a redraw through postInvalidate, which works from any thread.
 */
package com.brirenix.active;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WebProgressView extends View{
    
    private Paint paint;
    private int width;
    private int height;
    private int total;//进度总数
    private int progress;//进度数值
    
    
    public void setProgress(int total, int progress) {
        this.total = total;
        this.progress = progress;
        postInvalidate();
    }

    public WebProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public WebProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public WebProgressView(Context context) {
        super(context);
        init();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }
    
    private void init() {
        paint = new Paint();
        paint.setColor(0xFF588938);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(total > 0) {
            // Integer math: width 720, progress 40 and total 100 give 288 pixels; a total of zero
            // or less draws nothing, so there is no division by zero.
            int w = width * progress / total;
            canvas.drawRect(0, 0, w, height, paint);
        }
    }

    
}
