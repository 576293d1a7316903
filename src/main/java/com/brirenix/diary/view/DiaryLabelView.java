/*
 * Movable text label with a delete icon and a dot, all sized from the screen height. Touches on
 * the text become incremental drag offsets and taps, and presses on the delete icon become cancel
 * events. All of these are reported through TouchChangeCallback, which performs the actual move or
 * removal. The delete icon shows on touch-down and is hidden three seconds after release.
 */
package com.brirenix.diary.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.ralmeza.brirenix.R;

public class DiaryLabelView extends RelativeLayout {

    public int _width;
    public int _height;

    /**
     * Only the (Context, int) constructor sets this, and it must do so before calling init, which
     * reads it for every size.
     */
    private int baseHeight;

    private ImageView deleteView;
    private TextView contentTV;
    private ImageView dotView;
    private int lastX, lastY;
    private int startX, startY;

    private TouchChangeCallback touchChangeCallback;

    public DiaryLabelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public DiaryLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DiaryLabelView(Context context, int baseSize) {
        super(context);
        // Worked case: a screen height of 1920 gives 1320, so init makes the delete icon 66 px,
        // the dot 22 px and the text 33 px.
        this.baseHeight = MyApplication.getScreenHeight() * 11 / 16;
        init(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        _width = w;
        _height = h;
    }

    public String getText() {
        return contentTV.getText().toString();
    }

    public void setText(String str) {
        contentTV.setText(str);
    }

    private void init(Context context) {
        View view = View.inflate(context, R.layout.diary_label, null);
        deleteView = (ImageView) view.findViewById(R.id.delete_iv);
        contentTV = (TextView) view.findViewById(R.id.content_tv);
        dotView = (ImageView) view.findViewById(R.id.dot_iv);

        // The casts assume the inflated layout places these icons inside a LinearLayout.
        LinearLayout.LayoutParams deleteLP = (LinearLayout.LayoutParams) deleteView.getLayoutParams();
        deleteLP.width = baseHeight / 20;
        deleteLP.height = baseHeight / 20;
        deleteView.setLayoutParams(deleteLP);
        contentTV.setPadding(baseHeight / 30, 0, baseHeight / 90, 0);
        LinearLayout.LayoutParams dotLP = (LinearLayout.LayoutParams) dotView.getLayoutParams();
        dotLP.width = baseHeight / 60;
        dotLP.height = baseHeight / 60;
        dotLP.rightMargin = baseHeight / 240;
        dotView.setLayoutParams(dotLP);

        contentTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseHeight / 40);
        contentTV.setTextColor(Color.WHITE);
        
        addView(view);

        deleteView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (touchChangeCallback != null) {
                    touchChangeCallback.oncancel();
                }
            }
        });

        contentTV.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                // Raw screen coordinates are used so that the offsets are not disturbed when the
                // label itself moves under the finger.
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastX = x;
                    lastY = y;
                    startX = x;
                    startY = y;
                    deleteView.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int dx = x - lastX;
                    int dy = y - lastY;
                    if (touchChangeCallback != null) {
                        touchChangeCallback.callback(dx, dy);
                    }
                    // Updating the last point after each report makes dx and dy per-event deltas
                    // rather than totals since touch-down.
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // A release counts as a tap only at the exact pixel of touch-down; any
                    // movement makes the gesture a drag. Cancel is handled like release.
                    if (x == startX && y == startY) {
                        if (touchChangeCallback != null) {
                            touchChangeCallback.onclick();
                        }
                    }
                    hideDelete();
                    break;
                default:
                    break;
                }
                // Consuming every event keeps the move and up events of the gesture coming to this
                // listener.
                return true;
            }
        });
    }

    public void hideDelete() {
        // Hides the icon 3000 ms after release through the view's message queue, while showDelete
        // changes visibility at once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                deleteView.setVisibility(View.GONE);
            }
        }, 3000);
    }

    public void showDelete(boolean need) {
        deleteView.setVisibility(need ? View.VISIBLE : View.GONE);
    }

    public void setTouchChangeCallback(TouchChangeCallback touchChangeCallback) {
        this.touchChangeCallback = touchChangeCallback;
    }

    public interface TouchChangeCallback {

        void callback(int dx, int dy);

        void onclick();

        void oncancel();

    }

}
