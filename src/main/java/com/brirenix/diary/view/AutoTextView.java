/*
 * Scales a TextView's font in pixels so that its text fits the view's box. Once text is set on a
 * view with a fixed width or height, reSetTextSize posts a step repeatedly. Each step compares the
 * laid-out text height with 90% of the padded height, then shrinks or grows the size while
 * narrowing a min/max window, and finally records the result in baseSize. Later size changes scale
 * that base by the ratio of the new width to baseWidth.
 */
package com.brirenix.diary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirenix.util.StringUtil;

public class AutoTextView extends TextView {

    private float baseSize;
    /**
     * Width that baseSize belongs to; zero means no width is known yet, and sizes are then applied
     * unscaled.
     */
    private int baseWidth;
    
    private int _width;
    private int _height;
    
    public AutoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AutoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoTextView(Context context) {
        super(context);
        init();
    }
    
    private void init(){
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first measured width becomes the reference here. Worked case: baseSize 30 at
        // baseWidth 300, then a new width of 450, gives 450*30/300 = 45 px.
        if(baseWidth == 0){
            baseWidth = w;
        }
        _width = w;
        _height = h;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((_width*baseSize) / baseWidth) );
    }

    public void setBaseSize(float baseSize) {
        this.baseSize = baseSize;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, baseWidth == 0 ? baseSize : (_width*baseSize) / baseWidth);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        if (text == null || StringUtil.isEmpty(text.toString())) {
            return;
        }
        // Re-anchors the scale to the current width so that later resizes scale from the freshly
        // fitted size; empty text returns earlier and keeps the old base.
        if (_width > 0) {
            baseWidth = _width;
        }
        reSetTextSize(0, Integer.MAX_VALUE, 0);
    }
    
    /**
     * Fitting runs only when layout params exist and at least one of width and height is not
     * wrap_content.
     */
    private boolean sizeFixed(){
        ViewGroup.LayoutParams lp = getLayoutParams();
        if(lp == null){
            return false;
        }
        if(lp.width == ViewGroup.LayoutParams.WRAP_CONTENT && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT){
            return false;
        }
        return true;
    }
    
    private void reSetTextSize(final float min, final float max, final float before){
        // Each step is posted so that it runs after the previous setTextSize has been laid out,
        // which lets getLineCount reflect the new size.
        post(new Runnable(){
            @Override
            public void run() {
                if(sizeFixed()){
                    // Targets 90% of the space inside padding: a height of 200 with 10 px padding
                    // on each side gives 180*9/10 = 162.
                    int h = (_height - getPaddingTop() - getPaddingBottom())*9/10;
                    int w = (_width - getPaddingLeft() - getPaddingRight())*9/10;
                    int lineCount = getLineCount();
                    int lineHeight = getLineHeight();
                    float textSize = getTextSize();
                    textSize = textSize > 0 ? textSize : 1;
                    if( lineCount*lineHeight > h ){
                        // Worked case: 6 lines of 40 px make 240 against h 60, so 240/60 = 4 and
                        // its square root gives rate 2, turning 30 px into 15 px. A rate of 1
                        // steps down by 2 px instead.
                        int rate = h==0 ? 1 : (int) Math.sqrt( (lineCount*lineHeight)/h );
                        float nextSize = rate > 1 ? textSize/rate : textSize - 2;
                        // Stops when the next size leaves the open window (min, max) or exceeds
                        // the usable width, and keeps the current size as the base. If the text
                        // still overflows, the size falls back to the lower bound, or to the
                        // previous size when that bound is zero.
                        if(nextSize <= min || nextSize >= max || nextSize > w){
                            baseSize = textSize;
                            if(lineCount*lineHeight > h){
                                //找出适合的textSize
                                textSize = min > 0 ? min : before;
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                                baseSize = textSize;
                            }
                            return;
                        }
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, nextSize);
                        // The current size becomes the new upper bound, so later steps cannot grow
                        // back to a size that overflowed.
                        reSetTextSize(min, textSize, textSize);
                    }else if( lineCount*lineHeight < h ){
                        int rate = (lineCount*lineHeight)==0 ? 1 : (int) Math.sqrt( h/(lineCount*lineHeight) );
                        float nextSize = rate > 1 ? textSize*rate : textSize + 2;
                        if(nextSize <= min || nextSize >= max || nextSize > w){
                            baseSize = textSize;
                            if(lineCount*lineHeight > h){
                                //找出适合的textSize
                                textSize = before;
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                                baseSize = textSize;
                            }
                            return;
                        }
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, nextSize);
                        // The current size becomes the new lower bound, so later shrinking stops
                        // above a size known to fit.
                        reSetTextSize(textSize, max, textSize);
                    }else{
                        baseSize = textSize;
                        return;
                    }
                }
            }
        });
    }

}
