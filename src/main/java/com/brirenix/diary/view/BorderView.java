/*
 * Draws a closed four-sided outline with a small dot at each corner, joining the points in angles
 * in the order 0, 1, 2, 3, 0, but only while show is true. setAngle replaces the corners and turns
 * drawing on, setShow toggles drawing, and setColor recolors the outline. Each of these schedules
 * a redraw with postInvalidate.
 */
package com.brirenix.diary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class BorderView extends View {

    /**
     * init fills the array with origin points so that onDraw has corners before setAngle is first
     * called.
     */
    public Point[] angles = new Point[4];

    private boolean show = false;
    private int color = Color.WHITE;
    private Paint paint = new Paint();

    public BorderView(Context context) {
        super(context);
        init();
    }

    public BorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setColor(color);
        paint.setAntiAlias(true);
        // The stroke width applies to the lines; the corner dots use the paint's default fill
        // style with radius 3.
        paint.setStrokeWidth(4f);
        for (int i = 0; i < 4; i++) {
            angles[i] = new Point(0, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (show) {
            canvas.drawLine(angles[0].x, angles[0].y, angles[1].x, angles[1].y,
                    paint);
            canvas.drawLine(angles[1].x, angles[1].y, angles[2].x, angles[2].y,
                    paint);
            canvas.drawLine(angles[2].x, angles[2].y, angles[3].x, angles[3].y,
                    paint);
            canvas.drawLine(angles[3].x, angles[3].y, angles[0].x, angles[0].y,
                    paint);
            canvas.drawCircle(angles[0].x, angles[0].y, 3f, paint);
            canvas.drawCircle(angles[1].x, angles[1].y, 3f, paint);
            canvas.drawCircle(angles[2].x, angles[2].y, 3f, paint);
            canvas.drawCircle(angles[3].x, angles[3].y, 3f, paint);
        }
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        postInvalidate();
    }

    /**
     * 设置是否显示border
     * @param show 是否显示
     * @return 调用了setShow表示状态改变则返回true
     */
    public boolean setShow(boolean show) {
        // When the state is unchanged, no redraw is scheduled.
        if (this.show == show) {
            return false;
        }
        this.show = show;
        postInvalidate();
        return true;
    }

    /**
     * Stores the given Point objects themselves, so changing them later moves the outline on the
     * next redraw.
     */
    public void setAngle(Point a1, Point a2, Point a3, Point a4) {
        show = true;
        angles[0] = a1;
        angles[1] = a2;
        angles[2] = a3;
        angles[3] = a4;
        postInvalidate();
    }

}
